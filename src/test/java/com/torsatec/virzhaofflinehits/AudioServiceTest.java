/*
 * Robolectric tests that drive AudioService through onStartCommand and assert the exact order of
 * the state names, now-playing texts and error messages it broadcasts. Tracks are played by
 * ShadowMediaPlayer, which gives each known source a length of 1000 ms and no preparation delay.
 * send() clears the log, sends one action with a track index, and idles the main looper so that
 * preparation and broadcasts finish before the events are returned.
 */
package com.torsatec.virzhaofflinehits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    // The state names, now-playing texts and error messages broadcast, in order.
    private final List<String> events = new ArrayList<String>();
    private AudioService service;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                // Each broadcast adds exactly one entry: the state if present, otherwise the
                // now-playing text, otherwise the error message.
                events.add(state != null ? state : text != null ? text : intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        for (String uri : new String[] {"http://localhost/one.mp3", "http://localhost/two.mp3"}) {
            // MediaInfo(1000, 0) gives a duration of 1000 ms and a preparation delay of 0, so
            // preparing completes as soon as the looper idles; without an entry the shadow player
            // does not know a source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    private Playlist twoTracks(String id) {
        // The arrays hold, in order, the URIs, titles, descriptions and track types; with type
        // "file" each URI becomes one playlist item.
        return new Playlist.PlaylistExpander(context, id, null).expand(
                new String[] {"http://localhost/one.mp3", "http://localhost/two.mp3"}, new String[] {"One", "Two"},
                new String[] {"", ""}, new String[] {"file", "file"}).build();
    }

    private List<String> send(String action, int trackIndex) {
        events.clear();
        // Actions that pick no track are sent with track index -1.
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    @Test
    public void playsThePlaylistAndFollowsItsCommands() {
        service.setPlaylist(twoTracks("Audio584234/test"));
        // Each new track is reported as "Preparing", then its title as the now-playing text, then
        // "Playing".
        assertEquals(Arrays.asList("Preparing", "One", "Playing"), send(service.getPlayAction(), 0));
        assertEquals(Arrays.asList("Preparing", "Two", "Playing"), send(service.getNextAction(), -1));
        assertEquals(Arrays.asList("Preparing", "One", "Playing"), send(service.getPreviousAction(), -1));
        assertEquals(Arrays.asList("Paused"), send(service.getPauseAction(), -1));
        // PLAY on the paused track resumes it without preparing it again.
        assertEquals(Arrays.asList("Playing"), send(service.getPlayAction(), 0));
        assertEquals(Arrays.asList("Stopped"), send(service.getStopAction(), -1));
        // After STOP the service reports -1, meaning it has no current position.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        Playlist playlist = twoTracks("Audio584234/test");
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // Advancing the clock by 1000 ms, one track's full length, makes the track complete
        // exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // ONE_TRACK prepares and plays track One again after it completes.
        assertEquals(Arrays.asList("Preparing", "One", "Playing", "Preparing", "One", "Playing"), events);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // ALL_TRACKS wraps around from the last track, Two, to the first, One.
        assertEquals(Arrays.asList("Preparing", "Two", "Playing", "Preparing", "One", "Playing"), events);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // With OFF, completion of the last track ends in "Stopped".
        assertEquals(Arrays.asList("Preparing", "Two", "Playing", "Stopped"), events);
        // setRepeatMode stores the mode in the playlist object the service was given.
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReported() {
        // addException makes setting this data source throw the IOException, so the track cannot
        // be opened.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/bad.mp3"), new IOException("unreadable"));
        service.setPlaylist(new Playlist.PlaylistExpander(context, "Audio584234/test", null).expand(
                new String[] {"http://localhost/bad.mp3"}, new String[] {"Bad"}, new String[] {""}, new String[] {"file"}).build());
        // The error message names the track by its title and is followed by "Stopped".
        assertEquals(Arrays.asList("Unable to play Bad", "Stopped"), send(service.getPlayAction(), 0));
    }

    @Test
    public void aPlayForAPlaylistNotLoadedYetStartsOnceItsManagerLoadsIt() throws IOException {
        // The playlist is written to saved.json so that the manager has a file to load.
        new Playlist.PlaylistFile(twoTracks("Audio530190/saved")).write(context, "saved.json");
        Intent loadIntent = Audio530190_PlaylistManager.loadIntent(context, "saved.json");
        Intent play = new Intent(service.getPlayAction())
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio530190/saved")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(context, 1, loadIntent, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);

        // The service has no playlist with this id, so it sends the load PendingIntent; that sends
        // the manager's load intent as a started service.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(loadIntent.getAction(), started.getAction());
        // onHandleIntent runs the load on the test thread instead of a worker thread.
        Robolectric.buildService(Audio530190_PlaylistManager.class).create().get().onHandleIntent(started);
        // Idling delivers the manager's result to AudioService, which then plays track index 1,
        // "Two".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Audio530190/saved", service.getPlaylist().id);
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
