package com.torsatec.virzhaofflinehits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

/**
 * Plays the platform's part for a screen under Robolectric: AudioService and AudioCacheService are
 * created and bound when the screen binds them, and the intents the screen starts are delivered.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();

    ScreenHost() {
        // The screens bind the player with several actions, the cache with a plain intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(cacheIntent));
    }

    <T extends Activity> ActivityController<T> start(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        deliver();
        return controller;
    }

    /** Runs every intent started so far, and those they start, then the main looper's work. */
    void deliver() {
        idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == AudioService.class) {
                    audioService.onStartCommand(intent, 0, 1);
                } else if (type == AudioCacheService.class) {
                    // Robolectric lists a bind among the started intents: the cache's plain bind
                    // intent, the one with no action, is not a start.
                    if (intent.getAction() != null) {
                        cacheService.onStartCommand(intent, 0, 1);
                    }
                } else if (IntentService.class.isAssignableFrom(type)) {
                    // As the service's worker thread would, one intent at a time.
                    Object service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
