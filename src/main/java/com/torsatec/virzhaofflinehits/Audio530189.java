/*
 * Runs an audio playlist screen: it builds or loads a playlist, binds to a playback service and a
 * cache service, and keeps the list, seek bar, title text and transport buttons in step with them.
 * Playback changes reach the screen as local broadcasts handled by AudioServiceReceiver. Playlist
 * loading, saving and expanding run in Audio530189_PlaylistManager and report back through
 * PlaylistManagerReceiver, with the playlist passed through that manager's static slot. Service
 * bindings and receivers are created in onStart and released in onStop, so the service references
 * and receivers are valid only between those calls. Context menu actions go through a
 * write-settings check and a storage permission check before a track becomes a ringtone; other
 * actions share, download, or open a track info dialog filled by a background task.
 */
package com.torsatec.virzhaofflinehits;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio530189 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuCreator {
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    int appLabelId = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    /**
     * pendingRequestCode and pendingTrackIndex hold a ringtone, notification or alarm request
     * while the system settings screen or a permission prompt is open. A value of -1 in either
     * means nothing is pending. Each outcome (grant, denial, cancel, negative button) resets both,
     * so a later result cannot act on an old track.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. The receivers
     * compare it with the no_track string to decide whether a title may be cleared, and it
     * survives recreation through the saved instance state.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * serviceBound becomes true in onServiceConnected. bindingService is set before bindService is
     * called and stays set until onStop. Together they keep onStart from binding twice and let
     * onStop unbind a connection that is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * True when the track list must be expanded by the playlist manager rather than built straight
     * from the resource arrays; decided in onCreate and saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item. startProgressWhenReady records
     * a request to show refresh progress that arrived before the menu item existed.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is consumed once, by refreshPlaylistAdapter or onServiceConnected, whichever first finds
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar progressBar;
    /**
     * selectedColor and unselectedColor start at a fixed value until applyThemeColors replaces
     * them with colours taken from the toolbar theme or the toolbar swatch.
     */
    private int selectedColor = -536870913;
    private int unselectedColor = -536870913;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private MenuItem refreshMenuItem;
    private boolean cacheConnected;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background task callbacks run on the main thread.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * When true, the next point where both a playlist and the playback service exist plays track
     * 0; onCreate clears it.
     */
    private boolean refreshPending;
    private AudioCacheApi connectionHolder;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one sync
     * started here runs per start.
     */
    private CacheSyncTask cacheSyncTask;
    private int displayRotation = -1;

    /**
     * Listens for the two result actions the ringtone service broadcasts; it is registered in
     * onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.torsatec.virzhaofflinehits.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.torsatec.virzhaofflinehits.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns playback broadcasts into UI updates. Registered on the local broadcast manager in
     * onStart for state, position, now-playing text, track and error actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a playlist other than the one on this screen are dropped, so
            // another screen's playback never moves these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.torsatec.virzhaofflinehits.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.STATE");
                intent.getIntExtra("com.torsatec.virzhaofflinehits.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the state extra is missing or names no PlaybackState, so
                // the service must always send one of the enum names.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is loading: show the pause button and reset the position to zero
                    // so the previous track's time does not linger.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // onStop nulls progressBar, so it is looked up again before the position is
                    // reset.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Keeps the no_track message in place but blanks any other title once
                        // playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // While paused, the blink controller flashes the current time; stopBlinking in
                    // the other states makes the time visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list rows show per-track playback state, so every state change redraws them.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.torsatec.virzhaofflinehits.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position extra is in the same units as the seek bar maximum, which
                    // refreshPlaybackUi sets from the service's duration.
                    int position = intent.getIntExtra("com.torsatec.virzhaofflinehits.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.torsatec.virzhaofflinehits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track message. A non-empty text that arrives while
                // the service is stopped blanks the title instead, unless no_track is what is
                // already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
                // Returns at once; the title is the only thing this action updates.
                return;
            }
            else if ("com.torsatec.virzhaofflinehits.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.torsatec.virzhaofflinehits.broadcast.ERROR".equals(action)) {
                // An error message takes the place of the track title; a broadcast without a
                // message leaves the title unchanged.
                String message = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the controls and list, restores saved state, then either starts an asynchronous
     * playlist load or builds the playlist directly. It does not bind to the services; onStart
     * does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio530189_activity_title);
        // The music controls come from a ViewStub. With NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout file.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are found once and cached; the same lazy lookup in updatePlayPauseButtons covers
        // calls made before this point.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        View view = findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }
        // The recycler view is assumed present; later code calls recyclerView.getAdapter() without
        // a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means not yet set. The value is later passed to AppInfo.getAppName for the share text.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }
        boolean restoredTrackInfo = false;
        // Restores the track info dialog fields and the refresh flags. A non-null saved item means
        // a track info fetch was still in progress when the activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The launch intent may name a track to start; it is played once the playlist and the
        // service are both ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the playlist manager is idle, an expandable playlist is loaded from its saved file
        // and a plain one is built right here from the four resource arrays.
        if (!Audio530189_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio530189_track_types, R.array.Audio530189_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When restoring track info, use any saved playlist right away;
                // otherwise accept a saved playlist up to a day old.
                long maxAgeMillis = (showingTrackInfo || restoredTrackInfo) ? 0 : (24 * 60 * 60 * 1000);
                loadPlaylist(maxAgeMillis);
            }
            else {
                // The expander gathers files, titles, descriptions and types from the arrays, then
                // takes the stored shuffle and repeat modes and the owning class name, so the
                // built playlist can be matched to this screen later.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio530189/playlist_970682_783800_530189";
                expander = expander.addTracks(this, R.array.Audio530189_track_files, R.array.Audio530189_track_titles, R.array.Audio530189_track_descriptions, R.array.Audio530189_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio530189_track_types, R.array.Audio530189_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows refresh progress now, or defers it until the options menu exists.
            if (Audio530189_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take colours from the toolbar theme; onToolbarSwatchReady
        // calls it again with a swatch colour later.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the string "audio_event" by lower-casing the activity type and adding the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio530189_activity_title);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info dialog fields and the refresh flags. The scroll offset is read from the
     * live dialog view only while the dialog is showing; otherwise the last stored offset is
     * written again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the list scroll position and the playlist's player state and current index each time
     * the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reads the player type, then binds the playback and cache services once. bindingService stops
     * a second bind while the first is still pending. Each receiver is created only when null,
     * which is true after onStop has unregistered and cleared it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindingService) {
                bindingService = true;
                // Binding with the START action and player type 0; BIND_AUTO_CREATE creates the
                // service if it is not running.
                Intent intent = new Intent("com.torsatec.virzhaofflinehits.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torsatec.virzhaofflinehits.broadcast.STATE_CHANGED");
            filter.addAction("com.torsatec.virzhaofflinehits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torsatec.virzhaofflinehits.broadcast.POSITION_CHANGED");
            filter.addAction("com.torsatec.virzhaofflinehits.broadcast.TRACK_CHANGED");
            filter.addAction("com.torsatec.virzhaofflinehits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torsatec.virzhaofflinehits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torsatec.virzhaofflinehits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torsatec.virzhaofflinehits.Audio530189.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torsatec.virzhaofflinehits.Audio530189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torsatec.virzhaofflinehits.Audio530189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torsatec.virzhaofflinehits.Audio530189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torsatec.virzhaofflinehits.Audio530189.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the service has connected on a fresh start, so it shows the idle state;
        // onServiceConnected refreshes again once the service exists.
        refreshPlaybackUi();
    }

    /**
     * Looks up the seek bar each time, because onStop clears it. When the service is playing this
     * screen's playlist, it copies duration, position, title and button state into the controls
     * and starts the one-second progress loop if playback is running. Otherwise it disables the
     * seek bar and resets every control to the idle state.
     */
    private void refreshPlaybackUi() {
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            progressBar.setEnabled(true);
            if (audioService.isPrepared()) {
                progressBar.setMax(audioService.getDuration());
                // The service's title replaces the shown text only when nothing, or only the
                // no_track message, is shown, so an error message stays visible.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getCurrentPosition();
                String text;
                // A position of -1 from the service means none is available; the bar then shows 0
                // and the time shows 0:00.
                if (seekPosition != -1) {
                    progressBar.setProgress(seekPosition);
                    text = TimeFormatter.format(seekPosition);
                }
                else {
                    progressBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                int duration = audioService.getDuration();
                text = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(text);
                if (audioService.isPlaying()) {
                    // progressUpdater reschedules itself while playback continues, so this starts
                    // the loop that keeps the bar moving.
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                progressBar.setProgress(0);
            }
            // Only drags by the user seek the service, and only when it is playing this playlist;
            // the time label follows the thumb either way.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            // Idle state: the seek bar is disabled and zeroed, the title shows no_track, and the
            // list is redrawn to clear playing marks.
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services and unregisters the three receivers. Nulling the title
     * view and seek bar makes the next start look them up again and stops progressUpdater, which
     * checks progressBar for null.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio530189_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending, or a service that disconnected, is unbound too.
        if (serviceBound || bindingService) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingService = false;
        }
        // The cache service is unbound only after it connected, since cacheConnected is set in
        // onServiceConnected.
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels a running track info fetch so its callback does not show a dialog for a finished
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * On return from the stopped state, an expandable playlist is brought up to date with the
     * manager. An EXPANDED status expands again; a SAVED status reloads the file if it is at most
     * 86400000 ms old, which is 24 × 60 × 60 × 1000, one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio530189_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state and the
     * receivers still see the latest text.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Makes position the playlist's current index, checks that the adapter has an item there, then
     * gives the playlist to the service and starts the play action with that index. A missing item
     * stops it before the service is touched. Clearing trackTitleView makes the next title update
     * look the view up again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torsatec.virzhaofflinehits.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // Bind to the service if not bound yet; otherwise just refresh the UI.
            if (!serviceBound) {
                bindingService = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * True only when the service exists, this screen has a playlist, and the service's playlist is
     * the same playlist as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, falling back to 0 when no row is fully visible, plus the
     * player state name and current track, in this activity's private preferences. commit writes
     * synchronously before onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sequential mode shows the shuffle icon in the unselected colour; shuffle mode keeps the
     * current icon and tints it with the selected colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, updates the
     * indicator, and stores the mode name under PLAYLIST_MODE. Turning shuffle on shuffles the
     * local list. The service list is shuffled separately only when there is no local list or its
     * order differs from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleServiceList = playlist == null || !audioPlaylist.hasSameOrder(playlist);
                if (shuffleServiceList) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Each repeat mode gets its own icon and tint: OFF uses the plain icon in the unselected
     * colour, ONE_TRACK uses the repeat-one icon, and ALL_TRACKS uses the plain icon in the
     * selected colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, shows it on the indicator,
     * and stores its name under REPEAT_MODE so getRepeatMode returns it later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Keeps exactly one of play and pause visible. A playing state counts only when the service is
     * playing this screen's playlist, so another screen's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A light value of -1 takes the selected colour from the toolbar theme's text colour; any
     * other value is used directly. The unselected colour is the theme's secondary text colour
     * derived from the selected one, or the selected colour itself when no toolbar theme attribute
     * resolves. Shuffle and repeat indicators start in the unselected colour; every other control
     * uses the selected one.
     */
    private void applyThemeColors(int light) {
        if (light == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                final Context themedContext = ThemeUtils.createThemedContext(this, theme);
                final int toolbarTextColor = ThemeUtils.getTextColor(themedContext);
                selectedColor = toolbarTextColor;
            }
        }
        else {
            selectedColor = light;
        }
        unselectedColor = selectedColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            final Context themedContext = ThemeUtils.createThemedContext(this, theme);
            unselectedColor = ThemeUtils.getSecondaryTextColor(themedContext, selectedColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
    }

    /**
     * A toolbar colour of -1 leaves the controls background unchanged; the swatch colour is still
     * passed on, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarTextColor, int lightSwatchColor) {
        if (toolbarTextColor != -1) {
            toolbarColor = toolbarTextColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(lightSwatchColor);
    }

    /**
     * One Toast is reused, so quick repeated messages replace the shown text instead of queuing
     * new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the
     * activity-scoped file that holds the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.torsatec.virzhaofflinehits.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored shuffle mode, SEQUENTIAL by default. The fallback to the playlist or
     * service mode runs only if no preferences are returned, and a stored name that matches no
     * enum constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                shuffleMode = (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                repeatMode = (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Creates the adapter the first time, with this activity as click listener and context menu
     * creator, and otherwise just swaps its playlist. It then scrolls back to the saved row and,
     * if both a playlist and the service exist, handles a pending auto-play or refresh.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio530189));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another playlist, so
            // a session already playing or paused on this list is left alone; the request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending) {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Puts a shell playlist carrying the id, modes and owner class into the manager's slot, then
     * asks the manager to fill it from the four resource arrays and save the result to the JSON
     * file. The expanded playlist comes back through the PLAYLIST_EXPANDED broadcast, and the
     * refresh progress is shown until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.torsatec.virzhaofflinehits.Audio530189.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio530189_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio530189/playlist_970682_783800_530189";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio530189_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILES_RES_ID", R.array.Audio530189_track_files);
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio530189_track_titles);
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio530189_track_descriptions);
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio530189_track_types);
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILENAME", "Audio530189_playlist.json");
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Before Android M the write-settings permission is granted at install, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Remembers the request, then offers the system write-settings screen. Only the positive
     * button opens it, with request code 50; any other button or a cancel forgets the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package URI opens the settings page for this app only.
                        intent.setData(Uri.parse("package:com.torsatec.virzhaofflinehits"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * On return from the settings screen, a remembered request goes on to the storage permission
     * step if writing settings is now allowed; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. Without storage
     * permission it shows a rationale dialog or asks directly, and the answer comes back in
     * onRequestPermissionsResult under the same code. With permission already granted it sets the
     * sound at once and clears the pending request.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio530189.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons; the which argument tells them apart.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Maps the request code back to a ringtone type and uses the track index stored before the
     * prompt was shown. The pending fields are cleared afterwards for every code, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reports phone support unless the telephony service exists and says the device has no phone
     * radio; a missing service counts as support.
     */
    private boolean hasPhoneSupport() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        final String eventName = getEventName();
        final String activityName = getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry carries its action as the group id and the track position as the item id;
     * onContextItemSelected decodes both. The ringtone entry needs phone support, and the info
     * entry is added only when the item exists.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem audio = playlist.getItem(pos);
            if (audio != null) {
                menu.setHeaderTitle(audio.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneSupport()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * holds an item, that it is not a live stream, and that a ringtone target has phone support.
     * Only then does it give the item, the playlist folder and the type to the ringtone service,
     * which reports back by broadcast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhoneSupport() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.torsatec.virzhaofflinehits.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.torsatec.virzhaofflinehits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.torsatec.virzhaofflinehits.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            // Ringtones can only be set on devices with phone support.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the display name for a ringtone type; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String getSetTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * The item id is the track position set in onCreateItemContextMenu; -1 marks items not built
     * there and goes to the superclass. Each group is one action, and most paths return true
     * straight away.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 use the group id as the request code. If settings are writable the
            // flow goes straight to the storage check; otherwise the write-settings prompt comes
            // first and onActivityResult continues the chain.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, menuItemIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(1, menuItemIndex);
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, menuItemIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(2, menuItemIndex);
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, menuItemIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(3, menuItemIndex);
                }
                return true;
            // Shares the track's now-playing text, or a "listening to" line with the app name when
            // that text is empty; a missing playlist or item shows an error toast instead.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            String shareText = getNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            // Stores the item and shows the loading dialog; onPrepareDialog then starts the fetch
            // that fills the track info dialog.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }
                return true;
            // Downloads the track and plays it when done. The auto-play intent names the track
            // index, playlist id, manager prefix and title, and carries a pending intent that
            // reloads the playlist file. Fresh request codes from IdGenerator keep these pending
            // intents from matching earlier ones, since PendingIntent identity includes the
            // request code.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int downloadRequestCode = IdGenerator.next();
                        Playlist autoplayPlaylist = playlist;
                        String autoplayTrack = audioItem.title;
                        final Intent autoplayIntent = new Intent("com.torsatec.virzhaofflinehits.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.torsatec.virzhaofflinehits.extra.TRACK_INDEX", menuItemIndex);
                        autoplayIntent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYER_TYPE", 0);
                        if (autoplayPlaylist != null) {
                            autoplayIntent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYLIST_ID", autoplayPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYLIST_MANAGER_PREFIX", Audio530189_PlaylistManager.getActionPrefix());
                        if (autoplayTrack != null && !autoplayTrack.isEmpty()) {
                            autoplayIntent.putExtra("com.torsatec.virzhaofflinehits.extra.TITLE", autoplayTrack);
                        }
                        final Intent loadIntent = Audio530189_PlaylistManager.createLoadIntent(this, "Audio530189_playlist.json");
                        autoplayIntent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, downloadRequestCode, autoplayIntent, 0);
                        if (autoplayPendingIntent != null) {
                            // A bound cache service takes the download call directly; otherwise
                            // the same request is sent as a DOWNLOAD intent to the cache service.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, autoplayPendingIntent);
                            } else {
                                Intent intent = new Intent("com.torsatec.virzhaofflinehits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.torsatec.virzhaofflinehits.extra.AUTOPLAY", true);
                                intent.putExtra("com.torsatec.virzhaofflinehits.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(intent);
                            }
                            // Leaves the switch and reaches the shared return true at the end of
                            // the method.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Queues a plain download with no auto-play, using the bound service when available
            // and a DOWNLOAD intent otherwise. Live streams and items that cannot be downloaded
            // are skipped.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.torsatec.virzhaofflinehits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.torsatec.virzhaofflinehits.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the request does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(menuItemIndex);
                break;
            // Pause and stop (group 17) apply only when the service is playing this playlist and
            // the chosen track is its current one, so a menu on another row cannot pause the track
            // that is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playlistPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playlistPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            // For the current track, seeks the service to 0 and clears the stored progress; for
            // other tracks, only the stored progress is cleared. The list is redrawn only when
            // something was reset.
            case 18: {
                boolean progressReset = false;
                if (audioService != null && playlist != null) {
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playlistPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        progressReset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy through the bound service, or with a DELETE intent when the
            // service is not bound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.torsatec.virzhaofflinehits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);

        }
        final String eventName = getEventName();
        final String activityName = getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are present and adds the URI for
     * remote items. With title "Song", artist "A", no album and year "1999", the result is "Song
     * (A, 1999)". With no title the URI is used. A non-empty result is wrapped in the listening_to
     * string; otherwise an empty string is returned.
     */
    private String getNowPlayingText(AudioItem audio) {
        String info = "";
        if (audio != null && audio.title != null && audio.title.length() > 0) {
            final String title = audio.title;
            String artist = audio.artist;
            String album = audio.album;
            String year = audio.year;
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);
            if (haveArtist || haveAlbum || haveYear) {
                info = title + " (";
                if (haveArtist) {
                    info += artist;
                    info += (haveAlbum) ? (", " + album) : "";
                    info += (haveYear) ? (", " + year) : "";
                } else if (haveAlbum) {
                    info += album;
                    info += (haveYear) ? (", " + year) : "";
                } else if (haveYear) {
                    info += year;
                }
                info += ")";
            } else {
                info = title;
            }
            if (audio.isRemote()) {
                info += (info.length() > 0) ? " " : "";
                info += audio.uri;
            }
        } else if (audio != null && audio.uri != null && audio.uri.length() > 0) {
            info = audio.uri;
        }
        return info.length() > 0 ? getString(R.string.listening_to, info) : "";
    }

    /**
     * Removes the share item when sharing is off and the refresh item when no refresh is needed. A
     * refresh progress request that arrived before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * With the refresh item present its action view is expanded at once; without it the request is
     * recorded in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Collapses the refresh action view and drops any deferred request, so a later menu creation
     * does not show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Needs both the blink controller and the time view; the time is forced visible because the
     * blink may have stopped while it was hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * handled is set for the items acted on here; the superclass is asked only about the rest.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding so that rebuilding the list does not
            // lose it.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                final String eventName = getEventName();
                final String activityName = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text when a track is prepared, adding the URI for
            // remote items. Otherwise it uses the current playlist item, and as a last resort a
            // "listening to" line with the app name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        shareText += (shareText.length() > 0) ? " " : "";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = getNowPlayingText(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = subMenu.findItem(itemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem submenuItem = subMenu.findItem(itemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ids for the managed dialogs used with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_LOADING = 3;
    /**
     * Text shown in the track info dialog. It is saved and restored with the instance state so a
     * recreated activity shows the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; a non-null value means the loading dialog is up or
     * about to be prepared.
     */
    AudioItem pendingTrackInfoItem;
    AsyncLoader trackInfoTask;
    /**
     * volatile because the stream task's error callback may set it off the main thread; it holds
     * the URI whose status page could not be read so the fetch is skipped next time.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * Called with fetched stream metadata. The dialog work is posted to the main thread through
     * the handler. Empty metadata shows only the title and description; otherwise the server title
     * is appended and the status text is built from status, listener counts and bitrate.
     */
    void showTrackInfo(final AudioItem audio, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    String metaText = "";
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getServerTitle().length() > 0) ? (audio.title + newLine + newLine + metadata.getServerTitle()) : audio.title;
                        metaText += getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        metaText += newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        metaText += newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        metaText += newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        metaText += newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audio.title;
                    }
                    trackInfoShoutcast = metaText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audio.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audio.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or the URI last recorded as unreadable, so the stream status fetch is
     * skipped for it.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: the info dialog inflates a view kept in trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads for the scroll offset. The loading
     * dialog is an indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case DIALOG_TRACK_INFO_LOADING:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog discards the managed instance, so the next showDialog
                        // builds a new one and the restore logic does not bring back a dialog for
                        // a cancelled fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the stored fields into the view; for
     * the loading dialog it is where the fetch begins.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set the info text strings for the new dialog instance.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(titleText);
                }
                // Each section hides its heading, divider and text together when its value is
                // empty, so no empty heading shows.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Posted so the saved scroll offset is applied after the new text has been
                        // laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_TRACK_INFO_LOADING) {
            // Chooses the fetch by item type. Live streams fetch the stream status page unless
            // their URI is recorded as unreadable, assets read tags from the bundled file, and
            // other items read tags from their URI. Each path ends by showing the info dialog.
            final AudioItem audio = pendingTrackInfoItem;
            if (audio != null) {
                if (audio.type.isLiveStream()) {
                    if (isNewHtml(audio.uri)) {
                        pendingTrackInfoItem = audio;
                        ShoutcastInfoTask remoteTask = new ShoutcastInfoTask(new ShoutcastInfoTask.ResultCallback() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                showTrackInfo(audio, metadata);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // An unreadable status page is not fetched again for this URI.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = uri;
                                }
                            }
                        });
                        trackInfoTask = remoteTask;
                        remoteTask.execute(audio.uri);
                        return;
                    }
                    // For a URI already marked unreadable, the dialog shows at once with only the
                    // title and description.
                    showTrackInfo(audio, TrackMetadata.empty());
                    return;
                }
                pendingTrackInfoItem = audio;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        // Runs on the main thread. The file's tags fill artist, album and year;
                        // without them only the title and the description show.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_LOADING);
                        trackInfoTitle = audio.title;
                        trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
                        trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
                        trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = audio.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Asset paths are relative to the playlist folder when it is set. With folder
                // "music" and URI "a.mp3" the opened asset is "music/a.mp3".
                if (audio.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String assetPath = audio.uri;
                        String audioFolder = playlist.folder;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            assetPath = audioFolder + "/" + assetPath;
                        }
                        assetTask.execute(getAssets().openFd(assetPath));
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audio, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(audio.uri);
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    });
                }
            }
        }
    }

    /**
     * Transport and mode buttons. Play hands the playlist to the service and starts at the
     * playlist's current index, or 0 without a playlist. Pause and stop go straight to the
     * service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch(view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.torsatec.virzhaofflinehits.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    final String eventName = getEventName();
                    final String activityName = getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Previous and next go to the service only when it is playing this playlist; otherwise
            // they just move the local cursor and redraw the list, without starting playback.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }
                if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = getShuffleMode();
                String toastMessage = null;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, toastMessage);
                break;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                toastMessage = null;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastMessage = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastMessage = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastMessage = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(repeatMode, toastMessage);
                break;
        }
    }

    /**
     * Brings cache records in line with files on disk and with playback, on a background thread
     * after the cache service connects. It returns Boolean true when any record changed, and
     * onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio530189 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changedElement = false;
            // Needs both the playlist and the cache service. Network state is read once, so every
            // item in the run sees the same values.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean haveWifi = NetworkState.isWifiConnected();
                boolean haveInternet = NetworkState.isOnline();
                // Without the playback service, only file presence is checked for each tracked
                // item.
                if (activity.audioService == null) {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audio = activity.playlist.getItem(i);
                        if (audio == null) {
                            continue;
                        }
                        String uri = audio.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem item = activity.cacheService.getCacheItem(uri);
                            if (item.downloaded) {
                                boolean fileExists = false;
                                // fileExists stays false unless Wi-Fi is connected, a file name is
                                // recorded, and the cached path exists.
                                if (haveWifi) {
                                    if (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        String cachedPath = activity.cacheService.getCachedPath(item.fileName);
                                        if (new File(cachedPath).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                }
                                if (fileExists) {
                                    continue;
                                }
                                // A downloaded flag with no file behind it is cleared.
                                activity.cacheService.setDownloadedFlag(uri, false);
                            } else {
                                // An item not flagged as downloaded but in the DOWNLOADED state
                                // gets the flag back if its file exists, and is reset to NONE if
                                // not. Items in other states are skipped.
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileExists = false;
                                if (haveWifi) {
                                    if (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        String cachedPath = activity.cacheService.getCachedPath(item.fileName);
                                        if (new File(cachedPath).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                }
                                if (fileExists) {
                                    activity.cacheService.setDownloadedFlag(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Any tracked item that reaches this point counts as changed.
                            changedElement = true;
                        }
                    }
                } else {
                    // With the playback service, the current item is known only when the service
                    // is playing this playlist; otherwise AudioItem.empty() stands in for it, so
                    // no row counts as current.
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudio = (playingCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean currentItem = audioItem.isSameAs(currentAudio);
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem item = activity.cacheService.getCacheItem(uri);
                            if (item.downloaded) {
                                boolean fileExists = false;
                                if (haveWifi) {
                                    if (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        String cachedPath = activity.cacheService.getCachedPath(item.fileName);
                                        if (new File(cachedPath).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                }
                                if (!fileExists) {
                                    activity.cacheService.setDownloadedFlag(uri, false);
                                    changedElement = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (haveWifi) {
                                    if (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        String cachedPath = activity.cacheService.getCachedPath(item.fileName);
                                        if (new File(cachedPath).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                }
                                if (fileExists) {
                                    activity.cacheService.setDownloadedFlag(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changedElement = true;
                            }
                            CacheItem.CacheState currentState = item.state;
                            // Queued items are queued again when online, except live streams and
                            // items that cannot be downloaded.
                            if (haveInternet && currentState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(audioItem.uri);
                                }
                            } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                if (!playingCurrent || !currentItem) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changedElement = true;
                                }
                            }
                        }
                        // The current row takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and no change in any other state.
                        if (playingCurrent && currentItem) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setStatus(uri, newState);
                            changedElement = true;
                        }
                    }
                }
            }
            return changedElement;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Carries the service's current track over to a newly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist current) {
        // If the service holds a different playlist object that is still the same playlist, the
        // track it is playing is found in the new list. The service list's own index is used when
        // its item matches the service's current item; otherwise the lookup is by item and then by
        // URI. A service playlist that is a different playlist makes it return without handing
        // anything over. When the service has no playlist, the new one is simply given to it.
        if (audioService != null && current != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                boolean copy = !servicePlaylist.isEqualTo(playlist);
                if (copy) {
                    if (!servicePlaylist.isSameAs(current)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            currentTrack = current.indexOfItem(serviceTrack);
                            if (currentTrack == -1) {
                                currentTrack = current.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (current.isValidIndex(currentTrack)) {
                        current.setCurrentIndex(currentTrack);
                    }
                }
                current.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(current);
            audioService.playlistPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts; registered in onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.torsatec.virzhaofflinehits.Audio530189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedPlaylist = null;
                boolean currentlyPlaying = false;
                // Worked out before the playlist is replaced, because afterwards the comparison
                // would be against the new list.
                currentlyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode newRepeat = getRepeatMode();
                Playlist.ShuffleMode newShuffle = getShuffleMode();
                loadedPlaylist = Audio530189_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the stored repeat and shuffle modes, is matched to the
                    // service, shown, and saved back through the manager.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.torsatec.virzhaofflinehits.Audio530189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist available, it is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.torsatec.virzhaofflinehits.Audio530189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist loadedPlaylist = null;
                boolean currentlyPlaying = false;
                currentlyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode newRepeat = getRepeatMode();
                Playlist.ShuffleMode newShuffle = getShuffleMode();
                loadedPlaylist = Audio530189_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistPosition = 0;
                    }
                }
                // Refresh progress ends when expansion reports, even if no playlist came back.
                hideRefreshProgress();
            }
            else if ("com.torsatec.virzhaofflinehits.Audio530189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.torsatec.virzhaofflinehits.Audio530189.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error ends the refresh progress; the other statuses change
                // nothing on screen.
                String status = intent.getStringExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Starts the manager's LOAD action for the playlist file with the given age limit. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent startIntent = new Intent("com.torsatec.virzhaofflinehits.Audio530189.PlaylistManager.action.LOAD", null, this, Audio530189_PlaylistManager.class);
        startIntent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILENAME", "Audio530189_playlist.json");
        startIntent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(startIntent);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE action starts, because
     * the manager writes whatever that slot holds.
     */
    private void savePlaylist() {
        final Intent startIntent = new Intent("com.torsatec.virzhaofflinehits.Audio530189.PlaylistManager.action.SAVE", null, this, Audio530189_PlaylistManager.class);
        startIntent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILENAME", "Audio530189_playlist.json");
        Audio530189_PlaylistManager.setLoadedPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * Keeps the bound playback service and brings it and the screen in line once connected.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Refresh UI.
            refreshPlaybackUi();

            // Resume blinking if playback of this playlist is paused.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // A non-empty service playlist that is the same playlist replaces the local object, so
            // both sides share one instance; with none or an empty one, the local list is handed
            // to the service. Any pending auto-play or refresh play then runs.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playlistPosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are refreshed after the service exists, since the mode lookups can fall
            // back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects it switches to this screen's cache file and starts a sync
     * task bound to this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheConnected = true;
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.loadCache("Audio530189_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio530189.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            connectionHolder = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible; INVISIBLE keeps its layout
     * space, so the controls do not shift.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the bar to the service's position and reschedules itself every 1000 ms while playback
     * runs. The loop ends when playback stops or when onStop clears progressBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && progressBar != null) {
                int newPosition = audioService.getCurrentPosition();
                String newTime;
                if (newPosition != -1) {
                    progressBar.setProgress(newPosition);
                    newTime = TimeFormatter.format(newPosition);
                }
                else {
                    progressBar.setProgress(newPosition);
                    newTime = "0:00";
                }
                setCurrentTimeText(newTime);
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

}
