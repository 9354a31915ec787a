package com.torsatec.virzhaofflinehits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio530190Test {
    private static final String PLAYLIST_ID = "Audio530190/playlist_970682_783800_530190";
    private static final String PLAYLIST_FILE = "Audio530190_playlist.json";
    private ScreenHost host;
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() {
        // Reset what lives as long as the process: each test is a fresh process.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio530190_PlaylistManager.setCurrentPlaylist(null);
        // Every track opens as a one-minute clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A device with its shared storage in place.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** A server on 127.0.0.1 whose stream status page holds the given body, or which finds nothing. */
    private String server(String statusPage) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = (statusPage != null) ? statusPage.getBytes("UTF-8") : new byte[0];
            exchange.sendResponseHeaders(statusPage != null ? 200 : 404, statusPage != null ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    /** The screen's saved playlist, as a screen's earlier run left it. */
    private void savedPlaylist(AudioItem... items) throws IOException {
        new Playlist.PlaylistFile(new Playlist(PLAYLIST_ID, Arrays.asList(items))).write(host.app, PLAYLIST_FILE);
    }

    private static AudioItem file(String uri, String title, String description) {
        return new AudioItem(uri, title, description, AudioItem.TrackType.FILE);
    }

    private static AudioItem stream(String uri, String title) {
        return new AudioItem(uri, title, null, AudioItem.TrackType.STREAM);
    }

    private static List<String> rows(Audio530190 screen) {
        AudioListAdapter adapter = (AudioListAdapter) screen.recyclerView.getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(Audio530190 screen, int id) {
        screen.findViewById(id).performClick();
        host.deliver();
    }

    private void menu(Audio530190 screen, int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.deliver();
    }

    /** A row, scrolled to and laid out. */
    private static View row(Audio530190 screen, int row) {
        screen.recyclerView.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return screen.recyclerView.findViewHolderForAdapterPosition(row).itemView;
    }

    private void tap(Audio530190 screen, int row) {
        row(screen, row).performClick();
        host.deliver();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(Audio530190 screen, int row, int titleId) {
        ContextMenuBuilder contextMenu = new ContextMenuBuilder(screen);
        row(screen, row).createContextMenu(contextMenu);
        MenuItem picked = null;
        for (int i = 0; i < contextMenu.size(); i++) {
            if (contextMenu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                picked = contextMenu.getItem(i);
            }
        }
        assertNotNull(picked);
        screen.onContextItemSelected(picked);
        host.deliver();
    }

    /** Lets the track-info read the screen started finish, and its result reach the screen. */
    private void finishRead(Audio530190 screen) throws Exception {
        if (screen.pendingTask != null) {
            screen.pendingTask.get(10, TimeUnit.SECONDS);
        }
        host.deliver();
    }

    /** A section of the shown track-info dialog, null when the section is hidden. */
    private static String shown(int textId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        TextView textView = (TextView) dialog.findViewById(textId);
        return textView.getVisibility() == View.VISIBLE ? textView.getText().toString() : null;
    }

    /** Presses OK on the dialog on top. */
    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
    }

    private static void closeInfo(Audio530190 screen) {
        pressOk();
    }

    @Test
    public void expandsItsPlaylistAndItsControlsFollowTheService() {
        ActivityController<Audio530190> controller = host.start(Audio530190.class);
        Audio530190 screen = controller.get();
        // No saved list yet: the manager expands the arrays, and the bundled M3U gives the last two rows.
        assertEquals(Arrays.asList("Sunset", "Night Walk", "Moonrise", "Last Train"), rows(screen));
        assertEquals(PlaylistStatus.SAVED, Audio530190_PlaylistManager.readStatus(screen));

        tap(screen, 2);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Moonrise", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.prev);
        assertEquals("Night Walk", host.audioService.getCurrentItem().title);
        assertEquals("Night Walk", text(screen, R.id.track_title));
        click(screen, R.id.next);
        assertEquals("Moonrise", text(screen, R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.deliver();
        assertEquals(30000, host.audioService.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // Shown again, the screen binds the cache, whose pass marks the paused track.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.pause().stop().restart().resume();
        ScreenHost.idle();
        assertEquals(CacheItem.CacheState.PAUSED, host.cacheService.getCacheItem("track3.wav").state);
        click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertTrue(host.audioService.getCurrentPosition() >= 30000);

        menu(screen, R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossARestart() {
        ActivityController<Audio530190> controller = host.start(Audio530190.class);
        Audio530190 screen = controller.get();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        menu(screen, R.id.shuffle_mode_on);
        menu(screen, R.id.repeat_mode_single);
        controller.pause().stop().destroy();
        host.deliver();
        screen = host.start(Audio530190.class).get();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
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
        String live = server("<html><body>12,1,30,100,9,128,Band - Song</body></html>");
        String dead = server(null);
        savedPlaylist(file("track1.wav", "Sunset", "A calm tune."), stream(live, "Radio"), stream(dead, "Quiet Radio"),
                file("missing.wav", "Lost", "Not bundled."));
        // The retriever knows a bundled file by where it starts in the app's package.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
        AssetFileDescriptor asset = host.app.getAssets().openFd("Audio530190/track1.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio530190 screen = host.start(Audio530190.class).get();

        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        finishRead(screen);
        assertEquals("Sunset", shown(R.id.title_text));
        assertEquals("Artist", shown(R.id.artist_text));
        assertEquals("Album", shown(R.id.album_text));
        assertEquals("1999", shown(R.id.year_text));
        assertEquals("A calm tune.", shown(R.id.description_text));
        closeInfo(screen);

        contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        finishRead(screen);
        String newLine = System.getProperty("line.separator");
        assertEquals("Radio" + newLine + newLine + "Band - Song", shown(R.id.title_text));
        assertEquals("Stream is online" + newLine + "Listeners: 12 (9 unique)" + newLine + "Peak listeners: 30"
                + newLine + "Max listeners: 100" + newLine + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertNull(shown(R.id.artist_text));
        closeInfo(screen);

        // An unreadable status page is remembered: the second time the title shows without a fetch.
        contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        finishRead(screen);
        assertEquals(dead, screen.lastBadHtml);
        assertEquals("Quiet Radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        closeInfo(screen);
        contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals("Quiet Radio", shown(R.id.title_text));
        assertEquals(2, requests.get());
        closeInfo(screen);

        contextMenu(screen, 3, R.string.audio_context_menu_track_info);
        assertEquals("Lost", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("Not bundled.", shown(R.id.description_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundsThroughThePermissionStepsAndRefusesWhatItCannot()
            throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        savedPlaylist(file("track1.wav", "Sunset", null), file("track2.wav", "Night Walk", null),
                stream(server(null), "Radio"));
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio530190 screen = host.start(Audio530190.class).get();

        // The user is sent to the system's write-settings screen, then asked for storage.
        contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        pressOk();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // With both permissions held, the sound is set at once.
        contextMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        contextMenu(screen, 1, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "track2.wav").exists());

        contextMenu(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextMenu(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals("Cannot set as notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception {
        String live = server(null);
        savedPlaylist(file("track1.wav", "Sunset", null), stream(live, "Radio"));
        Audio530190 screen = host.start(Audio530190.class).get();

        contextMenu(screen, 0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Sunset", share.getStringExtra(Intent.EXTRA_TEXT));

        // Nothing prepared: the list's current row; then what the player plays, with a stream's address.
        menu(screen, R.id.share);
        assertEquals("Listening to Sunset", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tap(screen, 1);
        menu(screen, R.id.share);
        assertEquals("Listening to Radio " + live, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAndSavesThePlaylistAndARestartLoadsTheSavedFile() throws Exception {
        savedPlaylist(file("track1.wav", "Old Sunset", null));
        ActivityController<Audio530190> controller = host.start(Audio530190.class);
        Audio530190 screen = controller.get();
        assertEquals(Arrays.asList("Old Sunset"), rows(screen));

        menu(screen, R.id.refresh);
        assertEquals(Arrays.asList("Sunset", "Night Walk", "Moonrise", "Last Train"), rows(screen));
        assertEquals(PlaylistStatus.SAVED, Audio530190_PlaylistManager.readStatus(screen));
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(host.app, PLAYLIST_FILE);
        assertEquals(4, saved.readPlaylist(host.app).size());

        controller.pause().stop();
        host.deliver();
        savedPlaylist(file("track2.wav", "Saved Walk", null));
        controller.restart().resume();
        host.deliver();
        assertEquals(Arrays.asList("Saved Walk"), rows(screen));
    }

    @Test
    public void listPositionPlayerStateAndTrackInfoSurviveARecreation() throws Exception {
        AudioItem[] items = new AudioItem[30];
        for (int i = 0; i < items.length; i++) {
            items[i] = file("track1.wav", "Track " + i, null);
        }
        savedPlaylist(items);
        ActivityController<Audio530190> controller = host.start(Audio530190.class);
        Audio530190 screen = controller.get();
        row(screen, 20);
        int first = screen.layoutManager.findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        tap(screen, first + 1);
        click(screen, R.id.pause);
        contextMenu(screen, first, R.string.audio_context_menu_track_info);
        finishRead(screen);

        controller.recreate();
        host.deliver();
        screen = controller.get();
        assertEquals(first, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
        assertEquals("Track " + (first + 1), text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(host.audioService.isPaused());
        assertEquals("Track " + first, shown(R.id.title_text));
    }
}
