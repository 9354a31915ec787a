/*
 * Loads, expands and saves one playlist on an IntentService worker thread, handling queued intents
 * one at a time and reporting each outcome through local broadcasts. onHandleIntent dispatches on
 * the action: LOAD goes through loadPlaylist, EXPAND builds a new playlist from four string-array
 * resources and may then call savePlaylist, and SAVE writes the current playlist. Each step
 * records a PlaylistStatus through setStatus, which keeps it in a volatile field for the
 * broadcasts and in shared preferences so readStatus and the is… helpers can query it from any
 * context. The current playlist sits in a static field that load and expand set and that expand
 * and save read. CANCEL is acted on in onStartCommand by raising a flag and cancelling whichever
 * storage or expander is active.
 */
package com.torsatec.virzhaofflinehits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio584252_PlaylistManager extends IntentService {

    /**
     * IntentService needs a name for its worker thread; the simple class name is passed.
     */
    public Audio584252_PlaylistManager() {
        super(Audio584252_PlaylistManager.class.getSimpleName());
    }

    /**
     * The max age of 0 makes loadPlaylist skip the staleness check, so the file is accepted
     * whatever its age. Without this extra, onHandleIntent would fall back to the one-day default.
     */
    static Intent buildLoadIntent(final Context context,
                                  final String filePath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio584252_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist, or null on stale, missing, failed or cancelled loads, setting the
     * matching status first (except on cancel). The reader is kept in the storage field so
     * onStartCommand and onDestroy can cancel it from another thread.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        storage = new Playlist.PlaylistFile();
        if (storage != null) {
            try {
                long loadStarted = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancel is reported by the caller; an error is recorded here.
                if (storage.isCancelled() || storage.hasError()) {
                    if (storage.hasError()) { setStatus(PlaylistStatus.ERROR_LOADING); }
                    return playlist;
                }
                // Age is measured from when the load began. With a max of 86,400,000 ms and a file
                // stamped 25 hours earlier, the age is 90,000,000, which exceeds the max, so STALE
                // is recorded and null returned. A negative age, meaning a timestamp after the
                // load began, also counts as stale.
                long fileAgeMillisecs = loadStarted - storage.timestamp;
                if (maxAgeMilliSecs > 0) {
                    if ((fileAgeMillisecs < 0) || (fileAgeMillisecs > maxAgeMilliSecs)) {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                        return playlist;
                    }
                }
                // The playlist is only read once the load succeeded and the age check passed;
                // FRESH is recorded before AudioService is told.
                playlist = storage.readPlaylist(this);
                status = PlaylistStatus.FRESH;
                setStatus(status);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Both catch paths reach here, record their status and return null.
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Reads the name setStatus stored in the preferences file named TAG and maps it back with
     * valueOf, which throws IllegalArgumentException if the stored string is not a constant name.
     * Without a stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains(PREF_STATUS))) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every ACTION_ constant begins with this prefix, for example getPrefix() + "action.LOAD"
     * equals ACTION_LOAD; the EXTRA_ keys use a different prefix.
     */
    static public String getPrefix() {
        return TAG + ".";
    }

    // Currently loaded playlist
    static private Playlist currentPlaylist;
    /**
     * Set by onHandleIntent after a successful load or expand; EXPAND and SAVE act on whatever
     * this holds when they run.
     */
    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, which keeps its last value until setStatus
     * overwrites it, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread;
     * volatile makes the latest reference and flag visible there. The cancelled flag is never
     * reset within an instance.
     */
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is cancelled on destroy, but not while the status is SAVING, so a
        // write in progress is left to run.
        if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) { expander.cancel(); }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; buildLoadIntent passes 0 to turn the
                // check off.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The cancel flag and the storage state are checked after loading so a cancel
                    // that arrived mid-load is reported as CANCELLED_LOADING, not as a result.
                    if (cancelled ||
                            ((storage != null) && storage.isCancelled()) ||   // If loading cancelled
                            ((expander != null) && expander.isCancelled())) { // If expanding cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio584252_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Notify the receiver the playlist was not loaded
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so the receiver can tell why.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist a previous load or expand stored; without one
                // the status becomes ERROR_EXPANDING.
                Playlist playlist = Audio584252_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing extra leaves the id 0, which getStringArray cannot resolve; it
                    // then throws Resources.NotFoundException.
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, because "".equals(null) is false, so
                    // save can still be true; savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, DEFAULT_SAVE_AFTER_EXPANDING);
                    Playlist expandedResult = null;
                    // A cancel that arrived before expansion started stops here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.title);
                                if (expander != null) {
                                    String files[] = resources.getStringArray(fileResId);
                                    String titles[] = resources.getStringArray(titleResId);
                                    String descriptions[] = resources.getStringArray(descriptionsResId);
                                    String types[] = resources.getStringArray(trackTypeResId);
                                    expander.category = playlist.category;
                                    // The four arrays are handed over together and the expander
                                    // builds a new playlist that keeps the source id, title and
                                    // category.
                                    expandedResult = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // The expander's own state catches a cancel that arrived during expansion.
                    if (((expander != null) && expander.isCancelled())) /* if expanding is cancelled */{
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Notify the receiver the playlist was expanded
                        if (expandedResult != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // EXPANDED is recorded and AudioService told before the broadcast, and
                            // the new playlist replaces the current one.
                            AudioService.onPlaylistExpanded(expandedResult);
                            if (expandedResult != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio584252_PlaylistManager.setCurrentPlaylist(expandedResult);
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedResult.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // Saving happens only after the expanded broadcast, so receivers learn
                            // of the result before the write starts.
                            if (save) {
                                savePlaylist(expandedResult, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist is current, savePlaylist records ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(Audio584252_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling any work still
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Null or empty filenames and a null playlist are rejected with ERROR_SAVING before anything
     * is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The writer replaces storage so a cancel or onDestroy sees the save rather than an
        // earlier load; onDestroy leaves it running because the status is SAVING.
        storage = new Playlist.PlaylistFile(playlist);
        if (storage == null) { return; }
        try {
            storage.write(this, filename);
            // SAVED is recorded only after write returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(ACTION_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The field is set first so the broadcasts that follow report it; commit writes synchronously,
     * so readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * The status sent is whatever setStatus last recorded, so every caller sets the status before
     * calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Notify the receiver of the error
        Intent intent = new Intent();
        intent.setAction(Audio584252_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio584252_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio584252_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio584252_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both as the shared preferences file name and as the prefix of every action string.
     */
    private final static String TAG = "com.torsatec.virzhaofflinehits.Audio584252.PlaylistManager";

    final public static String ACTION_LOAD = TAG + ".action.LOAD";
    final public static String ACTION_EXPAND = TAG + ".action.EXPAND";
    final public static String ACTION_SAVE = TAG + ".action.SAVE";
    final public static String ACTION_CANCEL = TAG + ".action.CANCEL";

    final public static String ACTION_PLAYLIST_LOADED = TAG + ".broadcast.PLAYLIST_LOADED";
    final public static String ACTION_PLAYLIST_EXPANDED = TAG + ".broadcast.PLAYLIST_EXPANDED";
    final public static String ACTION_PLAYLIST_SAVED = TAG + ".broadcast.PLAYLIST_SAVED";
    final public static String ACTION_PLAYLIST_NOT_LOADED = TAG + ".broadcast.PLAYLIST_NOT_LOADED";
    final public static String ACTION_ERROR = TAG + ".broadcast.ERROR";

    /**
     * Senders and receivers must use these constants, since the keys do not share TAG's prefix.
     */
    final public static String EXTRA_FILENAME = "com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILENAME";
    final public static String EXTRA_PLAYLIST_ID = "com.torsatec.virzhaofflinehits.PlaylistManager.extra.PLAYLIST_ID";
    final public static String EXTRA_FILES_RES_ID = "com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILES_RES_ID";
    final public static String EXTRA_TITLES_RES_ID = "com.torsatec.virzhaofflinehits.PlaylistManager.extra.TITLES_RES_ID";
    final public static String EXTRA_DESCRIPTIONS_RES_ID = "com.torsatec.virzhaofflinehits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final public static String EXTRA_TRACK_TYPES_RES_ID = "com.torsatec.virzhaofflinehits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final public static String EXTRA_SAVE_AFTER_EXPANDING = "com.torsatec.virzhaofflinehits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.torsatec.virzhaofflinehits.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = "com.torsatec.virzhaofflinehits.PlaylistManager.extra.STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int before widening to
     * long.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    private final static boolean DEFAULT_SAVE_AFTER_EXPANDING = false;

    /**
     * Key under which setStatus stores and readStatus reads the status name.
     */
    private final static String PREF_STATUS = "STATUS";
}
