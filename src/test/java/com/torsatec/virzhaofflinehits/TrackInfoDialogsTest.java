package com.torsatec.virzhaofflinehits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoDialogsTest {
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A stream status page at /7.html; nothing else is found.
        server.createContext("/", exchange -> {
            byte[] body = "<html><body>12,1,30,100,9,128,Band - Song</body></html>".getBytes("UTF-8");
            boolean found = exchange.getRequestURI().getPath().equals("/7.html");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a section of the shown info dialog, null when the section is hidden. */
    private static String shown(int textId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        TextView textView = (TextView) dialog.findViewById(textId);
        return textView.getVisibility() == View.VISIBLE ? textView.getText().toString() : null;
    }

    @Test
    public void fileTagsFillAndShowTheInfoDialog() throws Exception {
        Audio584247 owner = Robolectric.buildActivity(Audio584247.class).setup().get();
        String uri = url("/tagged.mp3");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AudioItem item = new AudioItem(uri, "Title", "About it", AudioItem.TrackType.FILE);
        // The loading dialog, as the screen shows it while the info is fetched.
        owner.showDialog(3);
        finish(new RemoteTrackInfoTask(new TrackInfoReadyCallback(owner, item)).execute(uri));

        // Robolectric drops a removed managed dialog without dismissing it.
        assertNull(shadowOf(owner).getDialogById(3));
        assertEquals("Title", shown(R.id.title_text));
        assertEquals("Artist", shown(R.id.artist_text));
        assertEquals("Album", shown(R.id.album_text));
        assertEquals("1999", shown(R.id.year_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("About it", shown(R.id.description_text));
        assertTrue(owner.showingTrackInfo);
    }

    @Test
    public void infoShownAgainDropsTheEarlierTrackTags() throws Exception {
        Audio584249 owner = Robolectric.buildActivity(Audio584249.class).setup().get();
        String uri = url("/tagged.mp3");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        finish(new RemoteTrackInfoTask(new TrackInfoListener(owner,
                new AudioItem(uri, "Tagged", null, AudioItem.TrackType.FILE))).execute(uri));
        assertEquals("Artist", shown(R.id.artist_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(owner.showingTrackInfo);

        // A bundled file that cannot be opened: the same dialog shows only the new item.
        new ShowTrackInfoRunnable(owner, new AudioItem("missing.mp3", "Other", "Its text", AudioItem.TrackType.FILE)).run();
        assertEquals("Other", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("Its text", shown(R.id.description_text));
    }

    @Test
    public void errorClosesTheLoadingDialogWithAToast() {
        Audio584249 owner = Robolectric.buildActivity(Audio584249.class).setup().get();
        owner.showDialog(3);
        new TrackInfoErrorRunnable(owner).run();

        assertNull(shadowOf(owner).getDialogById(3));
        assertEquals(owner.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamStatusIsShown() throws Exception {
        Audio584247 owner = Robolectric.buildActivity(Audio584247.class).setup().get();
        String uri = url("/live");
        owner.showDialog(3);
        finish(new DownloadManager(new TrackInfoLoadCallback(owner,
                new AudioItem(uri, "Radio", null, AudioItem.TrackType.STREAM))).execute(uri));

        String newLine = System.getProperty("line.separator");
        assertNull(shadowOf(owner).getDialogById(3));
        assertEquals("Radio" + newLine + newLine + "Band - Song", shown(R.id.title_text));
        assertEquals("Stream is online" + newLine + "Listeners: 12 (9 unique)" + newLine + "Peak listeners: 30"
                + newLine + "Max listeners: 100" + newLine + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertNull(shown(R.id.artist_text));
        assertNull(owner.lastBadHtml);
    }

    @Test
    public void unreadableStatusPageIsKeptAndOnlyTheTitleShown() throws Exception {
        Audio584249 owner = Robolectric.buildActivity(Audio584249.class).setup().get();
        server.removeContext("/");
        String uri = url("/live");
        finish(new DownloadManager(new TrackLoadCallback(owner,
                new AudioItem(uri, "Radio", null, AudioItem.TrackType.STREAM))).execute(uri));

        assertEquals(uri, owner.lastBadHtml);
        assertEquals("Radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
    }
}
