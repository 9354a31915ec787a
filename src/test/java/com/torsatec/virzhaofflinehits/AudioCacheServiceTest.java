/*
 * Robolectric tests of AudioCacheService, whose downloads go to a local HTTP server that answers
 * every path with the text "audio of <path>" and records each request's Accept header. A local
 * broadcast receiver logs each cache broadcast as its last action segment followed by its FROM_URI
 * extra. Commands reach the service through onStartCommand, and then run() keeps handling each
 * service that was started meanwhile until none is left. Each test then checks the logged events,
 * the cache state, the files on disk and how many HTTP fetches were made.
 */
package com.torsatec.virzhaofflinehits;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's command actions; the tests append a name such as "DOWNLOAD",
     * "DELETE" or "SAVE_CACHE".
     */
    private static final String ACTION = "com.torsatec.virzhaofflinehits.AudioCache.action.";
    private static final String EXTRA = "com.torsatec.virzhaofflinehits.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * The handler adds one entry per HTTP request, so the size of this list counts the fetches.
     */
    private final List<String> accepts = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ScreenHost.reset();
        // FileDeleter's background step runs at once; its result still comes through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which is read back when base is built, so
        // parallel runs do not collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getFirst returns null when the request has no Accept header, and that null is
            // recorded as well.
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes(UTF_8);
            // Paths ending in ".html" are served as text/html, which lets htmlAnswerEndsInError
            // see a non-audio answer; every other path is served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // An intent filter matches only if it lists every category the broadcast carries, so the
        // default category is added for broadcasts that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED"})
            filter.addAction("com.torsatec.virzhaofflinehits.AudioCache.broadcast." + event);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The text after the last dot is the event name; for example, ".broadcast.DELETED"
                // becomes "DELETED".
                events.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "FROM_URI"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once and frees its port before the next test.
        server.stop(0);
    }

    /** Hands the service a start command, then plays the platform until nothing is left to run. */
    private void command(AudioCacheService service, String action, String fromUri) throws Exception {
        Intent intent = new Intent(ACTION + action);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        // The service was built rather than started by the platform, so the command is passed to
        // onStartCommand directly, with flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1);
        run();
    }

    /** Delivers the broadcasts and runs each service started meanwhile, as the platform would. */
    private void run() throws Exception {
        // The loop is needed because a service that is handled here may start another one;
        // getNextStartedService removes what it returns, so the loop ends once the queue is empty.
        for (;;) {
            ScreenHost.idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) return;
            // The class is loaded from the intent's component name, so any IntentService subclass
            // the cache starts is built and handled here; asSubclass throws if the class is not
            // one.
            Class<?> type = Class.forName(next.getComponent().getClassName());
            ScreenHost.handleIntent(Robolectric.buildService(type.asSubclass(IntentService.class), next).create().get(), next);
        }
    }

    private AudioCacheService startService() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @Test
    public void downloadOfTwoFilesStoresBothAndMarksThemDownloaded() throws Exception {
        AudioCacheService service = startService();
        command(service, "DOWNLOAD", base + "one.mp3");
        command(service, "DOWNLOAD", base + "two.mp3");

        for (String name : new String[] {"one.mp3", "two.mp3"}) {
            String uri = base + name;
            assertTrue(events.contains("DOWNLOADED " + uri));
            CacheItem item = service.getCacheItem(uri);
            assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
            assertTrue(item.downloaded);
            assertEquals("audio of /" + name, new String(Files.readAllBytes(new File(item.path).toPath()), UTF_8));
        }
        assertEquals(List.of("audio/*", "audio/*"), accepts);
    }

    @Test
    public void secondDownloadOfAFileStillThereAnswersAlreadyInCacheAndAGoneOneIsFetchedAgain() throws Exception {
        AudioCacheService service = startService();
        String uri = base + "one.mp3";
        command(service, "DOWNLOAD", uri);
        command(service, "DOWNLOAD", uri);
        assertTrue(events.contains("ALREADY_IN_CACHE " + uri));
        // One fetch in total shows that the second DOWNLOAD was answered from the cache without a
        // request.
        assertEquals(1, accepts.size());
        // No download started, so the service does not stay in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked to overwrite, the downloader is told so and the file is fetched again.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "OVERWRITE", true), 0, 1);
        // peek leaves the intent queued, so the run() call below still handles it.
        assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra(EXTRA + "OVERWRITE", false));
        run();
        assertEquals(2, accepts.size());

        // With its file gone, the entry no longer counts as cached, which leads to a third fetch.
        new File(service.getCachedPath(uri)).delete();
        command(service, "DOWNLOAD", uri);
        assertEquals(3, accepts.size());
        assertTrue(new File(service.getCachedPath(uri)).exists());
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        AudioCacheService service = startService();
        String uri = base + "page.html";
        command(service, "DOWNLOAD", uri);

        // The ERROR broadcast has no FROM_URI extra, which is why the logged entry ends in "null".
        assertTrue(events.contains("ERROR null"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertFalse(service.isCached(uri));
        // The failed download leaves no file behind at the path the cache reports.
        assertFalse(new File(service.getCachedPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndAnswersDeleted() throws Exception {
        AudioCacheService service = startService();
        String uri = base + "one.mp3";
        command(service, "DOWNLOAD", uri);
        String path = service.getCachedPath(uri);
        command(service, "DELETE", uri);

        assertTrue(events.contains("DELETED " + uri));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedCacheIsLoadedByANewService() throws Exception {
        AudioCacheService service = startService();
        service.setActiveFile("a.dat");
        String uri = base + "one.mp3";
        command(service, "DOWNLOAD", uri);
        command(service, "SAVE_CACHE", null);
        String path = service.getCachedPath(uri);

        // Clearing the static cacheMaps field drops the maps held in memory, so the new service
        // has to read a.dat from storage.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioCacheService restarted = startService();
        restarted.setActiveFile("a.dat");
        // Right after setActiveFile the entry is not yet known; it appears only once run() lets
        // the load finish.
        assertFalse(restarted.isCached(uri));
        run();
        assertTrue(events.contains("LOADED null"));
        assertTrue(restarted.isCached(uri));
        assertEquals(path, restarted.getCachedPath(uri));
    }

    @Test
    public void theFirstActiveFileKeepsTheDownloadsMadeBeforeIt() throws Exception {
        AudioCacheService service = startService();
        String uri = base + "one.mp3";
        command(service, "DOWNLOAD", uri);
        service.setActiveFile("first.dat");
        run();
        assertTrue(service.isCached(uri));
    }

    @Test
    public void loadCacheMergesAnOldCacheFileAndDeletesIt() throws Exception {
        AudioCacheService service = startService();
        service.setActiveFile("old.dat");
        String uri = base + "one.mp3";
        command(service, "DOWNLOAD", uri);
        service.setActiveFile("audio_cache.dat");
        run();
        // After switching to audio_cache.dat, the earlier download belongs only to old.dat.
        assertFalse(service.isTracked(uri));
        command(service, "DOWNLOAD", base + "two.mp3");

        // Loading old.dat merges its entries into the active map; one.mp3 and two.mp3 then both
        // count as cached, and old.dat is deleted.
        service.loadCache("old.dat");
        run();
        assertTrue(service.isCached(uri));
        assertTrue(service.isCached(base + "two.mp3"));
        assertFalse(app.getFileStreamPath("old.dat").exists());
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsMarkedInThatFile() throws Exception {
        AudioCacheService service = startService();
        service.setActiveFile("a.dat");
        run();
        String uri = base + "one.mp3";
        Intent download = new Intent(ACTION + "DOWNLOAD");
        download.putExtra(EXTRA + "FROM_URI", uri);
        service.onStartCommand(download, 0, 1);
        // The download is still queued when the screen switches the cache to another file.
        service.setActiveFile("b.dat");
        run();

        assertTrue(events.contains("DOWNLOADED " + uri));
        assertFalse(service.isTracked(uri));
        try (InputStream in = app.openFileInput("a.dat")) {
            AudioCacheMap saved = AudioCacheMap.readFrom(in);
            assertTrue(saved.isDownloaded(uri));
            assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(uri));
            assertTrue(new File(saved.getPath(uri)).exists());
        }
        // The queue is empty here, so handling the download did not start any further service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
