/*
 * Shows one audio playlist as a list with a control bar and drives playback through a bound
 * AudioService, while a bound AudioCacheService handles downloads and cached files. The playlist
 * is either built in onCreate from resource arrays or loaded, expanded and saved as a JSON file by
 * Audio584234_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so service calls first check the service reference.
 * Playback changes reach the UI through AudioServiceReceiver and a self-reposting progress
 * runnable, but only while the service holds a playlist that isSameAs this one. Row context menus
 * share tracks, load track info, manage downloads and set ringtones after two permission steps.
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
 * Activity that lists the tracks of an audio playlist and controls their playback.
 */
public class Audio584234 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    /**
     * Ids for the managed dialogs: 2 is the finished track info dialog and 3 the indeterminate
     * progress dialog shown while the info loads. onCreateDialog builds each once, and
     * onPrepareDialog fills it or starts its work every time showDialog is called.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_LOAD = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it. At 50 it stays apart from the codes 1 to 3 that stand for
     * ringtone, notification and alarm in the permission flow.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 50;

    private static boolean firstRun = true;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar swatch color other than -1, set in onToolbarSwatchReady and used as the control
     * bar background.
     */
    private int toolbarSwatch;

    /**
     * Text last given to setStatusText. It outlives titleView, which is dropped in onStop and
     * playTrack, is saved in the instance state, and is compared with the no_track string to
     * decide whether the service's title or an empty string should replace it.
     */
    private String statusText;

    /**
     * Set when the audio service connects and cleared in onDestroy. Binding is asynchronous, so
     * until onServiceConnected runs this is null, and callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True from the cache service connecting until onStop unbinds it or the service disconnects;
     * onStart binds again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Background pass started each time the cache service connects; onStop cancels it so it stops
     * walking the playlist once the activity is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info description, saved across recreation and applied after the
     * dialog is laid out; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, written by fillTrackInfo or restored in onCreate.
     * onPrepareDialog hides the heading, divider and text of any section whose string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while a load is pending. It is saved as a
     * Parcelable, so a recreated activity treats the info as still loading and the loading dialog
     * restarts the fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info loader, kept so that cancelling the loading dialog or destroying the activity
     * can cancel it with interruption.
     */
    AsyncLoader trackInfoTask;
    /**
     * URI that isNewHtml compares against: a live stream whose URI equals it gets empty metadata
     * instead of a new fetch. Saved under the LastBad7Html key; being volatile, reads see the most
     * recent write from any thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource tracks must be expanded by the playlist manager. It chooses between
     * loading the JSON file and building the list in place, and makes onStop save the file and
     * onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When set and no explicit track is waiting, the first track is played once the service
     * connects or the adapter is refreshed; both paths clear it afterwards.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the options menu, null until onCreateOptionsMenu finds it or when refresh is
     * not offered. Its action view is expanded while the playlist is being expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress should be shown although the menu item did not exist yet;
     * onCreateOptionsMenu calls showRefreshAction again when it is set. Saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps the refresh item; set from playlistExpandable in onCreate.
     */
    private boolean refreshAvailable;

    /**
     * True while the track info dialog is shown; the dialog's OK and cancel listeners clear it,
     * and it is saved so the dialog content survives recreation.
     */
    boolean trackInfoShowing;

    /**
     * The activity's playlist. When the service already holds a playlist that isSameAs it,
     * onServiceConnected replaces it with the service's instance so both act on one object.
     */
    private Playlist playlist;

    private AudioCacheApi cacheLoader;

    /**
     * Views looked up lazily by their setters and updaters. titleView and seekBar are set to null
     * in onStop, so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * String resource id of the app label, -1 until onCreate looks it up; share texts fall back to
     * the app name through it.
     */
    int appNameId = -1;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row index carried across the
     * rationale dialog, the settings screen and the permission result; -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Color for enabled controls and for modes that are on, while inactiveColor is for modes that
     * are off. applyColors overwrites both from the toolbar theme or the toolbar swatch.
     */
    private int activeColor = 0xdfffffff; // default to white
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true,
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the context menu entries and the share action. onCreateItemContextMenu adds an
     * entry only when its switch is on, and onContextItemSelected checks the switch again before
     * acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Next visibility that the blink runnable applies to the current time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so posted runnables run there; used to run
     * dialog work after the current call has returned.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Row to play, taken from the AutoPlayTrack extra of the launching intent; -1 means none. It
     * is consumed once, by onServiceConnected or by refreshAdapter, whichever first finds both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. Its connect callback aligns the playlists of activity and
     * service and starts any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the checks below test audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed here because the updateControls call in onStart ran
            // before this connection arrived.
            updateControls();
            // A paused track of this playlist is shown by blinking the current time.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // Three cases: the service's non-empty playlist isSameAs ours, and the activity adopts
            // the service's instance and shows it; the service has no playlist or an empty one,
            // and it receives ours; the service plays some other playlist, and neither side
            // changes.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // playlistPosition is reset and auto-play switched off, as in playTrack,
                        // whenever this playlist is handed to or shared with the service.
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
                // An explicit track from the launching intent wins over autoPlayPending; each is
                // cleared after use so the track starts only once. The playlist check above keeps
                // this from running while playlist is still null, which leaves the work to
                // refreshAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Mode icons are redrawn after the service connects, because getShuffleMode and
            // getRepeatMode can fall back to the service's modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared: audioService stays set and serviceBinding stays true,
            // so onStart does not bind again until onStop has unbound.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it opens the cache files and starts reconciling
     * the playlist with the cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The active file is set before the cache records are loaded from the activity's own
            // cache file.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.loadCache("Audio584234_cache.dat");
            // The playlist's cache records are brought in line once the cache is bound.
            cacheSyncTask = new CacheSyncTask();
            // doInBackground reaches the playlist, the services and the list only through this
            // field, so it is set before execute.
            cacheSyncTask.activity = Audio584234.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheBound is cleared so the next onStart binds again.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each time BlinkController runs this runnable, the current time label switches between
     * visible and invisible; stopBlink makes it visible again.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Seek bar updater: every second it copies the service position into the bar and the label,
     * and posts itself again only while the service is playing, so the loop ends by itself once
     * playback pauses or stops. updateControls and the Playing broadcast start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means there is no position; the label then reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // seekBar is null after onStop, so a run that arrives after that does
                        // nothing and does not post itself again.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track. Example: title "Song", artist "A", no album, year
     * "2001" gives "Song (A, 2001)". Remote items get a space and their URI appended. With no
     * title the URI alone is used. Either way the result is wrapped in the listening_to string;
     * with neither, it is empty, so callers fall back to the app name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                // Each part counts only when non-null and non-empty; inside the parentheses the
                // order is artist, album, year, joined by a comma and a space. Example: title
                // Song, album B, year 2001 and no artist give Song (B, 2001).
                boolean artistFlag = trackArtist != null && trackArtist.length() > 0;
                boolean albumFlag = trackAlbum != null && trackAlbum.length() > 0;
                boolean yearFlag = trackYear != null && trackYear.length() > 0;
                if (artistFlag || albumFlag || yearFlag) {
                    String text = title + " (";
                    if (artistFlag) {
                        text += trackArtist;
                        if (albumFlag) {
                            text += ", " + trackAlbum;
                        }
                        if (yearFlag) {
                            text += ", " + trackYear;
                        }
                    } else if (albumFlag) {
                        text += trackAlbum;
                        if (yearFlag) {
                            text += ", " + trackYear;
                        }
                    } else if (yearFlag) {
                        text += trackYear;
                    }
                    title = text + ")";
                }
                nowPlayingText = item.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. Without it the request
     * goes into the pending fields and either a rationale dialog or the system prompt is shown,
     * and onRequestPermissionsResult finishes the job; with it the sound is set at once. A code
     * other than 1, 2 or 3 only clears the pending fields.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when Android reports that an explanation should be
            // shown, as it does after an earlier denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showPermissionDialog attaches this one listener to both buttons,
                                // so which tells OK from Cancel; Cancel drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The system prompt is asked with the stored code, so
                                        // onRequestPermissionsResult sees 1, 2 or 3 and takes
                                        // pendingTrackIndex as the row.
                                        ActivityCompat.requestPermissions(Audio584234.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
                        },
                        new DialogInterface.OnCancelListener() {
                            // Back or a touch outside the dialog drops the request just as Cancel
                            // does.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed: ask directly. The pending fields stay set for
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Codes match the context menu groups: 1 ringtone, 2 notification sound, 3 alarm.
        switch (requestCode) {
            case 1: {
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        // The request is finished here, so a later permission result finds nothing pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with cacheExpiry sent as
     * the maximum age in milliseconds; callers pass 86400000, which is 24 hours, or 0. The outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long cacheExpiry) {
        Intent intent = new Intent("com.torsatec.virzhaofflinehits.Audio584234.PlaylistManager.action.LOAD", null, this,
                Audio584234_PlaylistManager.class);
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILENAME", "Audio584234_playlist.json");
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpiry);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and its stream metadata.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata trackInfo) {
        String shoutcastText;
        // trackInfo is compared by reference with TrackMetadata.empty(); in the other branch only
        // the item's title is used and the stream section stays empty.
        if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // A non-empty server title is appended after an empty line. Example: title Song and
            // server title News give Song, a blank line, then News.
            trackInfoTitle = trackInfo.getServerTitle().length() > 0
                    ? item.title + newLine + newLine + trackInfo.getServerTitle()
                    : item.title;
            StringBuilder shoutcastBuilder = new StringBuilder();
            // The stream section lists status, current and unique listeners, peak, maximum and
            // bitrate, one per line; a status other than 0 counts as online.
            shoutcastBuilder.append(getString(trackInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline));
            shoutcastBuilder.append(newLine);
            shoutcastBuilder.append(getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners));
            shoutcastBuilder.append(newLine);
            shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
            shoutcastBuilder.append(newLine);
            shoutcastBuilder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
            shoutcastBuilder.append(newLine);
            shoutcastBuilder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
            shoutcastText = shoutcastBuilder.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked in both branches, so onPrepareDialog hides those
        // three sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a track info load. The task fields are cleared at once so that cancelling the
     * loading dialog no longer cancels anything, and the dialog work is posted to handler so it
     * runs on the main thread after the caller returns: the loading dialog is removed, the fields
     * are filled, the scroll starts at the top and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOAD);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Blanks the track info fields, so nothing of an earlier track is left before a new one fills
     * them.
     */
    void cleanTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the finished load and its item, so a cancel on the loading dialog does not act on it.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * SEQUENTIAL resets the icon and draws it in inactiveColor; SHUFFLE keeps the current icon and
     * uses activeColor; any other mode is drawn as off and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's playlist, then to the
     * icon and the preferences. The service's playlist is shuffled only when there is no local
     * playlist or hasSameOrder reports that its order differs from the local one's.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode turns back into a mode
        // with valueOf; commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and show no toast; the shuffle button passes a message.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain icon in inactiveColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * plain icon, both in activeColor; any other mode is drawn as off and returns early. The
     * filter set inside the ALL_TRACKS case is replaced by the shared setColorFilter call after
     * the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tells the service first, then the local playlist, then redraws the icon and stores the enum
     * name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The same listener handles both buttons and onCancel covers back and outside touches, so each
     * way of leaving the dialog reaches one of the two callbacks.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onAccept,
                                      DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onAccept)
                .setNegativeButton(android.R.string.cancel, onAccept).setOnCancelListener(onCancel).create().show();
    }

    /**
     * At most one of play and pause is visible: pause only when isPlaying is true and the service
     * holds this playlist, play otherwise. Each button is looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean pauseVisible = false;
        if (isPlaying && isPlaylistPlaying()) {
            pauseVisible = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or without a file name; otherwise the file at the
     * service's cached path must exist. CacheSyncTask calls it from doInBackground.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True when uri is non-null and differs from lastBadHtml; with lastBadHtml null, any non-null
     * uri counts as new.
     */
    private boolean isNewHtml(String newHtml) {
        boolean newHtmlFound = false;
        if (newHtml != null
                && (lastBadHtml == null || !newHtml.equals(lastBadHtml))) {
            newHtmlFound = true;
        }
        return newHtmlFound;
    }

    /**
     * Shared by the progress runnable, the seek listener and the position broadcast, so all three
     * show positions in one format.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * First step of setting a sound when the app may not write system settings: the pending fields
     * keep the request, and OK opens the system screen for this package with
     * REQUEST_SYSTEM_SETTINGS. onActivityResult then moves on to the storage permission step;
     * Cancel, back or an outside touch drop the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.torsatec.virzhaofflinehits"));
                                startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands the new playlist to the audio service, keeping the current track selected
     * when the service is already playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or without a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Callers have already stored the new playlist in the playlist field, so this
                // tests whether the service holds an equal playlist; if it does, the index
                // transfer is skipped and only the playback state is copied.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    // A different playlist stays in the service: the method returns before
                    // setPlaylist, so loading this activity's list does not replace another list
                    // being played.
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is kept when it still points at the
                    // service's current item; otherwise the current item is looked up in the new
                    // playlist, first as an item and then by URI. Example: the service plays item
                    // X at index 4, and X sits at index 2 in the reloaded list, so the new index
                    // is 2.
                    int newPlaylistIndex = currentPlaylist.getCurrentIndex();
                    if (newPlaylistIndex == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(newPlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newPlaylistIndex = newPlaylist.indexOfItem(currentItem);
                            if (newPlaylistIndex == -1) {
                                newPlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newPlaylistIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(newPlaylistIndex)) {
                        newPlaylist.setCurrentIndex(newPlaylistIndex);
                    }
                }
                // The new playlist takes over the service's playback state, which
                // savePlaylistIndex later stores under playerState.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // This is reached both when the service had no playlist and after the index transfer.
            // playlistPosition is reset in both cases.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Applies custom colors to UI elements.
     *
     * @param color The main accent color.
     */
    private void applyColors(int color) {
        // set bottom toolbar colors
        if (color == -1) {
            // -1 asks for the toolbar theme's text color; without a toolbar theme activeColor
            // keeps its previous value, at first the default set on the field.
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor and becomes the theme's secondary text color
        // when a toolbar theme exists.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }
        // Play, pause, previous, next, the title and both times get activeColor; the shuffle and
        // repeat icons start in inactiveColor until updateShuffleIcon or updateRepeatIcon recolor
        // them.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Sets the selected item as a ringtone or other sound.
     *
     * @param itemIndex The index of the item the user selected.
     * @param type      The type of sound (see RingtoneManager.TYPE_*)
     */
    private void setAsRingtoneOrSound(int itemIndex, int type) {
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An index outside the playlist leaves item null and ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // A live stream cannot become a sound; the toast names the sound type.
                    if (!item.type.isLiveStream()) {
                        // Ringtones are refused when hasPhoneSupport returns false. That
                        // happens when a telephony service exists and reports PHONE_TYPE_NONE.
                        if (!hasPhoneSupport()
                                && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The work is done by SetRingtoneService from the item, the playlist
                        // folder and the type; its RINGTONE_SET and ERROR broadcasts go to
                        // SetRingtoneReceiver, registered in onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torsatec.virzhaofflinehits.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.torsatec.virzhaofflinehits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.torsatec.virzhaofflinehits.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Marks the row as current, then plays it only when the adapter has an item there and the
     * service is set; otherwise only the current index changes. The service gets this playlist and
     * a play intent with the row, and startService keeps it running apart from the binding. When
     * not yet bound, it binds with the same intent and updateControls runs from onServiceConnected
     * instead.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torsatec.virzhaofflinehits.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // titleView is dropped, so the next setStatusText looks the view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setStatusText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. An empty playlist with
     * the fixed id, the stored modes and this class as owner is handed over first; then the EXPAND
     * intent carries the ids of the file, title, description and type arrays and asks the manager
     * to save after expanding. PLAYLIST_EXPANDED reports the result, and refresh progress shows
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torsatec.virzhaofflinehits.Audio584234.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio584234_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio584234/playlist_970682_783800_584234";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio584234_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio584234_track_files);
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio584234_track_titles);
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio584234_track_descriptions);
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio584234_track_types);
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILENAME", "Audio584234_playlist.json");
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. The scroll position
     * saved under listIndex is restored, then pending auto-play starts only when the service is
     * stopped, or paused on a different playlist, so a track of this list that is playing or
     * paused is not restarted.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio584234));
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        // getPreferences uses the activity's private file, separate from the getPrefs file that
        // holds the modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            // The explicit track wins over autoPlayPending; both are cleared whenever playlist and
            // service are present, even when nothing gets played.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.torsatec.virzhaofflinehits.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. valueOf never returns null and throws
     * IllegalArgumentException for a stored string that names no constant, so the fallback to the
     * playlist, the service or OFF runs only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;

            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, with SEQUENTIAL as default and the same fallbacks.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;

            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row under listIndex, 0 when no row is fully visible, plus the
     * playlist's player state and current track. refreshAdapter scrolls back to listIndex.
     */
    private void savePlaylistIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * True when the service holds a playlist that isSameAs this one, whether or not it is playing.
     * Most UI updates check it, so playback of another playlist does not drive these controls.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 on; on older versions writing is taken as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; with no telephony
     * service at all the device is treated as having phone support.
     */
    private boolean hasPhoneSupport() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present its action view is expanded at once; without it, refreshing is
     * set so onCreateOptionsMenu repeats this call once the item exists.
     */
    private void showRefreshAction() {
        boolean newRefreshing;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            newRefreshing = false;
        } else {
            newRefreshing = true;
        }
        refreshing = newRefreshing;
    }

    /**
     * Puts the bar at 0 and the label at 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the action view if the item exists and drops any waiting request to show progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * Controls are enabled only while the service holds this playlist. For a prepared track the
     * bar range, position and times, and the title when missing, come from the service, and the
     * progress loop starts while playing; an unprepared track just shows 0. Otherwise the bar is
     * disabled, times and title reset, blinking stops and the list redraws.
     */
    private void updateControls() {
        // The seek bar is looked up again on every call.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is used only when titleView is unset, statusText is null
                    // or it shows no_track, so another text already shown, such as an error
                    // message, stays.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                        // byUser is false for setProgress calls made by this code, so only drags
                        // seek; the label follows the drag even when the service holds another
                        // playlist.
                        if (byUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the playlist to the manager as its current playlist and asks it to save the JSON file;
     * PLAYLIST_SAVED reports the result.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.torsatec.virzhaofflinehits.Audio584234.PlaylistManager.action.SAVE", null, this,
                Audio584234_PlaylistManager.class);
        intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILENAME", "Audio584234_playlist.json");
        Audio584234_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * progressBlinker starts running the blink runnable through BlinkController.
     */
    private void startBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Stopping also makes the label visible again; nothing happens before the label has been
     * looked up.
     */
    private void stopBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Icons follow the stored modes, with the fallbacks of getShuffleMode and getRepeatMode.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries its action as group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the row position as item id; onContextItemSelected decodes both. Nothing is added
     * for a row outside the playlist, and the info entry only for a row that has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when hasPhoneSupport returns true, matching the
            // check in setAsRingtoneOrSound.
            if (ringtoneEnabled && hasPhoneSupport()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio584234_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: with the grant, the saved request moves on to the
     * storage permission step; without it, the request is dropped. Every request code also goes to
     * super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }

            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Dispatches the control bar buttons by view id.
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts at its current index, or
                    // 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playlistPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.torsatec.virzhaofflinehits.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the local current index moves and the list redraws, with a toast
                // when there is no playlist.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                // Same as previous, with a manual advance to the next track.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: a stored OFF
                // becomes ONE_TRACK with the repeating-current-song toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem contextItem) {
        // The item id is the row position and the group id the action; an id of -1 goes to super.
        int itemId = contextItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(contextItem);
        }
        int groupId = contextItem.getGroupId();
        // Group 6 only records the item and shows the loading dialog; onPrepareDialog then starts
        // the fetch for gettingTrackInfo.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    gettingTrackInfo = item;
                    showDialog(DIALOG_TRACK_INFO_LOAD);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                // Groups 1 to 3 begin with the write-settings step when that is needed and
                // otherwise go straight to the storage step; the group doubles as request code so
                // the later steps know the sound type.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // An item with neither title nor URI gives an empty text, and the
                            // share then says listening to the app name.
                            String nowPlayingText = buildNowPlayingText(item);
                            String shareText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId))
                                    : nowPlayingText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Download and then play. The play intent and the playlist reload intent each get
            // their own request code from IdGenerator, so their PendingIntents are never
            // matched to an earlier one. Live streams and items that cannot be cached are skipped.
            case 11: {
                // Download and play needs a playlist and a downloadable item that is not a live
                // stream; other rows do nothing but still count as handled.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        // The play intent goes straight to AudioService with the row, player type
                        // 0, the playlist id, the manager prefix, the title when present, and a
                        // PendingIntent that reloads the JSON playlist.
                        Intent playIntent = new Intent("com.torsatec.virzhaofflinehits.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.torsatec.virzhaofflinehits.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio584234_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.torsatec.virzhaofflinehits.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio584234_PlaylistManager.createLoadIntent(this, "Audio584234_playlist.json");
                        playIntent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends with a toast, and nothing is downloaded.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service starts the download with autoplay at once;
                        // otherwise a DOWNLOAD intent carries the URI, the autoplay flag and the
                        // PendingIntent to the service.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.torsatec.virzhaofflinehits.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.torsatec.virzhaofflinehits.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.torsatec.virzhaofflinehits.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                // Download only: the same item checks apply, without autoplay; the bound service
                // queues it, otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.torsatec.virzhaofflinehits.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.torsatec.virzhaofflinehits.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                // Groups 14 and 15 both play the row.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause and stop act only when the row is the current track of the service's
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playlistPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playlistPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Restart from the beginning: for the current track the service seeks to 0 and
                    // the stored progress is reset; for another row only the stored progress is
                    // reset, which needs the cache service. The list redraws only when something
                    // changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playlistPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Deletes the cached file, directly through a bound service or by a DELETE intent
                // to it.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.torsatec.virzhaofflinehits.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(contextItem);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order of setup: controls inflated and wired, list set up, saved state restored, launch
        // extras read, then the playlist source chosen; colors come last from the theme until
        // onToolbarSwatchReady supplies a swatch.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio584234_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id it has in its own layout.
            stub.setInflatedId(View.NO_ID);
            View result = stub.inflate();
            if (result == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        ImageButton skipButton = (ImageButton) findViewById(R.id.prev);
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }
        skipButton = (ImageButton) findViewById(R.id.next);
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }
        skipButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }
        skipButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to its items do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getLabelId(this);
        }
        boolean loadingTrackInfo;
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote; a pending fetch counts as loading track
            // info.
            loadingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = loadingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                loadingTrackInfo = true;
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
                setStatusText(statusText);
            }
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            loadingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; onServiceConnected or refreshAdapter plays the track
            // later.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // With the manager idle the playlist source is chosen now; while it is loading or
        // expanding, its broadcast delivers the playlist later, and only the flags and the refresh
        // progress are set here.
        if (!Audio584234_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio584234_track_types,
                    R.array.Audio584234_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // A normal start passes 86400000 ms, 24 hours, as maximum age; with the track info
                // dialog showing or loading, 0 is passed.
                loadPlaylist(!trackInfoShowing && !loadingTrackInfo ? 86400000L : 0L);
            } else {
                // Plain resource tracks: the playlist is built here with the stored modes and
                // shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio584234/playlist_970682_783800_584234";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio584234_track_files,
                        R.array.Audio584234_track_titles, R.array.Audio584234_track_descriptions,
                        R.array.Audio584234_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio584234_track_types,
                        R.array.Audio584234_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Audio584234_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme until a swatch arrives.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused; onPrepareDialog refreshes them
        // before each showing, and removeDialog makes the next showing create a new one.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag keeps onSaveInstanceState from recording the dialog as
                        // showing.
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                }).create();
            }
            case DIALOG_TRACK_INFO_LOAD: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling a running load interrupts the task and removes the dialog, so
                        // a later request gets a fresh one; with no task nothing is done.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_TRACK_INFO_LOAD);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an icon action when shareMenuVisible; the refresh item is
        // kept only when refreshAvailable, and any waiting refresh progress is shown now that the
        // item exists.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The loader is cancelled and audioService cleared, so callbacks that run later find
        // neither.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled false sends the item on to super, whose answer is returned; the shuffle entries
        // change the mode and still pass the item on.
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the playlist is rebuilt.
                savePlaylistIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                // With a prepared track the service's text is used unless it is the no_track
                // placeholder, and a remote item's URI follows after a space; without one, the
                // current playlist row is described by buildNowPlayingText. Example: service text
                // T and remote URI U give listening_to(T), a space, then U.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId))
                        : nowPlayingText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first visible row is saved each time the activity leaves the front.
        savePlaylistIndex();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before every showing. The info dialog shows each section only when its text is
        // non-empty; description is the last section, so returning early after it skips nothing.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (trackInfoShowing && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View trackInfoArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeadingView != null) {
                            trackInfoArtistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistLineView != null) {
                            trackInfoArtistLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (trackInfoArtistHeadingView != null) {
                            trackInfoArtistHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistLineView != null) {
                            trackInfoArtistLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeadingView != null) {
                            trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumLineView != null) {
                            trackInfoAlbumLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (trackInfoAlbumHeadingView != null) {
                            trackInfoAlbumHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumLineView != null) {
                            trackInfoAlbumLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoYearHeadingView != null) {
                            trackInfoYearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearLineView != null) {
                            trackInfoYearLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (trackInfoYearHeadingView != null) {
                            trackInfoYearHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoYearLineView != null) {
                            trackInfoYearLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeadingView != null) {
                            trackInfoShoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastLineView != null) {
                            trackInfoShoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (trackInfoShoutcastHeadingView != null) {
                            trackInfoShoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastLineView != null) {
                            trackInfoShoutcastLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeadingView != null) {
                            trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionLineView != null) {
                            trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout has measured the
                            // description.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        if (trackInfoDescriptionHeadingView != null) {
                            trackInfoDescriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionLineView != null) {
                            trackInfoDescriptionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Loading dialog: live streams use ShoutcastInfoTask unless the URI equals
            // lastBadHtml, and then empty metadata is shown. Assets use AssetTrackInfoTask.
            // Everything else uses RemoteTrackInfoTask.
            case DIALOG_TRACK_INFO_LOAD: {
                // The item chosen in onContextItemSelected or restored in onCreate.
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfo = item;
                            // A live stream's load reports through the load callback; other items
                            // report through the ready callback below.
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio584234_TrackInfoLoadCallback(this, item));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                            return;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    gettingTrackInfo = item;
                    TrackInfoCallback listener = new Audio584234_TrackInfoReadyCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // Asset path: folder and file joined with a slash when the folder is
                            // non-empty. Example: folder a and file b.mp3 give a/b.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch then clears the load and posts a fallback.
                            assetTask.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio584234_TrackInfoFallback(this, item));
                            }
                            return;
                        }
                    }
                    // Anything that is neither a live stream nor an asset is read from its URI.
                    RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(listener);
                    trackInfoTask = urlTask;
                    urlTask.execute(item.uri);
                    return;
                }
                // With no item to fetch, the loading dialog is removed, with a toast, through a post,
                // so the removal runs after showDialog has returned.
                if (handler != null) {
                    handler.post(new Audio584234_TrackInfoErrorRunnable(this));
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu is about to
        // show.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // grantResults can be empty when the request was interrupted, hence the length tests.
        // Every path, super included, ends by clearing the pending request.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only playlists that need expanding are refreshed: EXPANDED expands again, SAVED reloads
        // the file with a 24-hour maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio584234_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys match those read back in onCreate. The scroll offset is taken from the live view
        // only while the dialog shows.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound with the START action only when neither bound nor binding,
        // and the cache service only when not bound; BIND_AUTO_CREATE creates either service when
        // needed.
        if (!serviceBound
                && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.torsatec.virzhaofflinehits.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each local receiver is registered only when its field is null, and onStop unregisters it
        // and clears the field.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torsatec.virzhaofflinehits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torsatec.virzhaofflinehits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torsatec.virzhaofflinehits.Audio584234.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torsatec.virzhaofflinehits.Audio584234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torsatec.virzhaofflinehits.Audio584234.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torsatec.virzhaofflinehits.Audio584234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torsatec.virzhaofflinehits.Audio584234.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Without a connected service the controls show the stopped state; onServiceConnected
        // refreshes them once the connection arrives.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only expandable playlists are saved, and not while the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio584234_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // Cancelling stops the loop at its next isCancelled check and keeps onPostExecute from
        // redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending, or a service that disconnected, is unbound too. Unbinding resets
        // both flags so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionColor) {
        // -1 leaves the control bar background alone; actionColor still goes to applyColors, where
        // -1 means theme colors.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyColors(actionColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for the RINGTONE_SET and ERROR broadcasts of
            // SetRingtoneService.
            String action = intent.getAction();
            if (!"com.torsatec.virzhaofflinehits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torsatec.virzhaofflinehits.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's results: LOADED and EXPANDED install the new playlist,
            // NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING hides refresh
            // progress.
            String action = intent.getAction();
            if ("com.torsatec.virzhaofflinehits.Audio584234.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = true;
                // && binds tighter than ||, so isPlaying stays true unless the service is missing
                // or holds a different non-null playlist; a service with no playlist counts too.
                // It is taken before playlist is replaced. Example: a service on list B while the
                // old local list is A gives false.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlaying = false;
                }
                // Modes come from the preferences and override whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio584234_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first, then the adapter and icons refresh, and the
                    // loaded list is saved again through the manager.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    savePlaylistFile();
                    // The service receives the new playlist here only when it was on the old one.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.torsatec.virzhaofflinehits.Audio584234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
                return;
            }
            if ("com.torsatec.virzhaofflinehits.Audio584234.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio584234_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // No save here: expandPlaylist asked the manager to save after expanding.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistPosition = 0;
                    }
                }
                // Refresh progress ends whether or not a playlist came back.
                hideRefreshAction();
                return;
            }
            if (!"com.torsatec.virzhaofflinehits.Audio584234.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.torsatec.virzhaofflinehits.Audio584234.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf needs the STATUS extra to name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All broadcasts are ignored unless the service holds this playlist.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.torsatec.virzhaofflinehits.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.STATE");
                intent.getIntExtra("com.torsatec.virzhaofflinehits.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a reset position.
                    case Preparing: {
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Stopped clears the title unless it already shows the placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing re-runs updateControls, which restarts the progress loop.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button and blinks the time.
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list redraws after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.torsatec.virzhaofflinehits.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.torsatec.virzhaofflinehits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
                return;
            }
            if ("com.torsatec.virzhaofflinehits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; a new text while the service is stopped blanks
                // the title unless the placeholder is shown.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);

                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setStatusText(title);
                return;
            }
            if (!"com.torsatec.virzhaofflinehits.broadcast.TRACK_CHANGED".equals(action)
                    && "com.torsatec.virzhaofflinehits.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast replaces the title with its message when one is given.
                String errorText = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setStatusText(errorText);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files on disk
     * and with what the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheServiceConnection before execute.
         */
        Audio584234 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returned to onPostExecute to decide whether the list redraws.
            boolean updateUI = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A downloaded flag is kept only when Wi-Fi is connected and the file exists;
                // queued downloads are resumed only while online.
                boolean keepOldFiles = NetworkState.isWifiConnected();
                boolean downloadNew = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean syncingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With the service on another playlist, AudioItem.empty() is compared instead,
                    // and the syncingCurrentPlaylist tests below keep any match from counting.
                    AudioItem currentAudioItem = syncingCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Example: a record flagged downloaded whose file is gone, or
                                // checked while Wi-Fi is off, loses the flag.
                                if (cacheItem.downloaded) {
                                    if (!(keepOldFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOldFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateUI = true;
                                }
                                // state is read from the record fetched before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are queued again while online, if downloadable and
                                // not live.
                                if (downloadNew && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!syncingCurrentPlaylist || !isCurrentAudioItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateUI = true;
                                }
                            }
                            // The current item takes the service's live state, tracked or not:
                            // STREAMING or PLAYING while playing, PAUSED while paused, unchanged
                            // otherwise.
                            if (syncingCurrentPlaylist && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updateUI = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flag and the DOWNLOADED state
                    // are reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (keepOldFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadedFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepOldFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateUI = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updateUI;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean uiUpdate = (Boolean) result;
            // Runs on the main thread; the list redraws only when the task was not cancelled and
            // the pass changed something.
            if (!isCancelled() && uiUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
