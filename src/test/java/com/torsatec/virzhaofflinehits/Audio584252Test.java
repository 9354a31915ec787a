/*
 * Robolectric tests of the Audio584252 screen, started through a ScreenHost with either a
 * two-track playlist (Dance Floor, Late Night) or a playlist set up by the test. Actions go
 * through the host, the list's view holders and the screen's menus. Each check compares the host's
 * audio and cache services with the views the screen shows. AsyncTask work runs inline when it is
 * submitted, so the contextMenu helper needs only host.deliver() afterwards. open() must be called
 * before the helpers are used, and again after host is replaced, because the helpers read the
 * controller and screen fields it sets.
 */
package com.torsatec.virzhaofflinehits;

import static com.torsatec.virzhaofflinehits.ScreenHost.pressOk;
import static com.torsatec.virzhaofflinehits.ScreenHost.shown;
import static com.torsatec.virzhaofflinehits.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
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
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio584252Test {
    /**
     * Key for host.servicePlaylist; its first part is the asset folder that track1.wav is opened
     * from.
     */
    private static final String PLAYLIST_ID = "Audio584252/playlist_970682_783800_584252";
    /**
     * Shared by every server a test starts, so it counts page reads across all of them.
     */
    private final AtomicInteger pageReads = new AtomicInteger();
    private ScreenHost host;
    /**
     * Set by open(); the helpers below read screen, so they work only after open() and always
     * follow the latest call.
     */
    private ActivityController<Audio584252> controller;
    private Audio584252 screen;

    @Before
    public void setUp() {
        ScreenHost.reset();
        // The loaders' background work runs in turn.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new ScreenHost();
    }

    @After
    public void stopServers() {
        ScreenHost.stopServers();
    }

    private void open() {
        controller = host.start(Audio584252.class);
        screen = controller.get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private int visibility(int id) {
        // Returns View.VISIBLE, View.GONE or View.INVISIBLE for a view on the current screen.
        return screen.findViewById(id).getVisibility();
    }

    /** Picks an entry of a row's context menu, then runs what it started. */
    private void contextMenu(int row, int entry) {
        ScreenHost.contextMenu(screen, row, entry);
        // The tasks have already run inline; deliver lets their results reach the screen.
        host.deliver();
    }

    @Test
    public void controlsDriveTheServiceAndFollowItsBroadcasts() {
        open();
        // There are two rows in the two-track playlist, and the item is read from the adapter
        // rather than from a laid-out view.
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Late Night", ((AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(1)).title);

        // Play starts the current item, row 0.
        host.click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Dance Floor", host.audioService.getCurrentItem().title);
        assertEquals("Dance Floor", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));

        // Clicking the row's view plays that row, and deliver lets the title update.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.deliver();
        assertEquals("Late Night", text(screen, R.id.track_title));
        // Prev and next move between the two rows, and the title follows.
        host.click(screen, R.id.prev);
        assertEquals("Dance Floor", host.audioService.getCurrentItem().title);
        host.click(screen, R.id.next);
        assertEquals("Late Night", host.audioService.getCurrentItem().title);
        assertEquals("Late Night", text(screen, R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag; the service seeks to 30000 ms, and the bar's own
        // progress follows the service's report, shown as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.deliver();
        assertEquals(30000, host.audioService.getCurrentPosition());
        assertEquals(30000, seekBar.getProgress());
        assertEquals("0:30", text(screen, R.id.time_current));

        // Pause and play swap which of the two buttons shows.
        host.click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        host.click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossARestart() {
        open();
        // A single repeat click from OFF goes to ONE_TRACK.
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        // host.menu picks the options item, which turns shuffle on without cycling.
        host.menu(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());

        // A restart: a new screen and new services; the settings stay.
        controller.pause().stop().destroy();
        // New services too; the modes can come back only from what the screen stored.
        host = new ScreenHost();
        open();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        Menu options = shadowOf(screen).getOptionsMenu();
        // Called directly so the items are checked from the restored modes before they are read.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());

        // The restored state is live: the indicator turns shuffle off from SHUFFLE, and the menu
        // moves repeat to all tracks.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        host.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoOfATaggedFileALiveStreamAnUnreadablePageAndAMissingFile() throws Exception {
        // Tags of the bundled file, keyed by where the file starts in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = host.app.getAssets().openFd("Audio584252/track1.wav");
        // Built from descriptor, offset and length; through the transform it becomes "asset@" plus
        // the start offset, the key the screen's retriever must also form for the tags to be
        // found.
        DataSource tagged = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Floor Fillers");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // The rows are a tagged bundled file, a live stream, an unreadable stream and a file not
        // bundled; both streams count their reads in pageReads.
        host.servicePlaylist(PLAYLIST_ID,
                new AudioItem("track1.wav", "Dance Floor", "A fast beat.", AudioItem.TrackType.FILE),
                new AudioItem(ScreenHost.serve("<html><body>12,1,30,100,9,128,Band - Song</body></html>", pageReads),
                        "Party Radio", "Live.", AudioItem.TrackType.STREAM),
                new AudioItem(ScreenHost.serve("<html><body>Server busy</body></html>", pageReads), "Busy Radio", "Busy.",
                        AudioItem.TrackType.STREAM),
                new AudioItem("missing.wav", "Lost Track", "Not bundled.", AudioItem.TrackType.FILE));
        open();

        // Tags from the retriever fill artist, album and year, and a FILE gets no stream status.
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Dance Floor", shown(R.id.title_text));
        assertEquals("The Hosts", shown(R.id.artist_text));
        assertEquals("Floor Fillers", shown(R.id.album_text));
        assertEquals("2020", shown(R.id.year_text));
        assertNull(shown(R.id.shoutcast_text));
        pressOk();

        contextMenu(1, R.string.audio_context_menu_track_info);
        // The stream title gains a blank line and the current song from the page.
        assertEquals("Party Radio\n\nBand - Song", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertTrue(shown(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        assertNull(shown(R.id.artist_text));
        // One read so far, of the live page only.
        assertEquals(1, pageReads.get());

        // An unreadable page is read once; the second time the info shows at once.
        for (int time = 1; time <= 2; time++) {
            contextMenu(2, R.string.audio_context_menu_track_info);
            assertEquals("Busy Radio", shown(R.id.title_text));
            assertNull(shown(R.id.shoutcast_text));
            assertEquals("Busy.", shown(R.id.description_text));
        }
        // Two reads in all: the live page, and the busy page once, even though its info was opened
        // twice.
        assertEquals(2, pageReads.get());

        // No asset means no tags, so only the title and description show.
        contextMenu(3, R.string.audio_context_menu_track_info);
        assertEquals("Lost Track", shown(R.id.title_text));
        assertEquals("Not bundled.", shown(R.id.description_text));
        assertNull(shown(R.id.year_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundThroughThePermissionSteps() throws Exception {
        // The provider keeps each insert in rows, in order, for the checks below.
        SetRingtoneServiceTest.MediaStoreProvider mediaStore =
                Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED refuses write-settings until the later switch to MODE_ALLOWED.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        host.servicePlaylist(PLAYLIST_ID, new AudioItem("track1.wav", "Dance Floor", "", AudioItem.TrackType.FILE),
                new AudioItem("track2.wav", "Late Night", "", AudioItem.TrackType.FILE),
                new AudioItem(ScreenHost.serve("", pageReads), "Party Radio", "", AudioItem.TrackType.STREAM));
        open();

        // Ringtone: the settings grant is asked for and given on the system's screen, then storage.
        contextMenu(0, R.string.audio_context_menu_ringtone);
        // OK on the explanation starts the system settings screen for a result.
        pressOk();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before the result arrives, so the screen passes the settings check and
        // goes on to the storage step.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.allowStorage(screen);
        // The store's row 0 is the ringtone insert: title Dance Floor, IS_RINGTONE true.
        assertEquals("Dance Floor", mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // Notification sound: both grants are held, so it is set at once.
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        // A second insert, made without any dialog.
        assertEquals("Late Night", mediaStore.rows.get(1).getAsString(MediaStore.MediaColumns.TITLE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        // Alarm sound: storage was taken back, and the reason is shown before the system asks.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // pressOk answers the rationale and allowStorage completes the request; the same track
        // then gains a third store row, flagged IS_ALARM.
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        pressOk();
        host.allowStorage(screen);
        assertTrue(mediaStore.rows.get(2).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        // A stream is refused by toast and unmounted storage blocks the ringtone; neither adds a
        // store row, so the count stays at 3.
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextMenu(1, R.string.audio_context_menu_ringtone);
        assertEquals("Cannot set as ringtone: no external storage.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, mediaStore.rows.size());
    }

    @Test
    public void sharesARowOrWhatPlaysAndStopsFromTheToolbar() throws Exception {
        // An empty page that only provides a remote URL; the FILE type keeps this a plain track.
        String remote = ScreenHost.serve("", pageReads);
        host.servicePlaylist(PLAYLIST_ID, new AudioItem("track1.wav", "Dance Floor", "", AudioItem.TrackType.FILE),
                new AudioItem(remote, "Remote Mix", "", AudioItem.TrackType.FILE));
        open();

        contextMenu(0, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        // A bundled track with no tags shares its title alone.
        assertEquals("Listening to Dance Floor", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Row 1 starts playing, then the toolbar shares the playing track, with its remote URL
        // appended after the title.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.deliver();
        host.menu(screen, R.id.share);
        assertEquals("Listening to Remote Mix " + remote,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Stop sets the time back to 0:00 and shows play again.
        host.menu(screen, R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void listPositionPlayerStateAndTrackInfoSurviveARecreation() {
        // Forty rows, enough to scroll row 20 to the top; only row 21 names the bundled
        // track1.wav, and that is the row that will play.
        AudioItem[] items = new AudioItem[40];
        for (int i = 0; i < items.length; i++) {
            items[i] = new AudioItem(i == 21 ? "track1.wav" : "song" + i + ".wav", "Song " + i, "", AudioItem.TrackType.FILE);
        }
        host.servicePlaylist(PLAYLIST_ID, items);
        open();
        ((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(20, 0);
        host.deliver();
        list().findViewHolderForAdapterPosition(21).itemView.performClick();
        host.deliver();
        // Opens row 21's info dialog, so the recreation has to restore a dialog as well.
        contextMenu(21, R.string.audio_context_menu_track_info);

        // Recreation builds a new activity, so screen has to be read again from the controller.
        controller.recreate();
        screen = controller.get();
        host.deliver();
        // The list comes back with row 20 as its first fully visible row.
        assertEquals(20, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals("Song 21", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // The latest dialog belongs to the new screen and shows row 21's info.
        assertSame(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("Song 21", shown(R.id.title_text));
        // The new screen holds both services, and its cache sync marks the playing track.
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
        assertEquals(CacheItem.CacheState.PLAYING, host.cacheService.getCacheItem("track1.wav").state);
    }
}
