/*
 * Every command arrives as a start intent and runs on the main thread. onPlay resumes a paused
 * track or prepares another. For a playlist it does not hold, it fires the playlist's load intent
 * and records the id and index, so onPlaylistLoaded can finish the command once the manager
 * reports the load. prepare replaces the MediaPlayer and prepares it asynchronously; onPrepared
 * seeks to playlistPosition and starts, onCompletion advances or stops, and each failure ends in
 * fail, which broadcasts the error and stops. The static instance lets the managers' static hooks
 * reach the running service, and setState copies each state into the playlist.
 */
package com.torsatec.virzhaofflinehits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen gives it, started with the PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * actions and bound for its state. Bundled files are read from the assets through the playlist's
 * folder, remote files and streams by URL. Each change goes out as a local broadcast.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Receivers get these as name() in STATE_CHANGED, so renaming a constant changes the text they
     * see.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.torsatec.virzhaofflinehits.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String BROADCAST_PREFIX = "com.torsatec.virzhaofflinehits.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.torsatec.virzhaofflinehits.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * The running service, for the hooks the playlist managers call from their worker threads.
     */
    private static AudioService instance;

    /**
     * Where the next prepared track starts, in ms. The screens set 0 before each command.
     */
    public int playlistPosition;
    /**
     * Set while a PLAY waits for its playlist to load; a screen's own command clears it, so a load
     * finishing later does not take over playback.
     */
    private boolean autoPlay;
    /**
     * The playlist and track that a waiting PLAY is for; they are read only while autoPlay is set.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True from onPrepared until release; it guards the position, duration and seek calls on the
     * player.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Shared with the screens through getPlaylist and setPlaylist; setting it neither stops nor
     * prepares a track.
     */
    private Playlist playlist;
    private AudioItem currentItem;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set here and cleared in onDestroy, so the static hooks find no service once it is gone.
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                onPlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                // Only a playing track pauses: a PAUSE while Preparing is dropped, and the track
                // still starts once prepared.
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // When next answers false, nothing changes and the current track plays on.
                if (playlist != null && playlist.next(Playlist.TrackAdvance.MANUAL)) {
                    prepare(playlist.getCurrentItem());
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    prepare(playlist.getCurrentItem());
                }
            }
        }
        // Not sticky: a killed service is not recreated just to resume, and playback waits for a
        // new command.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Without TRACK_INDEX, the playlist's current index is played, or 0 when no playlist is
        // held.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Sent for a playlist this service does not hold, as after a download: its manager
            // loads it and onPlaylistLoaded plays the track.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A PLAY for another playlist that carries no load intent is dropped without any
            // broadcast.
            if (loadIntent != null) {
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent never loads, so nothing is left waiting for it.
                    autoPlay = false;
                }
            }
            return;
        }
        // An index outside the playlist, or no playlist at all, makes the command do nothing.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Resuming needs the same uri and title as the paused item; otherwise the track is
        // prepared again from playlistPosition.
        if (state == PlaybackState.Paused && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The index moves before preparing, so next, previous and the bold row follow the new
        // track.
        playlist.setCurrentIndex(index);
        prepare(playlist.getItem(index));
    }

    private void prepare(AudioItem item) {
        // Only one MediaPlayer is held: the old one is freed and prepared is cleared before a new
        // one is made.
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // The uri goes through playlist.assetPath before the asset is opened.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.assetPath(item.uri));
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player keeps its own hold on the descriptor, so closing it after
                // setDataSource is allowed.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            e.printStackTrace();
            fail();
            return;
        }
        // Listeners hear Preparing, the new track and its text before prepareAsync, whose
        // onPrepared or onError comes later.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A saved position applies to one track only. For example, 30000 seeks 30 s in, then
        // resets to 0 so the next track starts at its beginning.
        if (playlistPosition > 0) {
            mediaPlayer.seekTo(playlistPosition);
            playlistPosition = 0;
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A natural end advances as AUTOMATIC; when next answers false, playback stops.
        if (playlist != null && playlist.next(Playlist.TrackAdvance.AUTOMATIC)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and advance.
        return true;
    }

    private void fail() {
        // prepare sets currentItem before any failure can reach here; a null title falls back to
        // the uri.
        String title = (currentItem.title != null) ? currentItem.title : currentItem.uri;
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title)));
        stop();
    }

    private void stop() {
        // The player is freed before the Stopped broadcast, so listeners that read position or
        // duration then get -1.
        release();
        setState(PlaybackState.Stopped);
        // Stays alive while a screen is bound.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * The state also goes into the playlist, so whoever holds the playlist sees it without
     * binding; with no playlist, only the broadcast carries it.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    /**
     * Called by the playlist managers on their worker threads once a playlist is loaded; completes
     * a PLAY that waits for it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Hooks come from worker threads; posting to the main looper keeps every field change on
        // the thread that commands and player callbacks use.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A load for another playlist, or with no PLAY waiting, is ignored and leaves any
                // waiting PLAY in place.
                if (service != null && loaded != null && service.autoPlay && service.pendingPlaylistId.equals(loaded.id)) {
                    // autoPlay is cleared first and the playlist stored, so the new PLAY, which
                    // has no PLAYLIST_ID, plays straight from it. For example, index 3 prepares
                    // track 3 if the playlist has one.
                    service.autoPlay = false;
                    service.playlist = loaded;
                    service.onPlay(new Intent(ACTION_PLAY).putExtra(EXTRA_TRACK_INDEX, service.pendingTrackIndex));
                }
            }
        });
    }

    /**
     * An expanded playlist completes a waiting PLAY as a loaded one does.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /**
     * The action strings stay private; screens build their start intents from these getters.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the modes read as OFF and SEQUENTIAL, and a new repeat mode is
        // dropped.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True while the track comes over the network rather than from the assets.
     */
    public boolean isStreaming() {
        // Stopped counts as not streaming, even if the last item was remote.
        return state != PlaybackState.Stopped && currentItem != null && currentItem.isRemote();
    }

    /**
     * The track playing, paused or last played, which may differ from the playlist's current index
     * a screen has moved.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the uri.
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    /**
     * -1 until a track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // The same -1 rule applies as for the position before preparation.
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // A seek before preparation is ignored with no broadcast; a start point then has to go
        // through playlistPosition.
        if (prepared) {
            player.seekTo(position);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }
}
