/*
 * Runs the track info loaders under Robolectric and checks what each one reports through its
 * callback. Shoutcast status pages are served by ScreenHost, and tags are registered in advance
 * with ShadowMediaMetadataRetriever for asset and URL tasks. Every callback argument goes into one
 * shared list in arrival order, and each test reads that list after finish returns on its task.
 */
package com.torsatec.virzhaofflinehits;

import static com.torsatec.virzhaofflinehits.ScreenHost.finish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {
    /**
     * Filled by both callback factories. onError adds two entries and onResult adds one, so tests
     * assert on exact positions.
     */
    private final List<Object> calls = new ArrayList<>();

    /**
     * Runs after each test to stop whatever ScreenHost.serve started, so no server outlives its
     * test.
     */
    @After
    public void stopServers() {
        ScreenHost.stopServers();
    }

    private ShoutcastInfoTask shoutcastInfoTask() {
        return new ShoutcastInfoTask(new ShoutcastInfoTask.ResultCallback() {
            @Override
            public void onResult(TrackMetadata metadata) {
                calls.add(metadata);
            }

            @Override
            public void onError(String uri, int code) {
                // The URI goes in before the code, so one error takes two list slots: URI, then
                // code.
                calls.add(uri);
                calls.add(code);
            }
        });
    }

    private TrackInfoCallback trackInfoCallback() {
        return new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                calls.add(trackInfo);
            }
        };
    }

    @Test
    public void streamStatusIsReadFromSevenHtml() throws Exception {
        // Fields map in order, for example 12 listeners, status 1, peak 30, max 100, unique 9 and
        // bitrate 128. The title is everything after the sixth comma and keeps its own commas.
        String page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,30,100,9,128,Band, The - Song, Part 2</body></html>";
        finish(shoutcastInfoTask().execute(ScreenHost.serve(page, null) + ";stream.mp3"));

        assertEquals(1, calls.size());
        TrackMetadata metadata = (TrackMetadata) calls.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band, The - Song, Part 2", metadata.getServerTitle());
    }

    @Test
    public void pageWithoutListGivesErrorThenNull() throws Exception {
        String uri = ScreenHost.serve("<html><body>Server busy</body></html>", null) + ";stream.mp3";
        finish(shoutcastInfoTask().execute(uri));

        // The error is followed by a null result, giving three entries: the URI, -3, then null.
        assertEquals(3, calls.size());
        assertEquals(uri, calls.get(0));
        assertEquals(-3, calls.get(1));
        assertNull(calls.get(2));
    }

    @Test
    public void unreachableServerGivesConnectionError() throws Exception {
        String uri = ScreenHost.serve("", null) + ";stream.mp3";
        // The server is stopped before the task runs, so the request cannot connect and reports
        // -1, then null.
        ScreenHost.stopServers();
        finish(shoutcastInfoTask().execute(uri));

        assertEquals(uri, calls.get(0));
        assertEquals(-1, calls.get(1));
        assertNull(calls.get(2));
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // The descriptor covers 32 of the file's 64 bytes, starting at offset 16.
        AssetFileDescriptor descriptor = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // Built from the same descriptor, offset 16 and length 32, so that the tags registered on
        // it are the ones the task reads back.
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        finish(new AssetTrackInfoTask(trackInfoCallback()).execute(descriptor));

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void urlTagsAreReadAndUnreadableUrlGivesNull() throws Exception {
        String url = "http://127.0.0.1:9/tagged.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        String broken = "http://127.0.0.1:9/broken.mp3";
        // Registering this exception makes reading the broken URL fail, which the task must turn
        // into a null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
                new IllegalArgumentException("setDataSource failed"));
        finish(new RemoteTrackInfoTask(trackInfoCallback()).execute(url));
        // Runs second, so its null result lands at index 1.
        finish(new RemoteTrackInfoTask(trackInfoCallback()).execute(broken));

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Artist", info.artist);
        // No album was registered for this URL, so the field stays null.
        assertNull(info.album);
        assertEquals("2001", info.year);
        assertNull(calls.get(1));
    }
}
