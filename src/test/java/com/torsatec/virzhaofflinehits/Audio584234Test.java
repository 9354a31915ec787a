package com.torsatec.virzhaofflinehits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio584234Test {
    private static final String PLAYLIST_ID = "Audio584234/playlist_970682_783800_584234";
    // The loaders' background work runs when the test says, as their threads would.
    private final PausedExecutorService background = new PausedExecutorService();
    private final List<HttpServer> servers = new ArrayList<>();
    private ScreenHost host;

    @Before
    public void setUp() {
        // Every track opens as a one-minute clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(background);
        // A finger on the screen: no row takes focus and scrolls itself into view.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        host = new ScreenHost();
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** A stream on 127.0.0.1 whose every path, 7.html too, answers with the page; counts requests. */
    private String serve(String page, AtomicInteger requests) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    /** The service's copy of the screen's playlist, which the screen adopts when it binds. */
    private void servicePlaylist(AudioItem... items) {
        host.audioService.setPlaylist(new Playlist(PLAYLIST_ID, new ArrayList<AudioItem>(Arrays.asList(items))));
    }

    private void settle() {
        do {
            host.deliver();
        } while (background.runAll() > 0);
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        ScreenHost.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the context menu's entry with that title. */
    private static void contextMenu(Activity screen, int position, int titleId) {
        assertTrue(row(screen, position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(screen.getString(titleId))) {
                shadowOf(menu).clickOnItem(i);
                ScreenHost.idle();
                return;
            }
        }
        throw new AssertionError("No entry " + screen.getString(titleId));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A section of the shown track-info dialog, null when it is hidden. */
    private static String info(Activity screen, int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView textView = (TextView) dialog.findViewById(id);
        return (textView.getVisibility() == View.VISIBLE) ? textView.getText().toString() : null;
    }

    private static void closeInfo(Activity screen) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
    }

    /** The user allows storage in the permission dialog the screen asked for, answered as the platform does. */
    private void allowStorage(Activity screen) {
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
    }

    @Test
    public void buttonsAndSeekBarDriveTheServiceAndFollowIt() {
        Audio584234 screen = host.start(Audio584234.class).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Long Drive", ((TextView) row(screen, 1).findViewById(R.id.title_text)).getText().toString());

        // Play starts the playlist's current track, and next moves on from it.
        screen.findViewById(R.id.play).performClick();
        host.deliver();
        assertEquals("Open Road", host.audioService.getCurrentItem().title);
        screen.findViewById(R.id.next).performClick();
        host.deliver();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Long Drive", host.audioService.getCurrentItem().title);
        assertEquals("Long Drive", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        assertTrue(shows(screen, R.id.pause) && !shows(screen, R.id.play));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.deliver();
        assertEquals(30000, host.audioService.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.deliver();
        assertTrue(host.audioService.isPaused());
        assertTrue(shows(screen, R.id.play) && !shows(screen, R.id.pause));
        screen.findViewById(R.id.play).performClick();
        host.deliver();
        assertTrue(host.audioService.isPlaying());
        assertTrue(host.audioService.getCurrentPosition() >= 30000);

        screen.findViewById(R.id.prev).performClick();
        host.deliver();
        assertEquals("Open Road", host.audioService.getCurrentItem().title);
        assertEquals("Open Road", text(screen, R.id.track_title));
        row(screen, 2).performClick();
        host.deliver();
        assertEquals("Last Mile", text(screen, R.id.track_title));
        screen.findViewById(R.id.next).performClick();
        host.deliver();
        // Past the last track with repeat off: the service stays on it.
        assertEquals("Last Mile", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        ActivityController<Audio584234> controller = host.start(Audio584234.class);
        Audio584234 screen = controller.get();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.audioService.getRepeatMode());
        }

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        controller.pause().stop().destroy();
        // A new player with no playlist: the modes come back from the screen's preferences.
        host = new ScreenHost();
        screen = host.start(Audio584234.class).get();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trackInfoOfATaggedFileAStreamAnUnreadableStreamAndAMissingFile() throws Exception {
        AtomicInteger liveRequests = new AtomicInteger();
        AtomicInteger busyRequests = new AtomicInteger();
        String live = serve("<html><body>12,1,30,100,9,128,Band - Song</body></html>", liveRequests);
        String busy = serve("<html><body>Server busy</body></html>", busyRequests);
        servicePlaylist(new AudioItem("track1.wav", "Open Road", "Setting off.", AudioItem.TrackType.FILE),
                new AudioItem(live, "Radio", null, AudioItem.TrackType.STREAM),
                new AudioItem(busy, "Busy Radio", null, AudioItem.TrackType.STREAM),
                new AudioItem("missing.wav", "Lost", "Not bundled.", AudioItem.TrackType.FILE));
        // The bundled file's tags, for the retriever reading its asset's descriptor.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        DataSource asset;
        try (AssetFileDescriptor track = host.app.getAssets().openFd("Audio584234/track1.wav")) {
            asset = DataSource.toDataSource("asset@" + track.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio584234 screen = host.start(Audio584234.class).get();

        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        settle();
        assertEquals("Open Road", info(screen, R.id.title_text));
        assertEquals("Artist", info(screen, R.id.artist_text));
        assertEquals("Album", info(screen, R.id.album_text));
        assertEquals("1999", info(screen, R.id.year_text));
        assertEquals("Setting off.", info(screen, R.id.description_text));
        assertNull(info(screen, R.id.shoutcast_text));
        closeInfo(screen);

        contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        settle();
        String newLine = System.getProperty("line.separator");
        assertEquals("Radio" + newLine + newLine + "Band - Song", info(screen, R.id.title_text));
        assertEquals("Stream is online" + newLine + "Listeners: 12 (9 unique)" + newLine + "Peak listeners: 30"
                + newLine + "Max listeners: 100" + newLine + "Bitrate: 128 kbps", info(screen, R.id.shoutcast_text));
        assertNull(info(screen, R.id.artist_text));
        closeInfo(screen);

        // An unreadable status page shows the title alone, and the next time at once, unfetched.
        for (int i = 0; i < 2; i++) {
            contextMenu(screen, 2, R.string.audio_context_menu_track_info);
            settle();
            assertEquals("Busy Radio", info(screen, R.id.title_text));
            assertNull(info(screen, R.id.shoutcast_text));
            assertEquals(busy, screen.lastBadHtml);
            assertEquals(1, busyRequests.get());
            closeInfo(screen);
        }

        contextMenu(screen, 3, R.string.audio_context_menu_track_info);
        host.deliver();
        assertNull(screen.trackInfoTask);
        assertEquals("Lost", info(screen, R.id.title_text));
        assertNull(info(screen, R.id.artist_text));
        assertEquals("Not bundled.", info(screen, R.id.description_text));
        assertEquals(1, liveRequests.get());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundAfterThePermissionsAndRefusesWhatItCannot() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        servicePlaylist(new AudioItem("track1.wav", "Open Road", null, AudioItem.TrackType.FILE),
                new AudioItem("http://127.0.0.1:9/live", "Radio", null, AudioItem.TrackType.STREAM));
        // Changing system settings is not allowed until the user allows it.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_DEFAULT);
        Audio584234 screen = host.start(Audio584234.class).get();

        // First the system settings screen to allow changing sounds, then the storage permission.
        contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        allowStorage(screen);
        host.deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // Storage taken back: the screen explains why it asks before asking again.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextMenu(screen, 0, R.string.audio_context_menu_notification_sound);
        confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        allowStorage(screen);
        // Both allowed now: the alarm sound goes straight to the ringtone service.
        contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        host.deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        contextMenu(screen, 1, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Cannot set as alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void sharesARowAndWhatPlaysAndStopsFromTheToolbar() {
        AudioItem tagged = new AudioItem("http://127.0.0.1:9/song.mp3", "Song", null, AudioItem.TrackType.FILE);
        tagged.artist = "Band";
        tagged.year = "2001";
        servicePlaylist(new AudioItem("track1.wav", "Open Road", null, AudioItem.TrackType.FILE), tagged);
        Audio584234 screen = host.start(Audio584234.class).get();

        contextMenu(screen, 1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals("Listening to Song (Band, 2001) http://127.0.0.1:9/song.mp3", shared.getStringExtra(Intent.EXTRA_TEXT));

        row(screen, 0).performClick();
        host.deliver();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Open Road", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.deliver();
        assertTrue(host.audioService.isStopped());
        assertTrue(shows(screen, R.id.play) && !shows(screen, R.id.pause));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void listPositionPlayerStateAndTrackInfoSurviveARecreation() {
        ActivityController<Audio584234> controller = host.start(Audio584234.class);
        Audio584234 screen = controller.get();
        row(screen, 2).performClick();
        host.deliver();
        contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        settle();
        ((LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager())
                .scrollToPositionWithOffset(1, 0);
        ScreenHost.idle();

        controller.recreate();
        settle();
        screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertTrue(host.audioService.isPlaying());
        assertEquals("Last Mile", text(screen, R.id.track_title));
        assertTrue(shows(screen, R.id.pause) && !shows(screen, R.id.play));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("Last Mile", info(screen, R.id.title_text));
        assertEquals("Almost there.", info(screen, R.id.description_text));
        // The cache, bound with the player, marks the playing track.
        assertEquals(CacheItem.CacheState.PLAYING, host.cacheService.getCacheItem("track3.wav").state);
    }
}
