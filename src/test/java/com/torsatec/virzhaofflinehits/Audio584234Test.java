/*
 * Robolectric tests that start the Audio584234 screen through a ScreenHost and act on it as a user
 * would, through buttons, the seek bar, row taps, context menus and options menus. Each test then
 * checks the host's audio and cache services and the views the screen shows back. Before each
 * test, setUp clears ScreenHost's static state, holds every AsyncTask in a paused executor and
 * sets touch mode, so a test decides when loaders run with host.settle(background). After each
 * test, the servers ScreenHost.serve started are stopped. Tests without servicePlaylist use a
 * three-track playlist whose rows are Open Road, Long Drive and Last Mile.
 */
package com.torsatec.virzhaofflinehits;

import static com.torsatec.virzhaofflinehits.ScreenHost.contextMenu;
import static com.torsatec.virzhaofflinehits.ScreenHost.pressOk;
import static com.torsatec.virzhaofflinehits.ScreenHost.row;
import static com.torsatec.virzhaofflinehits.ScreenHost.shown;
import static com.torsatec.virzhaofflinehits.ScreenHost.shows;
import static com.torsatec.virzhaofflinehits.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio584234Test {
    /**
     * Key handed to host.servicePlaylist so the screen loads the test's own tracks; its first part
     * matches the asset folder the bundled track1.wav is opened from.
     */
    private static final String PLAYLIST_ID = "Audio584234/playlist_970682_783800_584234";
    // The loaders' background work runs when the test says, as their threads would.
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Replaced mid-test when a restart is simulated, so read it only after the latest new
     * ScreenHost().
     */
    private ScreenHost host;

    @Before
    public void setUp() {
        // Static, so it runs before the new host is built; whatever a previous test left in
        // ScreenHost's statics must not reach this one.
        ScreenHost.reset();
        // From here every AsyncTask the screen starts waits in background; a test that skips
        // host.settle(background) sees the screen before any loader has finished.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // A finger on the screen: no row takes focus and scrolls itself into view.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Built after the executor and touch mode are set, so the screen it starts sees both.
        host = new ScreenHost();
    }

    @After
    public void stopServers() {
        // Servers from ScreenHost.serve are static; stopping them here keeps one test's pages and
        // request counters away from the next.
        ScreenHost.stopServers();
    }

    @Test
    public void buttonsAndSeekBarDriveTheServiceAndFollowIt() {
        // No servicePlaylist call comes first, so the three-track playlist is used.
        Audio584234 screen = host.start(Audio584234.class).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Long Drive", ((TextView) row(screen, 1).findViewById(R.id.title_text)).getText().toString());

        // Play starts the playlist's current track, and next moves on from it.
        host.click(screen, R.id.play);
        // Nothing has been chosen yet, so play begins at the playlist's current item, row 0.
        assertEquals("Open Road", host.audioService.getCurrentItem().title);
        host.click(screen, R.id.next);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Long Drive", host.audioService.getCurrentItem().title);
        assertEquals("Long Drive", text(screen, R.id.track_title));
        // Total time formats the 60000 ms duration as minutes and seconds: 60000 / 1000 = 60 s,
        // shown as 1:00.
        assertEquals("1:00", text(screen, R.id.time_total));
        // While playing, pause replaces play; in each checked state only one of the two buttons
        // shows.
        assertTrue(shows(screen, R.id.pause) && !shows(screen, R.id.play));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        // The listener is called directly with fromUser true, as a drag would report it; 30000 ms
        // is half of the 60000 ms maximum.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // The position is checked only after queued work runs, so the service's seek and the
        // screen's update have both happened; 30000 ms is shown as 0:30.
        host.deliver();
        assertEquals(30000, host.audioService.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));

        host.click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertTrue(shows(screen, R.id.play) && !shows(screen, R.id.pause));
        host.click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        // At least 30000 rather than equal, because resuming keeps the paused position and
        // playback may already have moved on.
        assertTrue(host.audioService.getCurrentPosition() >= 30000);

        // Prev from Long Drive goes back to Open Road, and the title view follows the service's
        // change.
        host.click(screen, R.id.prev);
        assertEquals("Open Road", host.audioService.getCurrentItem().title);
        assertEquals("Open Road", text(screen, R.id.track_title));
        // Tapping row 2 plays it directly, skipping the middle track.
        host.tap(screen, 2);
        assertEquals("Last Mile", text(screen, R.id.track_title));
        host.click(screen, R.id.next);
        // Past the last track with repeat off: the service stays on it.
        assertEquals("Last Mile", host.audioService.getCurrentItem().title);
        // The refused step leaves playback running rather than stopping it.
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        ActivityController<Audio584234> controller = host.start(Audio584234.class);
        Audio584234 screen = controller.get();
        // Each indicator click flips shuffle and announces the new mode in a toast; two clicks
        // return it to SEQUENTIAL.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per click,
        // each with its own toast; the two arrays are aligned by index.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.audioService.getRepeatMode());
        }

        // The options menu sets the modes directly instead of cycling through them; these are the
        // values the restart must bring back.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // Full teardown, so the new screen can only get the modes from what this one stored.
        controller.pause().stop().destroy();
        // A new player with no playlist: the modes come back from the screen's preferences.
        host = new ScreenHost();
        screen = host.start(Audio584234.class).get();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        // The restored modes also check the matching menu items and select the repeat-one icon for
        // the indicator.
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trackInfoOfATaggedFileAStreamAnUnreadableStreamAndAMissingFile() throws Exception {
        // One counter per server, so each can show how many times its status page was fetched.
        AtomicInteger liveRequests = new AtomicInteger();
        AtomicInteger busyRequests = new AtomicInteger();
        // A page whose comma-separated fields reappear in the dialog: 12 listeners, 30 peak, 100
        // max, 9 unique, 128 kbps and the song Band - Song.
        String live = ScreenHost.serve("<html><body>12,1,30,100,9,128,Band - Song</body></html>", liveRequests);
        // A body without those fields, which the screen cannot read as a status.
        String busy = ScreenHost.serve("<html><body>Server busy</body></html>", busyRequests);
        // Rows 0 to 3 are a tagged bundled file, a live stream, a busy stream and a file with no
        // asset behind it.
        host.servicePlaylist(PLAYLIST_ID,
                new AudioItem("track1.wav", "Open Road", "Setting off.", AudioItem.TrackType.FILE),
                new AudioItem(live, "Radio", null, AudioItem.TrackType.STREAM),
                new AudioItem(busy, "Busy Radio", null, AudioItem.TrackType.STREAM),
                new AudioItem("missing.wav", "Lost", "Not bundled.", AudioItem.TrackType.FILE));
        // The bundled file's tags, for the retriever reading its asset's descriptor.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        // The key must equal what the transform yields for the asset's descriptor, "asset@" plus
        // its start offset, or the retriever finds no tags.
        DataSource asset;
        try (AssetFileDescriptor track = host.app.getAssets().openFd("Audio584234/track1.wav")) {
            asset = DataSource.toDataSource("asset@" + track.getStartOffset());
        }
        // Tags are registered only under track1.wav's key, so missing.wav gets none.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio584234 screen = host.start(Audio584234.class).get();

        // Row 0's context menu opens track info; settle runs the loader and delivers its result to
        // the dialog.
        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        host.settle(background);
        assertEquals("Open Road", shown(R.id.title_text));
        assertEquals("Artist", shown(R.id.artist_text));
        assertEquals("Album", shown(R.id.album_text));
        assertEquals("1999", shown(R.id.year_text));
        assertEquals("Setting off.", shown(R.id.description_text));
        // A FILE row has no stream status, so that view shows nothing.
        assertNull(shown(R.id.shoutcast_text));
        pressOk();

        contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        host.settle(background);
        // The screen joins lines with the platform separator, and the stream's title gains a blank
        // line followed by its current song.
        String newLine = System.getProperty("line.separator");
        assertEquals("Radio" + newLine + newLine + "Band - Song", shown(R.id.title_text));
        assertEquals("Stream is online" + newLine + "Listeners: 12 (9 unique)" + newLine + "Peak listeners: 30"
                + newLine + "Max listeners: 100" + newLine + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        // Stream rows get no file tags.
        assertNull(shown(R.id.artist_text));
        pressOk();

        // An unreadable status page shows the title alone, and the next time at once, unfetched.
        for (int i = 0; i < 2; i++) {
            contextMenu(screen, 2, R.string.audio_context_menu_track_info);
            host.settle(background);
            assertEquals("Busy Radio", shown(R.id.title_text));
            assertNull(shown(R.id.shoutcast_text));
            // lastBadHtml holds the URL of the page that could not be read, and busyRequests stays
            // at 1 on the second pass, so the failure is remembered and not fetched again.
            assertEquals(busy, screen.lastBadHtml);
            assertEquals(1, busyRequests.get());
            pressOk();
        }

        contextMenu(screen, 3, R.string.audio_context_menu_track_info);
        // deliver is enough here: trackInfoTask stays null, so no loader ran for this row, and the
        // dialog shows only the title and description.
        host.deliver();
        assertNull(screen.trackInfoTask);
        assertEquals("Lost", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("Not bundled.", shown(R.id.description_text));
        // Across the whole test, the live page was fetched only once.
        assertEquals(1, liveRequests.get());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundAfterThePermissionsAndRefusesWhatItCannot() {
        // Inserts made while setting sounds go to SetRingtoneServiceTest's MediaStoreProvider,
        // registered under the MediaStore authority.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Row 1 is a STREAM, used only to check the refusal.
        host.servicePlaylist(PLAYLIST_ID, new AudioItem("track1.wav", "Open Road", null, AudioItem.TrackType.FILE),
                new AudioItem("http://127.0.0.1:9/live", "Radio", null, AudioItem.TrackType.STREAM));
        // Changing system settings is not allowed until the user allows it.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_DEFAULT);
        Audio584234 screen = host.start(Audio584234.class).get();

        // First the system settings screen to allow changing sounds, then the storage permission.
        contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        // The write-settings step comes first: a dialog explains it before the system screen
        // opens.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        pressOk();
        // OK starts the system's manage-write-settings screen for a result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The grant is given before the result arrives, so when the screen handles RESULT_OK the
        // permission is held and the screen goes on to the storage step.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Once the storage step is done, the ringtone default is set.
        host.allowStorage(screen);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // Storage taken back: the screen explains why it asks before asking again.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the rationale flag set, asking for storage first shows
        // file_save_permission_request, and OK leads on to the request.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextMenu(screen, 0, R.string.audio_context_menu_notification_sound);
        confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        pressOk();
        host.allowStorage(screen);
        // Both allowed now: the alarm sound goes straight to the ringtone service.
        contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        // deliver runs the started service; the notification sound from the previous step and the
        // alarm now both have a default URI.
        host.deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        contextMenu(screen, 1, R.string.audio_context_menu_ringtone);
        // Stream rows are refused by toast before any permission step.
        assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
        // Storage that is not mounted is refused too, and the toast names the requested sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Cannot set as alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        // The started-services queue is empty, so neither refusal started a service.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void sharesARowAndWhatPlaysAndStopsFromTheToolbar() {
        // A FILE row with a remote URL, an artist and a year, which gives the fullest share text.
        AudioItem tagged = new AudioItem("http://127.0.0.1:9/song.mp3", "Song", null, AudioItem.TrackType.FILE);
        tagged.artist = "Band";
        tagged.year = "2001";
        host.servicePlaylist(PLAYLIST_ID, new AudioItem("track1.wav", "Open Road", null, AudioItem.TrackType.FILE), tagged);
        Audio584234 screen = host.start(Audio584234.class).get();

        contextMenu(screen, 1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        // The share text is the title, then the artist and year in parentheses, then the URL.
        assertEquals("Listening to Song (Band, 2001) http://127.0.0.1:9/song.mp3", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Row 0 is an untagged bundled file, so the toolbar's share text is the title alone, with
        // no parentheses and no location.
        host.tap(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Open Road", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Stop sets the time back to 0:00 and shows play again.
        host.menu(screen, R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertTrue(shows(screen, R.id.play) && !shows(screen, R.id.pause));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void listPositionPlayerStateAndTrackInfoSurviveARecreation() {
        ActivityController<Audio584234> controller = host.start(Audio584234.class);
        Audio584234 screen = controller.get();
        // This plays Last Mile and opens its info dialog, so the recreation has to bring back both
        // the playback state and the dialog.
        host.tap(screen, 2);
        contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        host.settle(background);
        ((LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager())
                .scrollToPositionWithOffset(1, 0);
        ScreenHost.idle();

        controller.recreate();
        // settle runs any loader the new screen starts.
        host.settle(background);
        screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Row 1 is again the first row fully on screen.
        assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertTrue(host.audioService.isPlaying());
        assertEquals("Last Mile", text(screen, R.id.track_title));
        assertTrue(shows(screen, R.id.pause) && !shows(screen, R.id.play));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("Last Mile", shown(R.id.title_text));
        assertEquals("Almost there.", shown(R.id.description_text));
        // The cache, bound with the player, marks the playing track.
        assertEquals(CacheItem.CacheState.PLAYING, host.cacheService.getCacheItem("track3.wav").state);
    }
}
