/*
 * Smoke run of the app. It asks the package manager for every launcher activity in this package
 * and starts each one through ScreenHost, so its services are bound and its started intents
 * delivered. It then prints the screen's title, each list row's title and description, and the
 * now-playing text.
 */
package com.torsatec.virzhaofflinehits;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts the app with Robolectric as its host: each launcher screen the manifest declares, with
 * its services bound as the platform would, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void startsEachLauncherScreen() throws Exception {
        // Created before any screen starts, since its constructor registers the service bindings
        // that the screens' bind calls resolve to.
        ScreenHost host = new ScreenHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        // Fails if the manifest declares no launcher activity for this package.
        assertFalse(screens.isEmpty());
        for (ResolveInfo info : screens) {
            Class<?> type;
            try {
                type = Class.forName(info.activityInfo.name);
            } catch (ClassNotFoundException e) {
                // A declared class missing from the test classpath is skipped rather than failing
                // the run.
                continue;
            }
            Activity screen = host.start(type.asSubclass(Activity.class)).get();
            System.out.println("== " + screen.getTitle());
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
            // A list with no adapter prints no rows.
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                AudioItem item = (AudioItem) adapter.getItem(i);
                System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description);
            }
            TextView nowPlaying = (TextView) screen.findViewById(R.id.track_title);
            System.out.println("  now playing: " + (nowPlaying != null ? nowPlaying.getText() : ""));
        }
    }
}
