/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. The status is kept both in a field and in
 * shared preferences. A load reads a playlist file, checks its age and publishes the result as the
 * static current playlist. An expand takes that current playlist plus four string-array resources
 * and builds a new playlist, optionally saving it; a save writes the current playlist to a file.
 * Cancel requests skip the queue in onStartCommand and signal the active file store or expander,
 * whose fields the worker shares.
 */
package com.torsatec.virzhaofflinehits;

import static com.torsatec.virzhaofflinehits.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio530190_PlaylistManager extends IntentService {
  /**
   * Shared across instances and callers: load and expand replace it on success, expand reads it as
   * its input, save writes it, and the static getter and setter expose it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Holds the last value given to updateStatus; it is volatile because the main thread reads it in
   * onDestroy while the worker thread writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the store in use so that onStartCommand and onDestroy, on the main thread, can mark it
   * cancelled while the worker thread reads or writes it.
   */
  private volatile Playlist.PlaylistFile store;
  /**
   * Holds the expander in use so that a cancel arriving on the main thread can reach it during
   * expand.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set once a cancel arrives and never cleared in this instance, so later queued work in the same
   * service lifetime also sees it.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Audio530190_PlaylistManager() {
    super("Audio530190_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set up here because every broadcast below uses it, and onHandleIntent only runs after
    // onCreate.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cancel is handled here because this runs on the main thread as soon as the intent arrives,
   * while onHandleIntent would only see it after the current job had finished.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // first look for a cancel event
    if ( intent != null
    && ACTION_CANCEL.equals(intent.getAction())
    ) {
      // flag any further work of this service as cancelled
      cancelled = true;
      if (store != null) {
        // tell the playlist file to stop reading or writing
        store.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      }
      if (expander != null) {
        // tell the expander to stop processing
        expander.cancel();
      }
      // stop any further processing by this service
      stopSelf();
    }
    // The cancel intent is still passed on and queued; onHandleIntent then does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // ensure any currently running instance shuts down cleanly
    if (status != PlaylistStatus.SAVING && store != null) {
      // Only a store that is pending or running is marked, and never while status is SAVING, so a
      // write in progress is left to complete.
      if (store.isPending() || store.isRunning()) {
        store.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      }
    }
    // ensure any currently running instance shuts down cleanly
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // extract commands from intent action strings
    if (intent != null) {
      // At most one branch below runs per intent; a missing or unknown action does nothing.
      final String action = intent.getAction();

      // Load a playlist from the file system
      if (ACTION_LOAD.equals(action)) {
        updateStatus(LOADING);
        final String filename =
            intent.getStringExtra(EXTRA_FILENAME);
        // The default of 86400000 ms is 24 hours; a value of 0 or less turns off the age check in
        // loadPlaylist.
        final long maxAgeMillis =
           intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && !"".equals(filename)) {
          // Returns null when the file is missing, stale, unreadable or cancelled; status records
          // which, except for a cancel, which the check below catches.
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // if the loading was cancelled then send an error broadcast and abort
          if (cancelled
          || (store != null && store.isCancelled())
          || (expander != null && expander.isCancelled())
          ) {
            updateStatus(CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }

          // otherwise broadcast the result
          if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }

          } else {
            // Sent for any null result that was not cancelled; EXTRA_STATUS carries the reason,
            // such as NOT_FOUND, STALE or ERROR_LOADING.
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }

        } else {
          // Reached for a null or empty filename, before any file is touched.
          updateStatus(ERROR_LOADING);
          broadcastError(filename, null);
        }

        // Expand an aggregated playlist from resources
      } else if (ACTION_EXPAND.equals(action)) {
        updateStatus(EXPANDING);

        // Expansion works from whatever a load or setCurrentPlaylist last stored; with none it
        // fails at once with ERROR_EXPANDING.
        final Playlist aggregatedPlaylist = currentPlaylist;
        String aggregatedPlaylistId = null;
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        String filename = "";
        boolean saveAfterExpanding = false;

        if (aggregatedPlaylist != null) {
          aggregatedPlaylistId = aggregatedPlaylist.id;
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A missing extra leaves a resource id at 0. A null filename passes this test and is
          // then rejected by savePlaylist, which reports ERROR_SAVING.
          saveAfterExpanding = ! "".equals(filename)
                               && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        } else {
          updateStatus(ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // get an expanded playlist from the aggregated playlist
        Playlist expandedPlaylist = null;
        // A cancel that arrived earlier stops the job before any resource is read.
        if (cancelled) {
          updateStatus(CANCELLED_EXPANDING);
          broadcastError(null, aggregatedPlaylistId);
          return;
        } else {
          String[] files = null;
          String[] titles = null;
          String[] descriptions = null;
          String[] trackTypes = null;
          Resources res = getResources();
          if (res != null) {
            // Stored in the field before use so that a cancel arriving during expand can reach it.
            expander = new Playlist.PlaylistExpander(this, aggregatedPlaylist.id, aggregatedPlaylist.title);
            if (expander != null) {
              // The four arrays come from the ids in the intent and go to expand in this order.
              files = res.getStringArray(filesResId);
              titles = res.getStringArray(titlesResId);
              descriptions = res.getStringArray(descriptionsResId);
              trackTypes = res.getStringArray(trackTypesResId);
              expander.title = aggregatedPlaylist.title;
              expander.author = aggregatedPlaylist.author;
              expander.description = aggregatedPlaylist.description;
              expander.artwork = aggregatedPlaylist.artwork;
              expandedPlaylist =
                expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // if the expansion was cancelled then send an error broadcast and abort
        if (expander != null && expander.isCancelled()) {
          // Checked after expand returns; a cancel during expansion wins over any playlist it
          // produced.
          updateStatus(CANCELLED_EXPANDING);
          broadcastError(null, aggregatedPlaylistId);
          return;
        }

        // otherwise broadcast the result
        if (expandedPlaylist != null) {
          updateStatus(EXPANDED);
          // AudioService is told before the broadcast goes out and before any save.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the aggregated one as current, so a later ACTION_SAVE
            // writes the expanded form.
            currentPlaylist = expandedPlaylist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
          // Runs on the same worker thread after the broadcast, so listeners get PLAYLIST_EXPANDED
          // before PLAYLIST_SAVED or ERROR.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          updateStatus(ERROR_EXPANDING);
          broadcastError(null, aggregatedPlaylistId);
        }

        // Save a playlist to the file system
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
        updateStatus(SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        // Cancel requests are handled in onStartCommand()
      } else if (ACTION_CANCEL.equals(action)) {
        // nothing more to do here
      }
    }
  }

  /**
   * Builds an explicit load request for this service; a max age of 0 turns off the staleness
   * check, so any existing file is accepted.
   */
  static Intent loadIntent(Context context, String filename) {
    Intent result = new Intent(ACTION_LOAD, null, context, Audio530190_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    result.putExtra(EXTRA_MAX_AGE_MILLISECS,
                    0L);
    return result;
  }

  /**
   * Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING when the store was
   * cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    store = new Playlist.PlaylistFile();
    if (store != null) {
      try {
        // Taken before the read, so the age is measured from when the request began.
        long now = System.currentTimeMillis();
        store.load(this, filename);
        if (! store.isCancelled()
        && ! store.hasError()
        ) {
          // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
          // 90000000, over the limit, so STALE and null. A timestamp after now gives a negative
          // age, which also counts as stale.
          long age = now - store.timestamp;
          if (maxAgeMillis > 0
          && (age < 0 || age > maxAgeMillis)
          ) {
            updateStatus(STALE);
          } else {
            // The playlist body is parsed only here; a stale file is never read.
            result = store.readPlaylist(this);
            updateStatus(FRESH);
            AudioService.onPlaylistLoaded(result);
          }
        } else if (store.hasError()) {
          updateStatus(ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        updateStatus(NOT_FOUND);
      } catch (IOException ioe) {
        // Any other IO failure, including one from readPlaylist, gives ERROR_LOADING and a null
        // result.
        ioe.printStackTrace();
        updateStatus(ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * On success it broadcasts PLAYLIST_SAVED and returns. Every other path falls through to
   * ERROR_SAVING and an error broadcast: a null playlist, a null or empty filename, or a failed
   * write.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist != null
    && filename != null && ! "".equals(filename)
    ) {
      updateStatus(SAVING);
      // Replacing store lets a cancel from onStartCommand target this write, while onDestroy
      // leaves it alone because status is SAVING.
      store = new Playlist.PlaylistFile(playlist);
      if (store != null) {
        try {
          store.write(this, filename);
          updateStatus(SAVED);
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
          return;
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }
    updateStatus(ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit blocks until the write is done, so once this returns, readStatus anywhere in the
   * process sees the new value.
   */
  private void updateStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_KEY_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * EXTRA_STATUS takes the current status, so callers set status before calling this; filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Shared prefix for the action and broadcast names built below.
   */
  public static String getPrefix() {
    return "com.torsatec.virzhaofflinehits.Audio530190.PlaylistManager.";
  }

  /**
   * Returns UNKNOWN while nothing is stored; a stored name must match a PlaylistStatus constant
   * for valueOf to succeed.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null
    && prefs.contains(PREFS_KEY_STATUS)
    ) {
       result =
         PlaylistStatus.valueOf(
           prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
         );
    }
    return result;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == EXPANDING;
  }

  /**
   * EXPANDING counts as loading here as well as in isExpanding.
   */
  static boolean isLoading(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == LOADING || status == EXPANDING;
  }

  /**
   * EXPANDING also counts as saving.
   */
  static boolean isSaving(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == SAVING || status == EXPANDING;
  }

  /**
   * The same file that updateStatus writes and readStatus reads.
   */
  static final String PREFS_NAME =
          "com.torsatec.virzhaofflinehits.Audio530190.PlaylistManager";
  static final String PREFS_KEY_STATUS = "STATUS";

  static final String ACTION_LOAD =
          getPrefix() + "action.LOAD";
  /**
   * The extra keys use a different prefix from getPrefix, so senders and receivers must use these
   * constants rather than build the names.
   */
  static final String EXTRA_FILENAME =
          "com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS =
          "com.torsatec.virzhaofflinehits.PlaylistManager.extra.MAX_AGE_MILLISECS";

  static final String ACTION_SAVE =
          getPrefix() + "action.SAVE";

  static final String ACTION_EXPAND =
          getPrefix() + "action.EXPAND";
  static final String EXTRA_FILES_RES_ID =
          "com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID =
          "com.torsatec.virzhaofflinehits.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID =
          "com.torsatec.virzhaofflinehits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID =
          "com.torsatec.virzhaofflinehits.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  static final String ACTION_CANCEL =
          getPrefix() + "action.CANCEL";

  static final String EXTRA_STATUS =
          "com.torsatec.virzhaofflinehits.PlaylistManager.extra.STATUS";
  static final String EXTRA_PLAYLIST_ID =
          "com.torsatec.virzhaofflinehits.PlaylistManager.extra.PLAYLIST_ID";

  static final String EXTRA_SAVE_AFTER_EXPANDING =
          "com.torsatec.virzhaofflinehits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  static final String BROADCAST_PLAYLIST_LOADED =
          getPrefix() + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED =
          getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  static final String BROADCAST_PLAYLIST_EXPANDED =
          getPrefix() + "broadcast.PLAYLIST_EXPANDED";

  static final String BROADCAST_PLAYLIST_SAVED =
          getPrefix() + "broadcast.PLAYLIST_SAVED";

  /**
   * Sent for every failed or cancelled load, expand or save.
   */
  static final String BROADCAST_ERROR =
          getPrefix() + "broadcast.ERROR";


}
