/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. A load reads a playlist file, rejects
 * it as stale when its timestamp falls outside the allowed age, and stores the result in a static
 * field. Expand and save later read that field, and an expand can chain into a save. Each step
 * records a PlaylistStatus in a field and in shared preferences so other components can poll it
 * through readStatus, and reports its outcome through local broadcasts. A cancel request is
 * handled on the main thread in onStartCommand, which flags the running loader or expander.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio584247_PlaylistManager extends IntentService {
    /**
     * Reader or writer for the current playlist file, held in a field so a cancel can reach it;
     * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses it on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Expander for the current expand request, cancelled from the main thread in the same way as
     * loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Latest step outcome, mirrored to shared preferences by setStatus and copied into error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set when a cancel intent arrives and never cleared, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives a single request: load and expand write it, and expand and
     * save read it.
     */
    private static Playlist loadedPlaylist;

    public Audio584247_PlaylistManager() {
        super("Audio584247_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created for saving is not flagged while status is SAVING, so only a pending or
        // running load is cancelled here.
        if (this.status != PlaylistStatus.SAVING &&
                this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            // cancel currently running loader if any:
            this.loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because onHandleIntent processes intents one
        // at a time, so a queued cancel would only be seen after the current request had finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio584247_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, a cancel included, still goes on to the worker queue; onHandleIntent does
        // nothing for the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String playlistId;
        String filename;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        boolean saveAfterExpanding;

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // load Playlist from a File:
            this.setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
            // load a cached version if not older than 24 hrs:
            final long maxAgeMillis = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS,
                    MILLISECS_24_HOURS);
            // An empty or absent filename fails at once with ERROR_LOADING, without creating a
            // loader.
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            // Returns null for a missing, stale, unreadable or cancelled file and sets the status
            // for the first three cases.
            final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after the load returns because the flags can be set from the
            // main thread at any moment during it, so a cancelled load reports CANCELLED_LOADING
            // even if a playlist was read.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                // broadcast PLAYLIST_LOADED event
                final Intent broadcast = new Intent();
                broadcast.setAction(Audio584247_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast is sent so receivers that call getLoadedPlaylist see
                // the new playlist.
                Audio584247_PlaylistManager.setLoadedPlaylist(playlist);
                broadcast.putExtra(Audio584247_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
                broadcast.putExtra(Audio584247_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(broadcast);
            } else {
                // broadcast error result
                final Intent broadcast = new Intent();
                broadcast.setAction(Audio584247_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra, such as STALE or NOT_FOUND, lets receivers tell an outdated
                // cache from a missing or unreadable file.
                broadcast.putExtra(Audio584247_PlaylistManager.EXTRA_STATUS, this.status.name());
                broadcast.putExtra(Audio584247_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = Audio584247_PlaylistManager.getLoadedPlaylist();
            // Expanding needs a playlist from an earlier load or expand.
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            playlistId = playlist.id;

            // Ids of the string-array resources whose contents are handed to the expander.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
            // The flag must be set and the filename must not be empty; a null filename leaves
            // saving on, and savePlaylist then reports ERROR_SAVING.
            saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Catches a cancel that arrived before expansion began; a cancel during expansion is
            // seen through expander.isCancelled below.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.id);
                return;
            } else if(playlist != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.title);
                    if (this.expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Runs on this worker thread until it finishes or is cancelled from the
                        // main thread.
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            // AudioService is told first, then the static playlist is replaced and the EXPANDED
            // broadcast sent; an optional save runs last on this same thread.
            if (expandedPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // broadcast PLAYLIST_EXPANDED event
                if (expandedPlaylist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(Audio584247_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio584247_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                    broadcast.putExtra(Audio584247_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }

                if (saveAfterExpanding) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // save Playlist to a File:
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is held statically, which is null if nothing has been
            // loaded, and savePlaylist then reports ERROR_SAVING.
            this.savePlaylist(Audio584247_PlaylistManager.getLoadedPlaylist(),
                    intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Loads the file through a new PlaylistFile kept in loader so a cancel can reach it, checks
     * its timestamp against the age limit, and only then reads the Playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistFile();
        if (this.loader == null) {
            return null;
        }
        try {
            // The time is taken before loading, so the time the load itself takes does not count
            // toward the file's age.
            final long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled load returns null without changing the status, which stays LOADING until
            // onHandleIntent replaces it.
            if (this.loader.isCancelled() || this.loader.hasError()) {
                if (this.loader.hasError()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            final long age = now - this.loader.timestamp;
            // A maxAgeMillis of 0 or less skips the check. With the 24-hour default, a file
            // stamped 25 hours ago has age 90,000,000 ms, above 86,400,000, so it is STALE; a
            // timestamp in the future gives a negative age and is also STALE.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = this.loader.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fe) {
            // This catch comes before the one for IOException, its superclass, so a missing file
            // reports NOT_FOUND rather than ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ie) {
            ie.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Writes through a new PlaylistFile stored in loader; onDestroy leaves it alone while status
     * is SAVING. A null playlist or a null or empty filename fails with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // Set again here because the expand path calls this method without passing through the
        // SAVE branch.
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistFile(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);

            // broadcast result
            final Intent broadcast = new Intent();
            broadcast.setAction(Audio584247_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(Audio584247_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
            this.broadcastManager.sendBroadcast(broadcast);
        } catch (IOException ie) {
            ie.printStackTrace();

            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Builds an explicit intent for this class carrying the LOAD action and the given filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio584247_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        // a max age of 0 disables the staleness check:
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * commit() writes synchronously, so the stored status is current for readStatus callers as
     * soon as this returns; this blocking call runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored, and otherwise parses the stored enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(
                Audio584247_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the last stored status, which stays LOADING or EXPANDING until a later
     * step records another value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio584247_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio584247_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio584247_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio584247_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return Audio584247_PlaylistManager.loadedPlaylist;
    }

    /**
     * Sends an ERROR broadcast with the current status name; the filename and playlist id extras
     * are added only when they are non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Audio584247_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio584247_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(Audio584247_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Audio584247_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private static final String PACKAGE_PREFIX = "com.torsatec.virzhaofflinehits.Audio584247.PlaylistManager.";
    public static String getPackagePrefix() { return Audio584247_PlaylistManager.PACKAGE_PREFIX; }

    private static final String PREFS_NAME = "com.torsatec.virzhaofflinehits.Audio584247.PlaylistManager";

    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS =
                "com.torsatec.virzhaofflinehits.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.torsatec.virzhaofflinehits.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
                "com.torsatec.virzhaofflinehits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torsatec.virzhaofflinehits.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
                "com.torsatec.virzhaofflinehits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
                "com.torsatec.virzhaofflinehits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
                PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String PREFS_KEY_STATUS = "STATUS";
    private static final String EXTRA_STATUS = "com.torsatec.virzhaofflinehits.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, the default age limit for LOAD requests that carry no
     * max-age extra.
     */
    private static final long MILLISECS_24_HOURS = 24 * 3600 * 1000L;
}
