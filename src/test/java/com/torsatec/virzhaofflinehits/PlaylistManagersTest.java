/*
 * Robolectric tests of the per-screen playlist manager IntentServices, whose action and broadcast
 * names share the prefix "com.torsatec.virzhaofflinehits.<screen>.PlaylistManager.". start()
 * registers a receiver for the five broadcast names and builds the manager, and handle() runs a
 * single intent and reduces the resulting broadcasts to "NAME" or "NAME STATUS". expandSaveAndLoad
 * runs the same expand, save and load sequence for six managers, each through its own static
 * playlist setter and getter. Other tests cover stale and missing files, a CANCEL that arrives
 * while a remote M3U is being read, and an M3U expanded over HTTP.
 */
package com.torsatec.virzhaofflinehits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Unlike the action names, the extra names carry no screen part, so every manager shares them.
     */
    private static final String EXTRA = "com.torsatec.virzhaofflinehits.PlaylistManager.extra.";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Each received intent is kept whole, so tests can also read its extras, such as PLAYLIST_ID.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private IntentService manager;
    /**
     * Set by start() and used by intent() to build the action names for that screen.
     */
    private String screen;

    private void start(Class<? extends IntentService> managerClass, String screenName) {
        screen = screenName;
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.torsatec.virzhaofflinehits." + screen + ".PlaylistManager.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        manager = Robolectric.buildService(managerClass).create().get();
    }

    private Intent intent(String action, String filename) {
        return new Intent("com.torsatec.virzhaofflinehits." + screen + ".PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expandIntent(String filename) {
        // Every manager is given screen 530190's resource arrays; SAVE_AFTER_EXPANDING also saves
        // the result to the file, which adds the PLAYLIST_SAVED broadcast.
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio530190_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio530190_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio530190_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio530190_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    // Runs the intent as the manager's worker thread would; returns the broadcasts' names and statuses.
    private List<String> handle(Intent intent) throws Exception {
        broadcasts.clear();
        ScreenHost.handleIntent(manager, intent);
        ScreenHost.idle();
        List<String> result = new ArrayList<String>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // The text after the last dot is the name; for example,
            // "...broadcast.PLAYLIST_NOT_LOADED" with status "STALE" becomes "PLAYLIST_NOT_LOADED
            // STALE".
            String name = broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
            result.add(status != null ? name + " " + status : name);
        }
        return result;
    }

    private Playlist source() {
        // Every manager expands 530190's arrays, whose M3U is bundled in that screen's folder.
        return new Playlist.PlaylistExpander(context, "Audio530190/playlist_test", "Test").build();
    }

    private void expandSaveAndLoad(Class<? extends IntentService> managerClass, String screenName,
                                   Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) throws Exception {
        start(managerClass, screenName);
        setPlaylist.accept(source());
        // A PLAY that waits for this playlist gets the expanded one.
        ShadowMediaPlayer.setMediaInfoProvider(media -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // The PLAY asks for a playlist id that the player does not have, and its load intent
        // targets the manager class, so the player waits for that manager's result.
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio530190/playlist_test")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1, new Intent(context, managerClass), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent("test.json")));
        // The waiting player ends up with the expanded playlist of 4 items, not the unexpanded
        // source.
        assertEquals(4, player.getPlaylist().size());

        // Clearing the static playlist makes LOAD read test.json back from storage.
        setPlaylist.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(intent("LOAD", "test.json")));
        assertEquals("Audio530190/playlist_test", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = getPlaylist.get();
        assertEquals("Audio530190", loaded.folder);
        assertEquals("Test", loaded.title);
        // The bundled M3U's two entries take its place.
        assertEquals(4, loaded.size());
        assertEquals("Sunset", loaded.getItem(0).title);
        // The first item comes from the bundled M3U and is therefore an asset.
        assertTrue(loaded.getItem(0).isAsset());
        assertEquals("Moonrise", loaded.getItem(2).title);
    }

    @Test
    public void manager530189ExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(Audio530189_PlaylistManager.class, "Audio530189",
                Audio530189_PlaylistManager::setLoadedPlaylist, Audio530189_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void manager530190ExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(Audio530190_PlaylistManager.class, "Audio530190",
                Audio530190_PlaylistManager::setCurrentPlaylist, Audio530190_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager584234ExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(Audio584234_PlaylistManager.class, "Audio584234",
                Audio584234_PlaylistManager::setCurrentPlaylist, Audio584234_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager584247ExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(Audio584247_PlaylistManager.class, "Audio584247",
                Audio584247_PlaylistManager::setLoadedPlaylist, Audio584247_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void manager584249ExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(Audio584249_PlaylistManager.class, "Audio584249",
                Audio584249_PlaylistManager::setLoadedPlaylist, Audio584249_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void manager584252ExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(Audio584252_PlaylistManager.class, "Audio584252",
                Audio584252_PlaylistManager::setCurrentPlaylist, Audio584252_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void staleAndMissingFilesAreNotLoaded() throws Exception {
        start(Audio530190_PlaylistManager.class, "Audio530190");
        Audio530190_PlaylistManager.setCurrentPlaylist(source());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(intent("SAVE", "old.json")));
        // Sleeping 20 ms makes the saved file older than the 10 ms allowed below, so the load
        // reports STALE.
        Thread.sleep(20);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
                handle(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        // A name that was never saved gives the status NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(intent("LOAD", "missing.json")));
    }

    /**
     * The 584252 manager whose arrays list, in place of the bundled M3U, an M3U at playlistUrl.
     */
    public static class ManagerWithRemotePlaylist extends Audio584252_PlaylistManager {
        /**
         * Static so the test can set the URL before the manager reads its arrays; it must be set
         * before handle() runs.
         */
        static String playlistUrl;

        @Override
        public Resources getResources() {
            final Resources resources = super.getResources();
            // The wrapper keeps the real assets, display metrics and configuration, and changes
            // only getStringArray.
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] array = resources.getStringArray(id);
                    if (id == R.array.Audio530190_track_files) {
                        // Index 2 of the file array is replaced by the URL, so that expansion
                        // fetches the M3U from the local server.
                        array[2] = playlistUrl;
                    }
                    return array;
                }
            };
        }
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        start(ManagerWithRemotePlaylist.class, "Audio584252");
        Audio584252_PlaylistManager.setCurrentPlaylist(source());
        // The CANCEL comes while the manager's worker is reading the M3U.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The handler runs on the server's thread while the manager waits for this response,
            // so the CANCEL arrives in the middle of the expansion; it is sent with start id 2.
            manager.onStartCommand(intent("CANCEL", null), 0, 2);
            byte[] body = "a.mp3\nb.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            ManagerWithRemotePlaylist.playlistUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            // The cancelled expansion broadcasts ERROR with status CANCELLED_EXPANDING and saves
            // nothing, as the next assertion checks.
            assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), handle(expandIntent("test.json")));
            assertFalse(context.getFileStreamPath("test.json").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anM3uServedOverHttpExpands() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The #EXTINF line gives a.mp3 the title "Song A"; the blank line adds no item; b.mp3
            // has no #EXTINF line.
            byte[] body = "#EXTM3U\n#EXTINF:120,Song A\na.mp3\n\nhttp://localhost/b.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Playlist playlist = new Playlist.PlaylistExpander(context, "Audio530190/p", null).expand(
                    new String[] {"intro.mp3", base + "list.m3u"}, new String[] {"Intro", "List"},
                    new String[] {"", "From the list"}, new String[] {"file", "playlist"}).build();
            // The result has 3 items: intro.mp3 plus the two entries from the M3U.
            assertEquals(3, playlist.size());
            assertEquals("Song A", playlist.getItem(1).title);
            // The relative entry a.mp3 is resolved against the M3U's own URL.
            assertEquals(base + "a.mp3", playlist.getUri(1));
            // Without an #EXTINF line, an entry's URI serves as its title.
            assertEquals("http://localhost/b.mp3", playlist.getItem(2).title);
            // Items taken from the M3U get the description of the playlist entry they came from.
            assertEquals("From the list", playlist.getItem(2).description);
        } finally {
            server.stop(0);
        }
    }
}
