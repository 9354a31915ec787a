/*
 * Drives the track-info dialogs of two screens. A background task fetches file tags or a stream's
 * status page, and a callback hands the result to the screen. The tests read the dialog sections
 * through ScreenHost.shown, which gives null for a hidden section. finish waits for the task and
 * then idles the main looper, so the callback has run before any check. Dialog id 3 is the loading
 * dialog, and the result and error paths checked here remove it.
 */
package com.torsatec.virzhaofflinehits;

import static com.torsatec.virzhaofflinehits.ScreenHost.finish;
import static com.torsatec.virzhaofflinehits.ScreenHost.pressOk;
import static com.torsatec.virzhaofflinehits.ScreenHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoDialogsTest {
    @After
    public void stopServers() {
        // Stops the servers that serve started during the test and clears the shared list.
        ScreenHost.stopServers();
    }

    @Test
    public void fileTagsFillAndShowTheInfoDialog() throws Exception {
        Audio584247 owner = Robolectric.buildActivity(Audio584247.class).setup().get();
        String uri = "http://127.0.0.1:9/tagged.mp3";
        // The URL is only a key for the retriever shadow's tags; no server is started for it.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AudioItem item = new AudioItem(uri, "Title", "About it", AudioItem.TrackType.FILE);
        // The loading dialog, as the screen shows it while the info is fetched.
        owner.showDialog(3);
        // finish blocks up to ten seconds for the background work, then idles the main looper so
        // the callback can remove dialog 3 and show the info dialog.
        finish(new RemoteTrackInfoTask(new TrackInfoReadyCallback(owner, item)).execute(uri));

        // Robolectric drops a removed managed dialog without dismissing it.
        assertNull(shadowOf(owner).getDialogById(3));
        // shown also asserts that the latest dialog is a showing support AlertDialog.
        assertEquals("Title", shown(R.id.title_text));
        assertEquals("Artist", shown(R.id.artist_text));
        assertEquals("Album", shown(R.id.album_text));
        assertEquals("1999", shown(R.id.year_text));
        // A file track has no stream section, so that section is hidden.
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("About it", shown(R.id.description_text));
        // The screen flags that the info dialog is open; pressing OK clears the flag, as the next
        // test checks.
        assertTrue(owner.showingTrackInfo);
    }

    @Test
    public void infoShownAgainDropsTheEarlierTrackTags() throws Exception {
        Audio584249 owner = Robolectric.buildActivity(Audio584249.class).setup().get();
        String uri = "http://127.0.0.1:9/tagged.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        finish(new RemoteTrackInfoTask(new TrackInfoListener(owner,
                new AudioItem(uri, "Tagged", null, AudioItem.TrackType.FILE))).execute(uri));
        assertEquals("Artist", shown(R.id.artist_text));
        pressOk();
        assertFalse(owner.showingTrackInfo);

        // A bundled file that cannot be opened: the same dialog shows only the new item.
        new ShowTrackInfoRunnable(owner, new AudioItem("missing.mp3", "Other", "Its text", AudioItem.TrackType.FILE)).run();
        assertEquals("Other", shown(R.id.title_text));
        // Null means the artist section is hidden, so no tag from the earlier track is left in the
        // reused dialog.
        assertNull(shown(R.id.artist_text));
        assertEquals("Its text", shown(R.id.description_text));
    }

    @Test
    public void errorClosesTheLoadingDialogWithAToast() {
        Audio584249 owner = Robolectric.buildActivity(Audio584249.class).setup().get();
        owner.showDialog(3);
        // Run synchronously, so the dialog and toast checks need no looper idling.
        new TrackInfoErrorRunnable(owner).run();

        assertNull(shadowOf(owner).getDialogById(3));
        assertEquals(owner.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamStatusIsShown() throws Exception {
        Audio584247 owner = Robolectric.buildActivity(Audio584247.class).setup().get();
        // The server answers only /7.html requested with a browser User-Agent, so the task gets
        // this status text only by asking that way.
        String uri = ScreenHost.serve("<html><body>12,1,30,100,9,128,Band - Song</body></html>", null);
        owner.showDialog(3);
        finish(new ShoutcastInfoTask(new TrackInfoLoadCallback(owner,
                new AudioItem(uri, "Radio", null, AudioItem.TrackType.STREAM))).execute(uri));

        // The expected text is joined with the platform line separator.
        String newLine = System.getProperty("line.separator");
        assertNull(shadowOf(owner).getDialogById(3));
        assertEquals("Radio" + newLine + newLine + "Band - Song", shown(R.id.title_text));
        // The comma fields land in the text as listeners 12, peak 30, max 100, unique 9 and
        // bitrate 128, and the last field appears under the title after a blank line.
        assertEquals("Stream is online" + newLine + "Listeners: 12 (9 unique)" + newLine + "Peak listeners: 30"
                + newLine + "Max listeners: 100" + newLine + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertNull(shown(R.id.artist_text));
        // A parsed page leaves lastBadHtml unset.
        assertNull(owner.lastBadHtml);
    }

    @Test
    public void unreadableStatusPageIsKeptAndOnlyTheTitleShown() throws Exception {
        Audio584249 owner = Robolectric.buildActivity(Audio584249.class).setup().get();
        // With no page, every request gets a 404, so the status cannot be read.
        String uri = ScreenHost.serve(null, null);
        finish(new ShoutcastInfoTask(new TrackLoadCallback(owner,
                new AudioItem(uri, "Radio", null, AudioItem.TrackType.STREAM))).execute(uri));

        // The screen keeps the stream URL in lastBadHtml and shows only the title, with the status
        // section hidden.
        assertEquals(uri, owner.lastBadHtml);
        assertEquals("Radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
    }
}
