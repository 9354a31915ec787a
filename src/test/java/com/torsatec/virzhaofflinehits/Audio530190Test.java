/*
 * Drives the Audio530190 screen under Robolectric through ScreenHost; this screen keeps its
 * playlist in a saved JSON file handled by Audio530190_PlaylistManager. A test either writes the
 * saved list itself with savedPlaylist or lets the first start expand the built-in one. It then
 * checks player controls, shuffle and repeat across a restart, track info, setting system sounds,
 * sharing, refreshing the saved list, and state kept across a recreation. setUp installs no paused
 * executor; finishRead instead waits on the screen's pendingTask future for up to ten seconds
 * before delivering the result. Every status page a test serves counts into one requests counter.
 */
package com.torsatec.virzhaofflinehits;

import static com.torsatec.virzhaofflinehits.ScreenHost.pressOk;
import static com.torsatec.virzhaofflinehits.ScreenHost.row;
import static com.torsatec.virzhaofflinehits.ScreenHost.shown;
import static com.torsatec.virzhaofflinehits.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio530190Test {
    private static final String PLAYLIST_ID = "Audio530190/playlist_970682_783800_530190";
    /**
     * The file savedPlaylist writes and the refresh test reads back.
     */
    private static final String PLAYLIST_FILE = "Audio530190_playlist.json";
    private ScreenHost host;
    /**
     * Shared by all servers of a test, so one count covers every status page fetch.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() {
        ScreenHost.reset();
        // The manager's current playlist is static, so it is cleared to keep one test's list out
        // of the next.
        Audio530190_PlaylistManager.setCurrentPlaylist(null);
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        ScreenHost.stopServers();
    }

    /** The screen's saved playlist, as a screen's earlier run left it. */
    private void savedPlaylist(AudioItem... items) throws IOException {
        // Written before the screen starts, so the screen's load finds this list.
        new Playlist.PlaylistFile(new Playlist(PLAYLIST_ID, Arrays.asList(items))).write(host.app, PLAYLIST_FILE);
    }

    private static AudioItem file(String uri, String title, String description) {
        return new AudioItem(uri, title, description, AudioItem.TrackType.FILE);
    }

    private static AudioItem stream(String uri, String title) {
        return new AudioItem(uri, title, null, AudioItem.TrackType.STREAM);
    }

    private static List<String> rows(Audio530190 screen) {
        // Titles come from the adapter rather than the views, so rows scrolled out of sight count
        // too.
        AudioListAdapter adapter = (AudioListAdapter) screen.recyclerView.getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    /** Picks an entry of a row's context menu, then runs what it started. */
    private void contextMenu(Audio530190 screen, int row, int titleId) {
        ScreenHost.contextMenu(screen, row, titleId);
        host.deliver();
    }

    /** Lets the track-info read the screen started finish, and its result reach the screen. */
    private void finishRead(Audio530190 screen) throws Exception {
        // Null when the screen started no read; get waits up to ten seconds and throws after that,
        // failing the test.
        if (screen.pendingTask != null) {
            screen.pendingTask.get(10, TimeUnit.SECONDS);
        }
        host.deliver();
    }

    @Test
    public void expandsItsPlaylistAndItsControlsFollowTheService() {
        ActivityController<Audio530190> controller = host.start(Audio530190.class);
        Audio530190 screen = controller.get();
        // No saved list yet: the manager expands the arrays, and the bundled M3U gives the last two rows.
        assertEquals(Arrays.asList("Sunset", "Night Walk", "Moonrise", "Last Train"), rows(screen));
        // The expanded list is already saved after the first start.
        assertEquals(PlaylistStatus.SAVED, Audio530190_PlaylistManager.readStatus(screen));

        // Row 2 plays Moonrise; the total label reads 1:00 and pause replaces play.
        host.tap(screen, 2);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Moonrise", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        host.click(screen, R.id.prev);
        assertEquals("Night Walk", host.audioService.getCurrentItem().title);
        assertEquals("Night Walk", text(screen, R.id.track_title));
        host.click(screen, R.id.next);
        assertEquals("Moonrise", text(screen, R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user drag to 30000 ms; after deliver the service is there and the label shows 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.deliver();
        assertEquals(30000, host.audioService.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));

        host.click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // Shown again, the screen binds the cache, whose pass marks the paused track.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Stopping and restarting without destroying keeps the same screen object.
        controller.pause().stop().restart().resume();
        ScreenHost.idle();
        assertEquals(CacheItem.CacheState.PAUSED, host.cacheService.getCacheItem("track3.wav").state);
        host.click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        // At least 30000 because play resumes at the paused position and may have moved on.
        assertTrue(host.audioService.getCurrentPosition() >= 30000);

        host.menu(screen, R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossARestart() {
        ActivityController<Audio530190> controller = host.start(Audio530190.class);
        Audio530190 screen = controller.get();
        // Each tap of the shuffle indicator flips the mode and toasts the new state.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // The repeat indicator steps ONE_TRACK, ALL_TRACKS, OFF, one toast each.
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // The menu picks set the modes last: shuffle on and repeat one.
        host.menu(screen, R.id.shuffle_mode_on);
        host.menu(screen, R.id.repeat_mode_single);
        controller.pause().stop().destroy();
        host.deliver();
        // The same host starts the new screen after the old one is destroyed.
        screen = host.start(Audio530190.class).get();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        // A menu inflated and prepared by hand shows which items are checked without opening the
        // options menu.
        MenuBuilder options = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trackInfoOfATaggedFileALiveStreamAnUnreadableStreamAndAMissingFile() throws Exception {
        // Live body values: 12 current, status 1, peak 30, max 100, 9 unique, 128 kbps, title Band
        // - Song.
        String live = ScreenHost.serve("<html><body>12,1,30,100,9,128,Band - Song</body></html>", requests);
        // A server whose page yields no status, counted in the same requests.
        String dead = ScreenHost.serve(null, requests);
        savedPlaylist(file("track1.wav", "Sunset", "A calm tune."), stream(live, "Radio"), stream(dead, "Quiet Radio"),
                file("missing.wav", "Lost", "Not bundled."));
        // The retriever knows a bundled file by where it starts in the app's package.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
        AssetFileDescriptor asset = host.app.getAssets().openFd("Audio530190/track1.wav");
        // Descriptor, offset and length form the key the retriever looks up; the transform maps it
        // to the asset's start offset.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio530190 screen = host.start(Audio530190.class).get();

        // A tagged file row: its tags come from the retriever and its description from the
        // playlist.
        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        finishRead(screen);
        assertEquals("Sunset", shown(R.id.title_text));
        assertEquals("Artist", shown(R.id.artist_text));
        assertEquals("Album", shown(R.id.album_text));
        assertEquals("1999", shown(R.id.year_text));
        assertEquals("A calm tune.", shown(R.id.description_text));
        pressOk();

        contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        finishRead(screen);
        String newLine = System.getProperty("line.separator");
        // The song follows the stream title after a blank line; the status lines use the parsed
        // values.
        assertEquals("Radio" + newLine + newLine + "Band - Song", shown(R.id.title_text));
        assertEquals("Stream is online" + newLine + "Listeners: 12 (9 unique)" + newLine + "Peak listeners: 30"
                + newLine + "Max listeners: 100" + newLine + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertNull(shown(R.id.artist_text));
        pressOk();

        // An unreadable status page is remembered: the second time the title shows without a fetch.
        contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        finishRead(screen);
        // After the failed read the screen records the address whose page gave no status.
        assertEquals(dead, screen.lastBadHtml);
        assertEquals("Quiet Radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        pressOk();
        contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals("Quiet Radio", shown(R.id.title_text));
        // Two requests in all, one live and one dead, so the second dead-stream dialog fetched
        // nothing.
        assertEquals(2, requests.get());
        pressOk();

        contextMenu(screen, 3, R.string.audio_context_menu_track_info);
        // A row whose file is not bundled shows its title and description with no tags.
        assertEquals("Lost", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("Not bundled.", shown(R.id.description_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundsThroughThePermissionStepsAndRefusesWhatItCannot()
            throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        savedPlaylist(file("track1.wav", "Sunset", null), file("track2.wav", "Night Walk", null),
                stream(ScreenHost.serve(null, requests), "Radio"));
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED refuses the write-settings op, so the ringtone pick first asks to open the
        // system settings.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio530190 screen = host.start(Audio530190.class).get();

        // The user is sent to the system's write-settings screen, then asked for storage.
        contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        // OK on the confirmation starts the system's write-settings screen.
        pressOk();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Allowing the op before the result returns lets the screen go on to ask for storage.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.allowStorage(screen);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // With both permissions held, the sound is set at once.
        contextMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        contextMenu(screen, 1, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        // Setting an alarm sound leaves a copy named track2.wav in the public alarms folder.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "track2.wav").exists());

        // A stream row is refused with a toast.
        contextMenu(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        // With storage unmounted a file row is refused too.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextMenu(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals("Cannot set as notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception {
        String live = ScreenHost.serve(null, requests);
        savedPlaylist(file("track1.wav", "Sunset", null), stream(live, "Radio"));
        Audio530190 screen = host.start(Audio530190.class).get();

        contextMenu(screen, 0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // A file row's share text is its title alone.
        assertEquals("Listening to Sunset", share.getStringExtra(Intent.EXTRA_TEXT));

        // Nothing prepared: the list's current row; then what the player plays, with a stream's address.
        host.menu(screen, R.id.share);
        assertEquals("Listening to Sunset", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.tap(screen, 1);
        host.menu(screen, R.id.share);
        // Once the stream plays, the share text adds its address.
        assertEquals("Listening to Radio " + live, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAndSavesThePlaylistAndARestartLoadsTheSavedFile() throws Exception {
        // An older saved list with one row; the first start shows it instead of expanding.
        savedPlaylist(file("track1.wav", "Old Sunset", null));
        ActivityController<Audio530190> controller = host.start(Audio530190.class);
        Audio530190 screen = controller.get();
        assertEquals(Arrays.asList("Old Sunset"), rows(screen));

        // Refresh expands again, replacing the one row with four, and saves them: the file reads
        // back with 4 items.
        host.menu(screen, R.id.refresh);
        assertEquals(Arrays.asList("Sunset", "Night Walk", "Moonrise", "Last Train"), rows(screen));
        assertEquals(PlaylistStatus.SAVED, Audio530190_PlaylistManager.readStatus(screen));
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(host.app, PLAYLIST_FILE);
        assertEquals(4, saved.readPlaylist(host.app).size());

        controller.pause().stop();
        host.deliver();
        // The saved file is changed while the screen is stopped; the restart reloads it and shows
        // only the new row.
        savedPlaylist(file("track2.wav", "Saved Walk", null));
        controller.restart().resume();
        host.deliver();
        assertEquals(Arrays.asList("Saved Walk"), rows(screen));
    }

    @Test
    public void listPositionPlayerStateAndTrackInfoSurviveARecreation() throws Exception {
        AudioItem[] items = new AudioItem[30];
        for (int i = 0; i < items.length; i++) {
            // Thirty rows on the same bundled file, so the list scrolls and any row can play.
            items[i] = file("track1.wav", "Track " + i, null);
        }
        savedPlaylist(items);
        ActivityController<Audio530190> controller = host.start(Audio530190.class);
        Audio530190 screen = controller.get();
        // After row(screen, 20) the first fully visible row must be past 0, so the list has
        // scrolled.
        row(screen, 20);
        int first = screen.layoutManager.findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        // The played row is first + 1 and the info row is first, so the checks after recreation
        // tell them apart.
        host.tap(screen, first + 1);
        host.click(screen, R.id.pause);
        contextMenu(screen, first, R.string.audio_context_menu_track_info);
        finishRead(screen);

        controller.recreate();
        host.deliver();
        screen = controller.get();
        // The scroll position, the paused track and the info dialog all come back after
        // recreation.
        assertEquals(first, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
        assertEquals("Track " + (first + 1), text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(host.audioService.isPaused());
        assertEquals("Track " + first, shown(R.id.title_text));
    }
}
