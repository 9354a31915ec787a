/*
 * Shows one playlist of tracks in a RecyclerView, with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks downloads. onStart binds both services and registers three local
 * broadcast receivers, and onStop undoes all of it, so the service fields and receivers are live
 * only between those two calls. The list is either built at once from resource arrays or, when it
 * can expand, loaded, expanded and saved by the Audio530190_PlaylistManager service. That service
 * reports back by broadcast, and each result replaces the playlist field and is reconciled with
 * the service's own list. Per-track context menu actions cover a track info dialog, sharing,
 * setting a track as ringtone, notification or alarm sound behind a two-step permission flow, and
 * download control, while shuffle and repeat modes are kept by enum name in SharedPreferences and
 * pushed to both playlists.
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

/**
 * The activity is its own click listener for the control buttons and is passed as both item click
 * listener and context menu creator when refreshPlaylistView first builds the AudioListAdapter, so
 * list taps and long presses come back to onItemClick and onCreateItemContextMenu.
 */
public class Audio530190 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    /**
     * Request codes 1 to 3 serve two roles: they are the permission request codes given to
     * requestPermissions and kept in pendingRequestCode, and setAsWithPermission switches on them
     * to choose the RingtoneManager type. They also equal the context menu group ids for ringtone,
     * notification and alarm.
     */
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult reacts only to this code.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They are a separate id space
     * from the permission request codes, even though DIALOG_TRACK_INFO shares the value 2 with the
     * notification request.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, a day; onCreate and onRestart pass it to
     * loadPlaylistWithMaxAge, except that onCreate passes 0 when a track info dialog was showing
     * or being loaded.
     */
    private static final long CACHED_PLAYLIST_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
    /**
     * Group id of the Track info context menu entry; onContextItemSelected reads the group to
     * choose the action and the item id as the playlist index.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static boolean sharedFlag = true;
    /**
     * Shared by all instances and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created when the activity object is constructed, so it posts to that thread's looper;
     * showTrackInfo and the info-read error paths post through it so dialog calls happen there.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means the label resource has not been looked up yet; onCreate fills it once and the share
     * actions use it for the fallback text.
     */
    int appNameId = -1;
    /**
     * True while the track info dialog is up; saved in instance state and cleared by the dialog's
     * OK button or cancel. onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are what the info dialog shows; they are filled by fillTrackInfo and
     * survive recreation through onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured on save and reapplied after the
     * description is set.
     */
    int scrollY;
    /**
     * The running track info read, cancelled when the progress dialog is cancelled or the activity
     * is destroyed; pendingTrackItem is the item it reads, saved in instance state so a recreated
     * activity knows a read was underway.
     */
    AsyncLoader pendingTask;
    AudioItem pendingTrackItem;
    /**
     * A live-stream uri for which isNewBadHtml returns false, so onPrepareDialog shows empty
     * metadata for it instead of starting a ShoutcastInfoTask; it is round-tripped through
     * instance state.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while registered: onStart registers only when the
     * field is null and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private int toolbarColor;
    /**
     * Result of Playlist.isExpandable on the track resources; when true the list goes through the
     * playlist manager service and is saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, whether or not a title view existed; compared with the
     * no_track string to decide whether service text may overwrite it, and saved in instance
     * state.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private View trackInfoView;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and stays null when no refresh action
     * is needed; the refresh animation methods act on it only when set.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means a refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu starts it once the item is found, and startRefreshAnimation clears it
     * when it can expand the item directly.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh item; set when the list is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Hold a set-as-sound request across the permission dialogs and the settings screen; -1 in
     * both means nothing pending, and every completion or refusal path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and cleared only in onStop, so onStart does
     * not bind twice while a connection is pending; serviceBound follows the connection callbacks.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Receives the AudioService once the bind completes and aligns the service's playlist with
     * this activity's before any queued autoplay runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service object; audioService may still be null
            // after this, which every later check allows for.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed first so the seek bar, times and buttons reflect the service
            // before the playlist is swapped below.
            updatePlayerControls();

            // A paused playback of this same list makes the current time blink, as the Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Only when both sides exist: a non-empty service list that isSameAs this one replaces
            // the local instance, so the activity shows the service's current track and state; an
            // empty or missing service list gets the local one instead. A different non-empty list
            // in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playlistPosition = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.playlistPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An AutoPlayTrack index from the launching intent is played once and reset to -1
                // so later reconnects do not start it again; autoPlayPending plays track 0 instead
                // when no index was given.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the saved modes, which may differ from whatever the
            // service was using.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only serviceBound is cleared; serviceBinding stays true, so onStop still unbinds and
            // onStart does not bind again meanwhile.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Receives the cache service; once it is up, the cache file is loaded and a CacheSyncTask
     * brings cache states in line with the list and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            // Both file names are set before the task starts, so the task works on this activity's
            // cache entries.
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.loadCache("Audio530190_cache.dat");

            // With the cache known, its entries are brought in line with the list and the player.
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields directly, so the activity is handed over before
            // execute; onStop cancels it through cacheTask.
            cacheTask.activity = Audio530190.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheService2 = null;
        }
    };
    private AudioCacheApi cacheService2;
    private int defaultColor = -536870913;
    private int accentColor = -536870913;
    private int displayRotation = -1;
    private int autoPlayTrack = -1;
    /**
     * One Toast reused by showToast, so rapid mode changes replace the visible text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    // True while the current time is hidden by the blinking effect.
    private boolean timeHidden = false;
    /**
     * Each run flips the current-time view between visible and invisible and records which it is
     * in timeHidden; startBlink runs it on pause and stopBlink forces the view back to visible.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (timeHidden) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Moves the seek bar and current time once, then reposts itself after 1000 ms while the
     * service is playing, so the loop ends on its own when playback stops or when onStop nulls
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();

                    // getCurrentPosition returns -1 when there is no position; the bar is still
                    // set to that value but the label shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The saved name always wins and defaults to OFF when nothing was saved, so the playlist and
     * service fallbacks are reached only when getPrefs returns null. A stored name that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            String repeatModeName =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same scheme as getRepeatMode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            String shuffleModeName =
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    // Public Methods

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the view id; each playback action is sent to the service as an intent with
        // the service's own action string, and nothing happens while the service is unbound,
        // except that previous and next fall back to moving the local selection.
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is first given this playlist, so Play always plays this
                    // activity's list from its current index (0 without a list), even if another
                    // list was playing.
                    audioService.setPlaylist(playlist);
                    audioService.playlistPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    int trackNumber = 0;
                    if (playlist != null) {
                        trackNumber = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.torsatec.virzhaofflinehits.extra.TRACK_INDEX", trackNumber);
                    intent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventTag();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the local selection moves and the list is redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String text = getString(R.string.error_no_playlist);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String text = getString(R.string.error_no_playlist);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and persists the result; the toast text
                // names the new state.
                String toastText;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }

                setPlaylistMode(shuffleMode, toastText);
            } else if (id == R.id.indicator_repeat) {
                String toastText;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; any other value returns
                // without change.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }

                setRepeatMode(repeatMode, toastText);
            }
        }
    }

    /**
     * This hook is called whenever an item in a context menu is
     * selected.
     *
     * @param item The context menu item that was selected.
     * @return boolean Return false to allow normal context menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the playlist index, as added in onCreateItemContextMenu, and
        // the group id chooses the action; id -1 goes to the base class.
        boolean handled = true;

        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem trackItem;
        int groupId = item.getGroupId();
        switch (groupId) {
            // The item is parked in pendingTrackItem before showDialog because onPrepareDialog
            // reads it to start the matching info read.
            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                // Get track info
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();

                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Groups 1 to 3 go through the write-settings check first; without it the settings
            // screen is offered and the request resumes in onActivityResult.
            case 1: {
                if (!ringtoneEnabled) {
                    break;
                }
                boolean hasPermission = canWriteSettings();
                if (hasPermission) {
                    setAsWithPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                }
                break;
            }
            case 2: {
                if (!notificationEnabled) {
                    break;
                }
                boolean hasPermission = canWriteSettings();
                if (hasPermission) {
                    setAsWithPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                }
                break;
            }
            case 3: {
                if (!alarmEnabled) {
                    break;
                }
                boolean hasPermission = canWriteSettings();
                if (hasPermission) {
                    setAsWithPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, index);
                }
                break;
            }
            // Share text comes from describeItem; an item that yields an empty string falls back
            // to listening_to with the app name.
            case 4: {
                if (!shareEnabled) {
                    break;
                }
                Intent shareIntent = null;
                String shareText = null;
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        shareText = describeItem(trackItem);
                        if (shareText.length() == 0) {
                            shareText = AppInfo.getAppName(this, appNameId);
                            shareText = getString(R.string.listening_to, shareText);
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        String errorMessage = getString(R.string.error_could_not_get_selected_item);
                        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    String errorMessage = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                    toast.show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }
            // Download and then play: a PLAY intent for this index is wrapped in a PendingIntent
            // that the cache service fires when the download completes. Live streams and
            // non-downloadable items are skipped.
            case 11: {
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable()
                            && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code, so intents
                        // that differ only in extras are not merged into one PendingIntent by the
                        // system.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;

                        Intent playIntent = new Intent("com.torsatec.virzhaofflinehits.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.torsatec.virzhaofflinehits.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYER_TYPE", 0);
                        // The playlist id, manager prefix and a PendingIntent that reloads the
                        // saved playlist file travel with the play intent, so the service can find
                        // this list when the download finishes.
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio530190_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.torsatec.virzhaofflinehits.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio530190_PlaylistManager.loadIntent(this,
                                "Audio530190_playlist.json");
                        playIntent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent that starts the service.
                            if (cacheService != null) {
                                cacheService.downloadFile(trackItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.torsatec.virzhaofflinehits.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.torsatec.virzhaofflinehits.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.torsatec.virzhaofflinehits.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }

                            getEventTag();
                            getActivityTitleForAnalytics();
                        } else {
                            String text = getString(R.string.error_unable_to_start_audio_service);
                            Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            }
            // Queues the download without autoplay, under the same downloadable and non-live
            // checks.
            case 12: {
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable()
                            && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(trackItem.uri);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.torsatec.virzhaofflinehits.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.torsatec.virzhaofflinehits.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancel works only through a bound cache service; there is no intent fallback.
            case 13: {
                if (playlist != null && cacheService != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            // Both groups play the chosen track, like a tap on the row.
            case 14:
            case 15: {
                playTrack(index);

                getEventTag();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service plays this list and the chosen index is its
            // current track; on any other row they do nothing.
            case 16: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playlistPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playlistPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Rewinds the chosen track: on the playing track the service seeks to 0 and the cached
            // progress is zeroed; on another track only the cached progress is zeroed, which needs
            // the cache service.
            case 18: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean positionReset = false;
                        boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playlistPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            positionReset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            positionReset = true;
                        }

                        // The list is redrawn only when a position was actually reset.
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.torsatec.virzhaofflinehits.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Unknown groups fall through to the base class; every known group reports handled
            // even when its checks skip the action.
            default: {
                handled = false;
                break;
            }
        }

        boolean result;
        if (handled) {
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Called when the activity is starting. This is where most initialization
     * should go
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, restores dialog and refresh state, then either builds the playlist
        // at once or asks the manager service for it; the list itself is never restored from the
        // bundle.
        final Bundle state = savedInstanceState;

        super.onCreate(state);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio530190_activity_title);

        final boolean hasState = state != null;
        boolean playLastList = false;

        // The stub is replaced by the music controls layout; NO_ID keeps the inflated root's own
        // id, and the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached, and each control that exists routes
        // its clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appNameId == -1) {
            appNameId = AppInfo.getLabelId(this);
        }

        // Restores the track info dialog state; a pending info item sets playLastList, which later
        // makes the playlist load pass a max age of 0.
        if (state != null) {
            boolean showing = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showing;
            this.lastBadHtml = state.getString("LastBad7Html");

            this.pendingTrackItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                playLastList = true;
            }

            this.trackInfoTitle = state.getString("TrackInfoTitle");
            this.trackInfoAlbum = state.getString("TrackInfoAlbum");
            this.trackInfoArtist = state.getString("TrackInfoArtist");
            this.trackInfoYear = state.getString("TrackInfoYear");
            this.trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            this.trackInfoDescription = state.getString("TrackInfoDescription");
            this.scrollY = state.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again at once; the title view lookup happens inside
            // setTrackTitle.
            this.statusText = state.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }

            // progressRunning carries a refresh animation that must restart once the menu exists.
            this.progressRunning = state.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = state.getBoolean("NeedRefreshAction");
            this.playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack defaults to -1, meaning no track to play automatically.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, an expandable list is requested with LOAD and
        // arrives by broadcast, while a plain list is built from the four resource arrays and
        // shown right away.
        if (!Audio530190_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio530190_track_types,
                    R.array.Audio530190_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A day-long max age, cut to 0 when a track info dialog was showing or being read.
                long maxAge = CACHED_PLAYLIST_MAX_AGE_MILLISECS;
                if (showingTrackInfo || playLastList) {
                    maxAge = 0;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // The expander's id, modes and owner class identify this list; isSameAs
                // comparisons against the service's list depend on them.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio530190/playlist_970682_783800_530190";
                expander = expander.addTracks(this,
                        R.array.Audio530190_track_files,
                        R.array.Audio530190_track_titles,
                        R.array.Audio530190_track_descriptions,
                        R.array.Audio530190_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // A load already in progress, for example after recreation, is left to finish and
            // deliver its broadcast; only a fresh start recomputes the flags, and a running
            // expansion restarts the refresh animation.
            if (!hasState) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio530190_track_types,
                        R.array.Audio530190_track_files);
                this.needRefreshAction = playlistExpandable;
            }

            if (Audio530190_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // The display rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors for the theme's colors; onToolbarSwatchReady calls it again
        // when a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Creates the track info dialog and the progress dialog shown while
     * track info is being read.
     *
     * @param id The id of the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are created once per id and cached by the activity; onPrepareDialog refills them
        // before each showing.
        Dialog dialog;
        switch (id) {
            // An indeterminate progress dialog shown while track info is read; cancelling it
            // cancels the read and removes the dialog so the next request creates a fresh one.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = dlg;
                break;
            }
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so a later onPrepareDialog or state
                // save treats the dialog as closed.
                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Menu simpleMenu = menu;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, simpleMenu);

        // When sharing is enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = simpleMenu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            simpleMenu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is possible; a deferred animation request
        // is honoured now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = simpleMenu.findItem(R.id.refresh);

            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            simpleMenu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, simpleMenu, false);

        return result;
    }

    /**
     * Loads the content ad once the delayed ad load is triggered.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // A running info read is cancelled, and the service reference dropped, before the base
        // class tears down.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        Playlist.ShuffleMode newShuffleMode;
        Playlist.RepeatMode newRepeatMode;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                {
                    String text = getString(R.string.no_current_track);
                    Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                    toast.show();
                }
                consumed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                consumed = true;
                break;
            }
            // Share prefers the service's now-playing text when a track is prepared; a remote
            // current item adds its uri after a space. Without a prepared track the local current
            // item goes through describeItem.
            case R.id.share: {
                Intent shareIntent = null;
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        // The no_track placeholder is not shared as a title.
                        if (!text.equals(noTrack)) {
                            shareText = getString(R.string.listening_to, text);
                        }
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += trackItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem trackItem = playlist.getCurrentItem();

                        shareText = describeItem(trackItem);
                    }
                }
                // With nothing found, the text becomes listening_to with the app name.
                if (shareText.length() == 0) {
                    shareText = AppInfo.getAppName(this, appNameId);
                    shareText = getString(R.string.listening_to, shareText);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                consumed = true;
                break;
            }
            // The list position is saved first, then the manager rebuilds the list; the refresh
            // animation runs until the EXPANDED or ERROR_EXPANDING broadcast.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getEventTag();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
            }
            // Both shuffle options apply the mode but leave consumed false, so the base class also
            // receives the selection.
            case R.id.shuffle_mode_off: {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String toastText = null;
                setPlaylistMode(newShuffleMode, toastText);
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String toastText = null;
                setPlaylistMode(newShuffleMode, toastText);
                consumed = false;
                break;
            }
            // Repeat options apply only when a playlist exists; otherwise the selection goes to
            // the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    String toastText = null;
                    setRepeatMode(newRepeatMode, toastText);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String toastText = null;
                    setRepeatMode(newRepeatMode, toastText);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String toastText = null;
                    setRepeatMode(newRepeatMode, toastText);
                    consumed = true;
                }
                break;
            }
        }

        boolean result;
        if (consumed) {
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the list position and playback state when the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the list position and playlist state current for
        // refreshPlaylistView.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Reset a dialog before it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The dialog is filled only while it is meant to show and its view exists.
            if (!this.showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String textValue = null;
                // An empty or missing title shows track_has_no_title.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textValue = trackInfoTitle;
                } else {
                    textValue = getString(R.string.track_has_no_title);
                }
                titleText.setText(textValue);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional field shows its heading, divider line and text only when the string is
            // non-empty, and all three are hidden otherwise.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the dialog has been laid out; scrollY
                    // comes from restored state or 0.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, scrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            return;
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the read that will fill the info dialog; each reader reports through a
            // callback that ends in showTrackInfo.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams are queried with ShoutcastInfoTask, except for the uri held in
                // lastBadHtml, which gets empty metadata without a request.
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;

                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio530190_TrackInfoLoadCallback(this, trackItem));
                        this.pendingTask = task;
                        task.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = trackItem;
                    TrackInfoCallback infoCallback = new Audio530190_TrackInfoReadyCallback(this, trackItem);

                    // Assets are read through a file descriptor from the asset manager; other
                    // items are read by uri with RemoteTrackInfoTask.
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask task =
                                new AssetTrackInfoTask(infoCallback);
                        pendingTask = task;

                        try {
                            // Asset paths are relative to the playlist's folder.
                            String pathName = trackItem.uri;
                            String rootFolder = this.playlist.folder;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the uri as it is.
                            if (rootFolder != null && !"".equals(rootFolder)) {
                                pathName = rootFolder + "/" + pathName;
                            }
                            task.execute(getAssets().openFd(pathName));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending read is cleared and the
                            // fallback runnable is posted.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio530190_TrackInfoFallback(this, trackItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task =
                                new RemoteTrackInfoTask(infoCallback);
                        pendingTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            } else {
                // Without a pending item there is nothing to read, so the error runnable is
                // posted.
                if (handler != null) {
                    handler.post(new Audio530190_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.  This is
     * called right before the menu is shown, every time it is shown.
     *
     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     * @return Return true for the menu to be displayed; if you return false
     * it will not be shown.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the saved shuffle mode each time the menu opens.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleMenuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleMenuId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        // OFF is the default case
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatMenuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode  The request code passed when requesting the permission.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code chooses the sound type and pendingTrackIndex the track; a denied or
        // empty result sets nothing.
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear the pending settings.
        pendingRequestCode = -1;
        // Cleared on every result, granted or not, so a later request starts fresh.
        pendingTrackIndex = -1;
    }

    /**
     * Called after onStop() when the activity is being re-started.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list is refreshed when the activity comes back.
        if (!playlistExpandable) {
            // Nothing to restore or reload.
        } else {
            AdLoader.reset();

            // An EXPANDED status rebuilds the list and SAVED reloads the saved file with a day's
            // max age; any other status leaves the current list.
            PlaylistStatus status = Audio530190_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = CACHED_PLAYLIST_MAX_AGE_MILLISECS;
                loadPlaylistWithMaxAge(maxAge);
            }
        }
    }

    /**
     * This method is called after {@link #onStart} when the activity is
     * being re-initialized from a previously saved state.
     *
     * @param savedInstanceState the data most recently supplied in {@link #onSaveInstanceState}.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Remembers that the instance is being retained across a configuration change.
     *
     * @return The object returned by the base implementation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        retainingInstance = true;

        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    /**
     * Save all appropriate state.
     *
     * @param savedInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A pending info item is saved so the recreated activity can reload the list and resume
        // the read.
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll position is written only while the dialog shows; otherwise restore falls back
        // to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        // The refresh flags let onCreate and onCreateOptionsMenu restore the refresh action and
        // its animation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Called when the Activity is made visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binding sends a START intent with player type 0; BIND_AUTO_CREATE creates the service if
        // it is not running, and serviceBinding blocks a second bind until onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final String action = "com.torsatec.virzhaofflinehits.audio.action.START";
            Intent intent = new Intent(action, null,
                    this, AudioService.class);
            intent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with a plain intent whenever it is not already bound.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.torsatec.virzhaofflinehits.broadcast.STATE_CHANGED");
            filter.addAction("com.torsatec.virzhaofflinehits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torsatec.virzhaofflinehits.broadcast.POSITION_CHANGED");
            filter.addAction("com.torsatec.virzhaofflinehits.broadcast.TRACK_CHANGED");
            filter.addAction("com.torsatec.virzhaofflinehits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }

        // Results of setting a ringtone, notification or alarm sound.
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.torsatec.virzhaofflinehits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torsatec.virzhaofflinehits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver,
                        filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.torsatec.virzhaofflinehits.Audio530190.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torsatec.virzhaofflinehits.Audio530190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torsatec.virzhaofflinehits.Audio530190.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torsatec.virzhaofflinehits.Audio530190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torsatec.virzhaofflinehits.Audio530190.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver,
                        filter);
            }
        }

        // The service may not be connected yet; the controls then show no track until
        // onServiceConnected refreshes them.
        updatePlayerControls();
    }

    /**
     * Called when the activity is no longer visible
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless a save is already in progress.
        if (playlistExpandable && !Audio530190_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, since it works on that
        // service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending, or a service that disconnected, is unbound too. serviceBinding is
        // cleared as well, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered so no broadcast reaches the activity while it is stopped.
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

        // Nulling seekBar ends the progressUpdater loop, and nulling trackTitleView makes the next
        // title update look the view up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh view and clears any deferred animation request.
        stopRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string doubles as the analytics name.
        String activityName = getString(R.string.Audio530190_activity_title);
        return activityName;
    }

    /**
     * Get the generic type of this activity.
     *
     * @return The activity's generic type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        String result = "Audio";
        return result;
    }

    /**
     * Get a value indicating if the window color
     * should be set by the activity.
     *
     * @return True if the color should be set by this activity.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names from the activity_000_classes array.
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    /**
     * Get a value indicating if this is a 'detail' activity.
     *
     * @return True if the activity is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Get a value indicating if this activity can
     * use a toolbar.
     *
     * @return True if the activity can use a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when an activity you launched exits. Continues setting a sound
     * once the write settings permission has been granted.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult().
     * @param resultCode  The integer result code returned by the child activity.
     * @param data        An Intent, which can return result data to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the permission now holds, the pending request
        // moves on to the storage permission step; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            boolean hasPermission = canWriteSettings();
            if (hasPermission) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setAsWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing and does not call the base implementation.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout that onCreate's findViewById calls rely on.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int toolbarColor) {
        // -1 means no window color; any other value becomes the background of the music controls.
        if (windowColor != -1) {
            this.toolbarColor = windowColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // The toolbar color, -1 included, decides the control tint in applyToolbarColors.
        this.applyToolbarColors(toolbarColor);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventTag() {
        String tagText = "Audio".toLowerCase();
        String eventTag = tagText + "_event";
        return eventTag;
    }

    /**
     * Tints the play, pause, previous and next buttons, the title and both times with
     * defaultColor, and the shuffle and repeat indicators with accentColor.
     */
    private void applyToolbarColors(int toolbarColor) {
        // Set up this activity's music controls' colors.
        if (toolbarColor == -1) {
            // -1 means no swatch color, so the text color of the toolbar theme is used when that
            // theme attribute is set.
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.defaultColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            this.defaultColor = toolbarColor;
        }
        this.accentColor = this.defaultColor;

        // The accent is the theme's secondary text color, given defaultColor as its fallback; with
        // no toolbar theme the accent equals defaultColor.
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId),
                    this.defaultColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(defaultColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(this.defaultColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.defaultColor);
        }
    }

    /**
     * Stores modes by enum name, in a file separate from getPreferences(MODE_PRIVATE), which holds
     * the list position.
     */
    private SharedPreferences getPrefs() {
        String name = "com.torsatec.virzhaofflinehits.AudioActivity";
        int mode = MODE_PRIVATE;
        SharedPreferences result = this.getSharedPreferences(name, mode);
        return result;
    }

    // Private Methods

    /*
    Set a playlist to an adapter.  When there is no
    adapter, create one too.
     */
    private void refreshPlaylistView() {
        // Builds the adapter on first use and afterwards only swaps in the new playlist; then
        // restores the list position and runs any pending autoplay.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter.ContextMenuCreator menuCreator;
            AudioListAdapter.ItemClickListener clickListener;
            Context context = this;
            int rowResId = R.layout.audio_list_row_audio530190;
            menuCreator = this;
            clickListener = this;
            AudioListAdapter adapter =
                    new AudioListAdapter(context,
                            clickListener,
                            menuCreator,
                            playlist,
                            rowResId);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is the first fully visible row written by savePlaybackState, 0 when never
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }

        // Autoplay runs only once both the playlist and the service exist; otherwise the request
        // stays for onServiceConnected.
        if (playlist != null && audioService != null) {
            int savedTrack;
            final boolean playThisPlaylist;

            if (autoPlayTrack >= 0) {
                savedTrack = autoPlayTrack;

                // Play the track when nothing is playing, or when another list is paused.
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Plays when the service is stopped, or paused on another list; a service that is
                // playing any list, or paused on this one, is left alone. Example: paused on
                // another list, so the request plays here.
                playThisPlaylist = (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist));
                if (playThisPlaylist) {
                    playTrack(savedTrack);
                }
                // The requested index is consumed whether or not it was played.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                savedTrack = 0;

                // Play the track when nothing is playing, or when another list is paused.
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                playThisPlaylist = (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist));
                if (playThisPlaylist) {
                    playTrack(savedTrack);
                }
            } else {
                // With no autoplay pending, the method returns here.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager service to read the saved playlist file; the outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        final String action =
                "com.torsatec.virzhaofflinehits.Audio530190.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null,
                this, Audio530190_PlaylistManager.class);
        // The max age goes along with the file name in the LOAD intent.
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILENAME", "Audio530190_playlist.json");
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Asks the manager service to rebuild the list from the track resource arrays and then save
     * it.
     */
    private void expandPlaylist() {
        final String action =
                "com.torsatec.virzhaofflinehits.Audio530190.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(action, null,
                getApplicationContext(), Audio530190_PlaylistManager.class);

        // The empty list carries the id, modes and owner class; it is handed to the manager
        // through a static setter before the service starts.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Audio530190/playlist_970682_783800_530190";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        String ownerClassName = this.getClass().getName();
        expander.ownerClassName = ownerClassName;
        Playlist newPlaylist = expander.build();

        Audio530190_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // The four array resource ids tell the manager where the files, titles, descriptions and
        // types live.
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio530190_track_files);
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio530190_track_titles);
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio530190_track_descriptions);
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio530190_track_types);

        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILENAME", "Audio530190_playlist.json");
        // The expanded list is saved right away, which is why the EXPANDED handler does not save
        // again.
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Save the current playlist.
     */
    private void savePlaylist() {
        // The list travels through the manager's static current playlist, so it is set before the
        // SAVE intent goes out.
        final String action =
                "com.torsatec.virzhaofflinehits.Audio530190.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null,
                this, Audio530190_PlaylistManager.class);
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILENAME", "Audio530190_playlist.json");

        Audio530190_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Selects the index locally, then, if the adapter has an item there and the service is known,
     * gives the service this list and sends PLAY with the index.
     */
    private void playTrack(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(playlistIndex);
        }
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.torsatec.virzhaofflinehits.extra.TRACK_INDEX", playlistIndex);
                startService(intent);

                // Nulling the cached view makes updatePlayerControls replace the title with the
                // service's text.
                trackTitleView = null; // to force it to be refreshed

                // When not bound, the play intent doubles as the bind intent and the controls
                // refresh in onServiceConnected; when bound they refresh now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Update the player controls.
     */
    private void updatePlayerControls() {
        // The seek bar is looked up again on every call because onStop nulls it.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Full controls only while the service plays this list; otherwise everything is reset
            // to the no-track state.
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);

                // An unprepared track shows an empty bar; once prepared, the bar range is the
                // track duration.
                if (audioService.isPrepared()) {
                    int maxPosition = audioService.getDuration();
                    this.seekBar.setMax(maxPosition);

                    // The service text replaces the title only when no title view is cached or the
                    // title is missing or no_track.
                    if (this.trackTitleView == null || this.statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String text = audioService.getNowPlayingText();
                        this.setTrackTitle(text);
                    }

                    int progress = audioService.getCurrentPosition();

                    String currentTimeText;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTimeText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    String totalTimeText;
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }

                    setTotalTimeText(totalTimeText);

                    boolean stillPlaying = audioService.isPlaying();

                    // A track that is already playing starts the once-a-second progress updates.
                    if (stillPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Dragging seeks the service only while this list plays, but the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String timeText = TimeFormatter.format(progress);
                                setCurrentTimeText(timeText);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                /*
                  Now that the track has been prepared, and possibly started, change
                  the play/pause indicators.
                 */
                boolean playing = audioService.isPlaying();
                // The buttons follow the actual playing state once the track is prepared.
                updatePlayPauseButtons(playing);
            } else {
                // Another list, or no service, resets the bar and both times, shows no_track,
                // stops blinking and redraws the rows.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
    Shows the given text as the track title and remembers it as the
    status text.
     */
    private void setTrackTitle(String value) {
        // statusText is updated even when no title view exists, so later checks see the latest
        // title.
        this.statusText = value;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Caches the view on first use; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Looks the bar up only if needed, then zeroes it and the current time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * plays this list. Example: playing another list shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showStop = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showStop) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showStop) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            this.progressRunning = false;
        } else {
            // The menu item is not ready yet; start once it is.
            this.progressRunning = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    /**
     * Example: title "Song", album "A", artist "B", on a remote item, gives "Song (A, B)", a space
     * and the uri, all wrapped in listening_to. Without a title the uri alone is used, and an item
     * with nothing gives an empty string.
     */
    private String describeItem(AudioItem trackItem) {
        String title = "";
        if (trackItem != null) {
            String itemTitle = trackItem.title;
            String album = trackItem.album;
            String artist = trackItem.artist;
            String year = trackItem.year;

            boolean hasTitle = false;
            if (itemTitle != null && itemTitle.length() > 0) {
                hasTitle = true;
            }

            boolean hasAlbum = false;
            if (album != null && album.length() > 0) {
                hasAlbum = true;
            }

            boolean hasArtist = false;
            if (artist != null && artist.length() > 0) {
                hasArtist = true;
            }

            boolean hasYear = false;
            if (year != null && year.length() > 0) {
                hasYear = true;
            }

            if (!hasTitle) {
                if (trackItem.uri != null && trackItem.uri.length() > 0) {
                    String text = trackItem.uri;
                    title = text;
                }
            } else {
                title = itemTitle;
                // A second example: no album, artist "B" and year "1999" give "Song (B, 1999)"; a
                // year alone gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " ";
                    title += "(";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", ";
                            title += artist;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Only remote items get the uri appended, separated by a space from the title.
                if (trackItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackItem.uri;
                }
            }
        }

        // An empty result stays empty, so callers can fall back to the app name.
        String text = title.length() > 0 ? getString(R.string.listening_to, title) : "";
        return text;
    }

    /**
     * True only when both sides exist and the service's list isSameAs this one; it gates controls,
     * broadcasts and seeking.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result =
                (audioService != null &&
                 playlist != null &&
                 playlist.isSameAs(audioService.getPlaylist()));
        return result;
    }

    /**
     * False for a null url or one equal to lastBadHtml; onPrepareDialog uses it to skip a stream
     * query.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the cached
     * path exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Applies the shuffle mode to the local list, shuffling it for SHUFFLE, then to the service's
     * list, then saves the mode and shows the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        {
            if (this.playlist != null) {
                this.playlist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean refreshShuffle = true;
                // The service list is reshuffled only when its order differs from the local list;
                // when both are the same instance, the shuffle above already covered it.
                if (playlist != null && servicePlaylist.hasSameOrder(playlist)) {
                    refreshShuffle = false;
                }
                if (refreshShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator and the saved preference follow the new mode whether or not any playlist
        // exists.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL and any other value show the shuffle icon in accentColor; SHUFFLE keeps the icon
     * and tints it defaultColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int drawableId;
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    drawableId = R.drawable.ic_shuffle_black_24dp;

                    indicator.setImageDrawable(getResources().getDrawable(drawableId));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    color = this.defaultColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    drawableId = R.drawable.ic_shuffle_black_24dp;

                    indicator.setImageDrawable(getResources().getDrawable(drawableId));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and the local list when present, then updates the indicator,
     * saves the name under REPEAT_MODE and toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        {
            if (audioService != null) {
                audioService.setRepeatMode(mode);
            }
            if (playlist != null) {
                playlist.repeatMode = mode;
            }
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon in accentColor; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the repeat icon, both ending tinted with defaultColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int drawableId;
            switch (mode) {
                case OFF: {
                    drawableId = R.drawable.ic_repeat_black_24dp;

                    indicator.setImageDrawable(getResources().getDrawable(drawableId));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    drawableId = R.drawable.ic_repeat_one_black_24dp;

                    indicator.setImageDrawable(getResources().getDrawable(drawableId));
                    indicator.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    drawableId = R.drawable.ic_repeat_black_24dp;

                    indicator.setImageDrawable(getResources().getDrawable(drawableId));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    drawableId = R.drawable.ic_repeat_black_24dp;

                    indicator.setImageDrawable(getResources().getDrawable(drawableId));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Both indicators are redrawn from the saved modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is made once with empty text and then reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Starts the blinking of the current time through blinkHelper.
     */
    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stops the blinking only when the time view is known, and leaves the time visible.
     */
    private void stopBlink() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the info callbacks when a read ends; the pending read is cleared at once, and the
     * dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Posted so that the progress dialog is removed before the info is shown.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(trackItem, metadata);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    // Blanks the track-info fields before they are filled again.
    void cleanTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Resets the saved scroll of the info dialog for the info callbacks.
     */
    void resetTrackInfoScroll() {
        scrollY = 0;
    }

    // The finished read and its item are dropped, so a state save does not restart the read.
    void clearTrackInfoTask() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /**
     * Fills the info fields for the dialog; stream metadata adds a server title and a block of
     * status lines, and any other case leaves only the title and description.
     */
    private void fillTrackInfo(AudioItem trackItem, TrackMetadata metadata) {
        String info;
        // Metadata is compared by reference with TrackMetadata.empty(); that object counts as no
        // metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // Example: title "Radio" and server title "Live now" give "Radio", two line
            // separators, then "Live now".
            if (metadata.getServerTitle().length() > 0) {
                trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + metadata.getServerTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }
            // A status of 0 reads offline and any other value online.
            int statusResId = R.string.metadata_status_offline;
            if (metadata.status != 0) {
                statusResId = R.string.metadata_status_online;
            }
            // Five lines: status, current and unique listeners, peak, maximum and bitrate, joined
            // by the system line separator.
            info = getString(statusResId) + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = trackItem.title;
            info = "";
        }

        // Artist, album and year are always blanked; the description comes from the item.
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * One listener serves both buttons and switches on the button id; the cancel listener covers
     * back-press dismissal.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Below API 23 no write-settings grant exists, so the answer is always true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of set-as-sound without the settings grant: the request is parked, and OK opens
     * the system write-settings screen for this package.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            // The answer comes back in onActivityResult under
                            // REQUEST_WRITE_SETTINGS_PERMISSION, which continues from the parked
                            // request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.torsatec.virzhaofflinehits"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

        // Dismissing the dialog drops the parked request like the negative button.
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(title, okListener, cancelListener);
    }

    /**
     * Second step: with storage permission the sound is set now; otherwise the permission is
     * requested, with an explanation dialog first when the platform suggests one.
     */
    private void setAsWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int checkResult =
                ContextCompat.checkSelfPermission(this, permissionName);
        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permissionName)) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The parked code is used as the request code, so
                                        // onRequestPermissionsResult knows which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio530190.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(title, okListener, cancelListener);
                return;
            }

            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission
                            .WRITE_EXTERNAL_STORAGE},
                    requestCode);
        } else {
            // Granted already: the request code maps to its RingtoneManager type and the parked
            // request is cleared.
            switch (requestCode) {
                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /*
    Set the selected sound as a ringtone, notification, or alarm
    sound.
     */
    private void setAsSound(int selectedPosition, int type) {
        // External storage must be mounted before any sound can be set; the toast names the sound
        // type.
        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getSetAsLabel(type));
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (playlist == null) {
            String message = getString(R.string.error_no_playlist);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        AudioItem trackItem = null;
        // An invalid index leaves trackItem null, which ends in the could-not-get-item toast.
        if (playlist.isValidIndex(selectedPosition)) {
            trackItem = playlist.getItem(selectedPosition);
        }
        if (trackItem != null) {
            // A live stream cannot become a sound.
            if (trackItem.type.isLiveStream()) {
                String trackName = getString(R.string.unable_to_set_live_stream,
                        getSetAsLabel(type));
                Toast toast = Toast.makeText(this, trackName, Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            // Without a phone radio only the ringtone type is refused; notification and alarm
            // sounds still proceed.
            if (!hasPhoneRadio()) {
                if (type == RingtoneManager.TYPE_RINGTONE) {
                    String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
            }

            Intent intent;
            // SetRingtoneService receives the item, the playlist folder and the type, and its
            // outcome comes back as a broadcast to SetRingtoneReceiver.
            intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.torsatec.virzhaofflinehits.SetRingtoneService.AUDIO_ITEM", trackItem);
            intent.putExtra("com.torsatec.virzhaofflinehits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.torsatec.virzhaofflinehits.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            String errorMessage = getString(R.string.error_could_not_get_selected_item);
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws
     * IllegalArgumentException.
     */
    private String getSetAsLabel(int type) {
        int labelResId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            labelResId = R.string.alarm_sound;
        }
        return getString(labelResId);
    }

    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // The phone type is no phone if there is no telephony service.
        // Then, a ringtone doesn't work.
        boolean hasPhoneRadio = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        // A null manager counts as true; only PHONE_TYPE_NONE gives false.
        return hasPhoneRadio;
    }

    /**
     * Writes the list position, plus the playlist's player state name and current index when a
     * list exists, to the activity's private preferences.
     */
    private void savePlaybackState() {
        int first;

        if (layoutManager != null) {
            first = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, when no row is fully visible, is stored as 0.
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);

                    if (playlist != null) {
                        String stateName = playlist.playerState.name();
                        editor.putString("playerState", stateName);

                        int currentTrackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
    Hands the loaded playlist to the audio service, keeping the playing
    track selected when the service is already playing the same list.
     */
    private void reconcileServicePlaylist(Playlist newPlaylist) {
        // Called after a load or expansion has replaced the playlist field, so here playlist and
        // newPlaylist are the same object.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service list differs from the new one and is not even the same list,
                // another list is playing and the service is left as is.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // Another playlist is playing; leave the service alone.
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise the current item is found in the new list by identity and
                    // then by uri. Example: service index 3 but current item Y, and Y is at 5 in
                    // the new list, so 5 is chosen.
                    int newPlayingIndex = servicePlaylist.getCurrentIndex();
                    if (newPlayingIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(newPlayingIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem oldPlayingItem = audioService.getCurrentItem();
                        if (oldPlayingItem != null) {
                            newPlayingIndex = newPlaylist.indexOfItem(oldPlayingItem);
                            if (newPlayingIndex == -1) {
                                // Fall back to locating the playing item by its url.
                                newPlayingIndex = newPlaylist.indexOfUri(oldPlayingItem.uri);
                            }
                        } else {
                            newPlayingIndex = -1;
                        }
                    }
                    // Only a valid index is applied; -1 leaves the new list's own selection.
                    if (newPlaylist.isValidIndex(newPlayingIndex)) {
                        newPlaylist.setCurrentIndex(newPlayingIndex);
                    }
                }
                // The new list takes over the service's playback state, then replaces the
                // service's list.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playlistPosition = 0;
        }
    }

    @Override
    public void onItemClick(int position) {
        int index = position;
        // Negative positions, such as the adapter's no-position value, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventTag();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        int itemPosition = position;

        // Menu items carry the position as their id and the action as their group: 6 for track
        // info, 1 to 3 for the sound types, 4 for share.
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem trackItem = playlist.getItem(itemPosition);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                int menuItemTitleResId = R.string.audio_context_menu_track_info;
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, itemPosition, 0, menuItemTitleResId);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio, matching the check
            // in setAsSound.
            if (ringtoneEnabled) {
                int menuItemTitleResId = R.string.audio_context_menu_ringtone;
                if (hasPhoneRadio()) {
                    menu.add(1, itemPosition, 0, menuItemTitleResId);
                }
            }

            if (notificationEnabled) {
                int menuItemTitleResId = R.string.audio_context_menu_notification_sound;
                menu.add(2, itemPosition, 0, menuItemTitleResId);
            }

            if (alarmEnabled) {
                int menuItemTitleResId = R.string.audio_context_menu_alarm_sound;
                menu.add(3, itemPosition, 0, menuItemTitleResId);
            }

            if (shareEnabled) {
                int menuItemTitleResId = R.string.audio_context_menu_share;
                menu.add(4, itemPosition, 0, menuItemTitleResId);
            }
        }
    }

    /*
    Receive intents from the AudioService.  Process
    state changes, position changes, and text changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service plays this activity's list, so another
         * list's playback never moves these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If an unrelated intent is found, ignore it.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.torsatec.virzhaofflinehits.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.STATE");

                intent.getIntExtra("com.torsatec.virzhaofflinehits.extra.PLAYER_TYPE", 0);

                // The STATE extra names an AudioService.PlaybackState constant.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // Preparing shows the service's text and the pause button with the bar and
                    // time reset; Playing refreshes all controls.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        String noTrackText = getString(R.string.no_track);
                        // On Stopped, a real title is blanked, while a missing title or no_track
                        // is left as it is.
                        if (statusText == null || statusText.equals(noTrackText)) {
                            // Leave the title as is.
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Paused shows play and starts the blinking time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    default: {
                        // Do nothing
                        break;
                    }
                }
                // Every state change redraws the rows, since they show playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torsatec.virzhaofflinehits.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is unknown, as after onStop.
                if (seekBar == null) {
                    return;
                }
                int seekPosition = intent.getIntExtra("com.torsatec.virzhaofflinehits.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                String timeText = TimeFormatter.format(seekPosition);
                setCurrentTimeText(timeText);
            } else if ("com.torsatec.virzhaofflinehits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped, a real title is
                // blanked instead of replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    String noTrackText = getString(R.string.no_track);
                    nowPlayingText = noTrackText;
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    String noTrackText = getString(R.string.no_track);
                    if (statusText == null || statusText.equals(noTrackText)) {
                        // Leave the title as is.
                    } else {
                        nowPlayingText = "";
                    }
                }
                String description = nowPlayingText;
                setTrackTitle(description);
            } else if ("com.torsatec.virzhaofflinehits.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.torsatec.virzhaofflinehits.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title.
                String errorMessage = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Applies the playlist manager's results: a loaded or expanded list replaces the playlist
     * field, takes the saved modes and is reconciled with the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torsatec.virzhaofflinehits.Audio530190.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // list; a service with no list also counts as playing this one.
                boolean playingThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio530190_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // The saved modes override those stored with the list.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    reconcileServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // The list is saved again after loading so the saved file carries the current
                    // modes.
                    savePlaylist();

                    // When the service was on this list, or had none, it gets the new instance
                    // again.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistPosition = 0;
                    }

                    // Reconcile the player controls.
                    updatePlayerControls();
                    // A paused playback of this list restarts the blinking, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.torsatec.virzhaofflinehits.Audio530190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved list is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.torsatec.virzhaofflinehits.Audio530190.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case without a save, since the expansion already asked
                // for one, and the refresh animation stops either way.
                boolean playingThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio530190_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    reconcileServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.torsatec.virzhaofflinehits.Audio530190.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.torsatec.virzhaofflinehits.Audio530190.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;

                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING changes anything,
                // by stopping the animation.
                String name = intent.getStringExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.STATUS");
                if (name != null) {
                    status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default: {
                            // no other cases
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and corrects cache states: download marks against Wi-Fi
     * and the files on disk, queued downloads, and playing marks against what the player is
     * actually doing. It returns whether anything changed, and onPostExecute redraws the list only
     * then.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the cache connection before execute; the task reads the playlist and both
         * services through it.
         */
        Audio530190 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean activityDirty = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Network state is read once, before the loop, and used for every track.
                boolean wifiConnected = NetworkState.isWifiConnected();
                boolean online = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // The current item is taken from the service only when it plays this list.
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // Tracks of another list must never be marked as playing, so they are
                        // compared against AudioItem.empty().
                        currentItem = AudioItem.empty();
                    }

                    // The loop checks isCancelled on each track, so onStop's cancel ends it early.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean matchesCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A downloaded mark stays only when Wi-Fi is connected and the
                                // cached file exists; otherwise it is cleared.
                                if (cacheItem.downloaded) {
                                    // A downloaded entry is cleared unless wifiConnected is true
                                    // and its file exists.
                                    if (!(wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloadedFlag(url, false);
                                        activityDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // State DOWNLOADED without the mark: the mark is set when
                                    // Wi-Fi and the file are present, and the state goes back to
                                    // NONE otherwise.
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloadedFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    activityDirty = true;
                                }

                                // The state read before the updates above drives the next two
                                // checks.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items are queued again when online, still only
                                // downloadable non-live ones.
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !matchesCurrent)) {
                                    // The item is marked as playing, but it is not.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    activityDirty = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused; any other player state changes nothing.
                            if (playingThisPlaylist &&
                                    matchesCurrent) {
                                CacheItem.CacheState newCacheState = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newCacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newCacheState = CacheItem.CacheState.PAUSED;
                                }
                                if (newCacheState != null) {
                                    activity.cacheService.setStatus(url, newCacheState);
                                    activityDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the download marks are checked, with the same
                    // rules as above.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloadedFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloadedFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                activityDirty = true;
                            }
                        }
                    }
                }
            }

            // The Boolean result is unboxed in onPostExecute.
            return activityDirty;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean activityDirty = ((Boolean) result).booleanValue();
            // A cancelled task changes no views.
            if (!isCancelled() && activityDirty) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.torsatec.virzhaofflinehits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torsatec.virzhaofflinehits.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
