package com.torsatec.virzhaofflinehits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the platform's part for a screen under Robolectric: AudioService and AudioCacheService are
 * created and bound when the screen binds them, and the intents the screen starts are delivered.
 * It also does on a screen what its user would, reads what the screen shows, and starts the
 * stream servers the tests ask for.
 */
final class ScreenHost {
    private static final List<HttpServer> servers = new ArrayList<HttpServer>();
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
                    handleIntent(Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get(), intent);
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

    /** Runs the intent as the service's worker thread would, one intent at a time. */
    static void handleIntent(IntentService service, Intent intent) {
        try {
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the task's background work, then runs its result on the main looper. */
    static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        idle();
    }

    /** Runs the started intents and the loaders' background work until neither leaves anything. */
    void settle(PausedExecutorService background) {
        do {
            deliver();
        } while (background.runAll() > 0);
    }

    /**
     * Resets what lives as long as the process, as each test is a fresh process, and sets up the
     * device: every track opens as a one-minute clip, and the shared storage is in place.
     */
    static void reset() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * A stream on a server on 127.0.0.1 that answers as SHOUTcast servers do: only the root's 7.html,
     * and only to a browser, with the status page given (none: not found). Counts its requests.
     */
    static String serve(String page, AtomicInteger requests) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (requests != null) {
                requests.incrementAndGet();
            }
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            boolean found = (page != null) && exchange.getRequestURI().getPath().equals("/7.html")
                    && (agent != null) && agent.startsWith("Mozilla");
            byte[] body = found ? page.getBytes("UTF-8") : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    static void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    /** The service's copy of the screen's playlist, which the screen adopts when it binds. */
    void servicePlaylist(String id, AudioItem... items) {
        audioService.setPlaylist(new Playlist(id, new ArrayList<AudioItem>(Arrays.asList(items))));
    }

    /** A row, scrolled to and laid out: the list lays it out at the next frame. */
    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void tap(Activity screen, int position) {
        row(screen, position).performClick();
        deliver();
    }

    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        deliver();
    }

    /** Long-presses a row and picks the context menu's entry with that title. */
    static void contextMenu(Activity screen, int position, int titleId) {
        assertTrue(row(screen, position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(screen.getString(titleId))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("No entry " + screen.getString(titleId));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shows(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A section of the shown track-info dialog, null when the section is hidden. */
    static String shown(int textId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
        TextView textView = (TextView) dialog.findViewById(textId);
        return (textView.getVisibility() == View.VISIBLE) ? textView.getText().toString() : null;
    }

    /** Presses OK on the dialog on top. */
    static void pressOk() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The user allows storage in the permission dialog the screen asked for, answered as the platform does. */
    void allowStorage(Activity screen) {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        shadowOf(app).grantPermissions(asked);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        deliver();
    }

    /**
     * A screen's managed dialogs (showDialog, removeDialog) as the platform keeps them: prepared
     * at every showing, saved and restored with the screen. Robolectric's own prepare a dialog
     * only when it is made and keep them out of the screen's state. Set for every test in
     * robolectric.properties, as a shadow set for one test class is not applied reliably.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return Reflector.reflector(PlatformDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            Reflector.reflector(PlatformDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(value = Activity.class, direct = true)
    interface PlatformDialogs {
        boolean showDialog(int id, Bundle args);

        void removeDialog(int id);
    }
}
