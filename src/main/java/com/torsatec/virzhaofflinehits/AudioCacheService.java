/*
 * Runs as an Android service that owns one active AudioCacheMap of audio items keyed by source
 * URI, and drives helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) by starting them with intents. It learns their results from local broadcasts
 * and re-announces them as AudioCache broadcasts for the rest of the app. A static registry holds
 * maps by cache filename, and maps are registered there before a save or load is started. Each
 * download started by downloadFile raises activeDownloads and puts the service in the foreground.
 * Each DOWNLOADED, CANCELLED or ERROR event counts one off again, and at zero the service saves if
 * changed and leaves the foreground. Saves and loads are kept to one per filename by
 * savingFileName and loadingFileName, and lastModifiedTime against lastSavedTime decides whether
 * anything is unsaved.
 */
package com.torsatec.virzhaofflinehits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService — foreground service that coordinates downloads, caching,
 * persistence and broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /** Static map of cache maps keyed by filename. */
    private static Map<String, AudioCacheMap> cacheMaps;

    // ── State ────────────────────────────────────────────────────────────
    private String currentFileName = "";
    /**
     * Name of a cache file that is loaded as soon as the running save ends in SAVED, CANCELLED or
     * ERROR. An empty string means nothing is waiting.
     */
    private String queuedFileName   = "";
    /**
     * URIs whose downloads this service is counting. The set is created lazily by
     * addPendingDownload and set back to null when its last entry is removed, so null, not an
     * empty set, means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by downloadFile and not yet counted off by a terminal event. It
     * is clamped at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Cache file the plain loader is working on. startLoading skips a name equal to it, and only
     * loader CANCELLED and error events with this name are acted on. It is reset to empty when the
     * load ends.
     */
    private String loadingFileName;
    /**
     * Cache file the saver is working on. startSaver refuses to start a second save of the same
     * name, and only saver events carrying this name are handled.
     */
    private String savingFileName;
    /**
     * Millisecond stamps compared by hasUnsavedChanges. Status changes and loads set the first,
     * and a SAVED event sets the second. For example, modified at 1000 and saved at 900 means
     * unsaved, and a SAVED at 1200 clears that.
     */
    private long lastModifiedTime, lastSavedTime;

    // ── Services ─────────────────────────────────────────────────────────
    private NotificationManager notificationManager;
    /**
     * Local broadcast manager set in onCreate. Every receiver and every broadcast helper goes
     * through it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Single notification builder, created on first use by getNotificationBuilder and shared by
     * the foreground notification and the progress updates.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Outside listener that receives each status change after the STATUS_CHANGE broadcast has gone
     * out, when it is non-null.
     */
    private AudioCacheApi.StatusListener statusListener;

    // ── Receivers ────────────────────────────────────────────────────────
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onCreate registers
     * the receivers and onDestroy unregisters them and nulls the fields.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    // ── Static registry ─────────────────────
    /** Registers or removes a cache map for the given filename in the static registry. */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // Null or empty names are ignored, so the registry never holds an empty key.
        if (filename == null || filename.length() <= 0) return;
        // Created lazily on first registration. A ConcurrentHashMap rejects null values, which is
        // why a null map is turned into a removal below.
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (map != null) cacheMaps.put(filename, map);
            else cacheMaps.remove(filename);
        }
    }

    /** Look up a cache map by filename from the static registry. */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, before any map has been registered, or when the
        // name has no entry.
        if (filename != null && filename.length() > 0
            && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    // ── Deletion tracking ────────────────────────────────────────────────
    private AudioCacheMap.DeleteListener deleteListener = (filename, path, didDelete) -> {
        // Called by the map after it tries to remove a file. On success it broadcasts DELETED for
        // the name and path; on failure it broadcasts ERROR with a localized message that names
        // the path.
        if (didDelete) broadcastDeleted(filename, path);
        else broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, path));
    };
    /**
     * Active map, created when the field is initialized so it exists before onCreate.
     * switchCurrent and a merging LOADED replace it, and onDestroy sets it to null, which is why
     * the API methods check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    // ── Status change dispatch ────────────────────────────────────────────
    // This listener is set on the active AudioCacheMap; it records the change
    // time, broadcasts the new status and forwards it to statusListener.
    private StatusListener internalStatusListener = (fileName, status) -> {
        // The stamp makes hasUnsavedChanges true until the next SAVED from the saver arrives.
        lastModifiedTime = System.currentTimeMillis();
        Intent broadcast = new Intent();
        broadcast.setAction("com.torsatec.virzhaofflinehits.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name string, so a receiver can turn it back with
        // CacheState.valueOf.
        broadcast.putExtra("com.torsatec.virzhaofflinehits.extra.STATUS", status.name());
        broadcast.putExtra("com.torsatec.virzhaofflinehits.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcast);
        // The outside listener is called only after the local broadcast has been sent.
        if (statusListener != null) statusListener.onStatusChanged(fileName, status);
    };

    // ── Service lifecycle ────────────────────────────────────────────────

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    /**
     * onCreate order matters: the broadcast manager must exist before the receivers are
     * registered, and the map must have its status listener before any event can change an item.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The notification manager is used for the channel here and later for progress
        // notifications.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Ensure notification channel exists on Android O+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The "audio_cache" channel id must match the one used in getNotificationBuilder. It
            // is created only on Android O and later, where a channel is required; it has low
            // importance and is hidden from the lock screen, with no badge, lights or vibration.
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // If the field holds nothing usable, a fresh map wired to deleteListener takes its place.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        // Attaching the internal listener makes every state change on the map stamp
        // lastModifiedTime and go out as a broadcast.
        cacheMap.statusListener = internalStatusListener;

        // Register broadcast receivers
        if (downloaderReceiver == null) {
            // Listens for all five FileDownloader events: DOWNLOADED, DOWNLOADING, PROGRESS,
            // CANCELLED and ERROR.
            IntentFilter filter = new IntentFilter("com.torsatec.virzhaofflinehits.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torsatec.virzhaofflinehits.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torsatec.virzhaofflinehits.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.torsatec.virzhaofflinehits.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torsatec.virzhaofflinehits.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // Registers for the saver's results and resets savingFileName so no save counts as
        // running.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torsatec.virzhaofflinehits.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torsatec.virzhaofflinehits.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torsatec.virzhaofflinehits.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        // Registers for the loader's results and resets loadingFileName so no load counts as
        // running.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torsatec.virzhaofflinehits.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torsatec.virzhaofflinehits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.torsatec.virzhaofflinehits.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torsatec.virzhaofflinehits.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // Registers for the results of AudioCacheUpdater, which records downloads that finished
        // for a cache file other than the active one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torsatec.virzhaofflinehits.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.torsatec.virzhaofflinehits.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.torsatec.virzhaofflinehits.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first so no event can touch state while teardown runs. A final
     * save is then started, and the map is detached from the service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the name here matters: otherwise startSaver, called from saveIfChanged
            // below, would refuse a save of the same file that was already running.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save goes to currentFileName, and startSaver registers the map under that name
        // first.
        saveIfChanged();
        // The map may stay reachable through the static registry, so its listeners are cleared to
        // stop it calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() { super.onLowMemory(); }

    @Override
    public void onTaskRemoved(Intent rootIntent) { super.onTaskRemoved(rootIntent); }

    /** Handles save, load, download and delete requests. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent that has an action. An unknown action falls through with no
        // effect.
        String action = intent.getAction();
        if (action.equals("com.torsatec.virzhaofflinehits.AudioCache.action.START")) {
            // No-op: service started but no specific action
        } else if (action.equals("com.torsatec.virzhaofflinehits.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the active file. If that is empty too,
            // startSaver returns without doing anything.
            String filename = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always asks for a save.
            // startSaver still skips it if the same file is already being saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.torsatec.virzhaofflinehits.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                startSaver(filename, cacheMap);
        } else if (action.equals("com.torsatec.virzhaofflinehits.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to the active file. startLoading ignores an empty name and a
            // file that is already loading.
            String filename = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            startLoading(filename);
        } else if (action.equals("com.torsatec.virzhaofflinehits.AudioCache.action.SET_ITEM")) {
            // No-op
        } else if (action.equals("com.torsatec.virzhaofflinehits.AudioCache.action.DOWNLOAD")) {
            // AUTOPLAY_INTENT is optional and is passed through to the downloader so it can be
            // fired once the file arrives.
            String fromUri = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torsatec.virzhaofflinehits.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torsatec.virzhaofflinehits.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torsatec.virzhaofflinehits.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.torsatec.virzhaofflinehits.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI");
            // The boolean result is dropped here; the outcome reaches listeners only through the
            // DELETED or ERROR broadcasts.
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY means the system does not recreate the service to redeliver these
        // commands if its process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) { return true; }

    /** Persist cache to disk if there are pending changes. */
    private void saveIfChanged() {
        // Saves only when something changed after the last SAVED. The save is under
        // currentFileName, which startSaver ignores if empty.
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    // ── Broadcast receivers ──────────────────────────────────────────────

    /** Receives download progress/completed/error events from FileDownloader. */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * An event concerns this service when its AUDIO_CACHE_FILENAME equals the active file, or
         * when the active map tracks the URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String receivedFileName = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.AUDIO_CACHE_FILENAME");
            // downloadFile stamps currentFileName into each request. For example, a download
            // started under "a.cache" that finishes after a switch to "b.cache" arrives with
            // matchesCurrent false.
            boolean matchesCurrent = receivedFileName != null && receivedFileName.equals(currentFileName);
            if ("com.torsatec.virzhaofflinehits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI");
                // An event without a source URI cannot be tied to any item, so handling stops.
                if (from == null || from.length() <= 0) return;
                // Marks the item as downloading and counts it as pending; the ArraySet ignores a
                // duplicate add. The event is then re-announced as an AudioCache DOWNLOADING
                // broadcast.
                if (matchesCurrent || cacheMap.contains(from)) {
                    String toPath = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.TO_PATH");
                    cacheMap.setState(from, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(from);
                    broadcastDownloading(from, toPath);
                }
            }
            if ("com.torsatec.virzhaofflinehits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI");
                if (from == null || from.length() <= 0) return;
                if (matchesCurrent || cacheMap.contains(from)) {
                    String toPath = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.TO_PATH");
                    // The downloaded flag is set together with the state, so isDownloaded and
                    // getPath can answer for the file later.
                    cacheMap.setDownloaded(from, true);
                    cacheMap.setState(from, CacheItem.CacheState.DOWNLOADED);
                    // Autoplay is fired only if the event says so and carries the PendingIntent. A
                    // cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.torsatec.virzhaofflinehits.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.torsatec.virzhaofflinehits.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Autoplay target is gone; nothing to do.
                            }
                        }
                    }
                    // This is worked out before the URI leaves the pending set, since isPending
                    // would be false after the removal.
                    boolean removeFromPending = matchesCurrent || isPending(from);
                    // Keeps the rule that an empty pending set is stored as null.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads != null && pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Listeners hear DOWNLOADED before the count drops and any save starts.
                    broadcastDownloaded(from, toPath);
                    // When the last counted download ends, the count is clamped at zero, changes
                    // are saved, and stopForeground(true) removes the download notification.
                    if (removeFromPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Downloads started for another cache file are recorded there by AudioCacheUpdater
                String fromUri = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI");
                // An event for the active file is fully handled above. Any other event is passed
                // on to AudioCacheUpdater, including one whose URI the active map also tracks. For
                // example, a file started under "a.cache" while "b.cache" is active is forwarded
                // with KEY set to the URI and PATH set to the target path.
                if (matchesCurrent) return;
                String toPath = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.TO_PATH");
                // The updater is started only when the cache filename, the source URI and the
                // target path are all present.
                if (receivedFileName == null || receivedFileName.isEmpty()) return;
                if (fromUri == null || fromUri.isEmpty()) return;
                if (toPath == null || toPath.isEmpty()) return;
                // An explicit intent with the SET_DOWNLOADED action, aimed at the
                // AudioCacheUpdater class.
                Intent updateIntent = new Intent("com.torsatec.virzhaofflinehits.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                        AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                // Every extra of the downloader event is copied first, and then the filename, KEY
                // and PATH are set on top of them.
                if (intent != null) updateIntent.putExtras(intent.getExtras());
                updateIntent.putExtra("com.torsatec.virzhaofflinehits.extra.AUDIO_CACHE_FILENAME", receivedFileName);
                updateIntent.putExtra("com.torsatec.virzhaofflinehits.extra.KEY", fromUri);
                updateIntent.putExtra("com.torsatec.virzhaofflinehits.extra.PATH", toPath);
                // ContextCompat uses startForegroundService on Android O and later and plain
                // startService below that.
                ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                return;
            }
            if ("com.torsatec.virzhaofflinehits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI");
                // A progress event is shown only for the active file or for a URI the active map
                // tracks.
                if (from == null || from.length() <= 0 || (!matchesCurrent && !cacheMap.contains(from))) return;
                // Missing byte counts default to zero.
                long progress = intent.getLongExtra("com.torsatec.virzhaofflinehits.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.torsatec.virzhaofflinehits.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.TO_PATH");
                String outputTo = "";
                if (path != null) {
                    outputTo = path;
                    // Only the file name is shown: "dir/sub/song.mp3" becomes "song.mp3".
                    int slash = outputTo.lastIndexOf('/');
                    // If there is no '/', a backslash is tried instead. With neither, the whole
                    // path is shown.
                    if (slash < 0) slash = outputTo.lastIndexOf('\\');
                    if (slash >= 0) outputTo = outputTo.substring(slash + 1);
                }
                // Uses the shared builder, so the text and progress set here stay on it until the
                // next use overwrites them.
                NotificationCompat.Builder builder = getNotificationBuilder()
                    .setContentText(outputTo)
                    .setProgress((int) total, (int) progress, false);
                Notification notif = builder.build();
                // Uses the same id as startForeground in downloadFile, so each update replaces the
                // foreground notification in place.
                notificationManager.notify(R.id.audio_download_notification, notif);
                return;
            }
            if ("com.torsatec.virzhaofflinehits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from   = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI");
                if (from == null || from.length() <= 0 || (!matchesCurrent && !cacheMap.contains(from))) return;
                // The item is marked CANCELLED whether or not this service counted the download.
                cacheMap.setState(from, CacheItem.CacheState.CANCELLED);
                // Worked out before the removal, for the same reason as in the DOWNLOADED case.
                boolean wasCurrent = matchesCurrent || isPending(from);
                if (wasCurrent) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads != null && pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    // Counting off works exactly as in the DOWNLOADED case: at zero the service
                    // saves and leaves the foreground.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.torsatec.virzhaofflinehits.FileDownloader.broadcast.ERROR".equals(action)) {
                String from  = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI");
                if (from == null || from.length() <= 0 || (!matchesCurrent && !cacheMap.contains(from))) return;
                // The item is marked ERROR, and the error is re-announced with the downloader's
                // message if there is one, or as a generic error otherwise.
                cacheMap.setState(from, CacheItem.CacheState.ERROR);
                String errorMsg = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.ERROR_MESSAGE");
                if (errorMsg != null && errorMsg.length() > 0) broadcastError(errorMsg);
                else broadcastError();
                // Counting off works as for DOWNLOADED and CANCELLED, so a failed download still
                // releases the foreground.
                boolean wasCurrent = matchesCurrent || isPending(from);
                if (wasCurrent) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads != null && pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /** Receives saved/cancel/error events from AudioCacheUpdater. */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * The updater reports downloads that were recorded into another cache file. Only keys
         * still pending here change the count; other keys are only announced or ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torsatec.virzhaofflinehits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.KEY");
                // An event without a KEY is ignored.
                if (key == null || key.length() <= 0) return;
                String toPath = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.PATH");
                // Autoplay is fired only if the event says so and carries the PendingIntent. A
                // cancelled PendingIntent is ignored.
                if (intent.getBooleanExtra("com.torsatec.virzhaofflinehits.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.torsatec.virzhaofflinehits.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Autoplay target is gone; nothing to do.
                        }
                    }
                }
                // Both branches broadcast DOWNLOADED, but only a pending key is removed from the
                // set and counted off.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads != null && pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, toPath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else broadcastDownloaded(key, toPath);
                return;
            }
            // A cancel only releases the count. No AudioCache broadcast is sent for it.
            if ("com.torsatec.virzhaofflinehits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads != null && pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            // An updater error only releases the count. No AudioCache ERROR broadcast is sent for
            // it.
            if ("com.torsatec.virzhaofflinehits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads != null && pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /** Receives save/cancel/error events from AudioCacheSaver. */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Events are matched against savingFileName, so results for any other or stale file are
         * ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torsatec.virzhaofflinehits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The save time is the moment the event arrives, so changes stamped before it
                    // count as saved and later ones do not.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // The running save is marked as finished before any queued load starts.
                    savingFileName = "";
                    // A load that was waiting on this save now starts. startLoading also clears a
                    // matching queue entry itself.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            } 
            // A cancelled save leaves lastSavedTime alone, so the changes still count as unsaved,
            // and a queued load still goes ahead.
            if ("com.torsatec.virzhaofflinehits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            // A failed save sends a generic error, leaves the changes unsaved, and still releases
            // a queued load.
            if ("com.torsatec.virzhaofflinehits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
        }
    }

    /** Receives load/not-found/cancel/error events from AudioCacheLoader. */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED events come in two kinds. Those with MERGE_AND_DELETE come from loadCache and
         * fold another file into the active map; those without come from startLoading for the
         * active file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torsatec.virzhaofflinehits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.torsatec.virzhaofflinehits.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        // A merge of the active file into itself is skipped, and so is an empty
                        // name. success stays false, so no LOADED broadcast is sent.
                        if (filename == null || filename.length() <= 0 || filename.equals(currentFileName)) {
                        } else {
                            // The map registered under the merged file's name is used. If there is
                            // none, nothing changes.
                            AudioCacheMap loaded = getCacheMap(filename);
                            if (loaded != null) {
                                // The map from the registry is wired to this service, gets the
                                // active map's items merged in, and then becomes the active map
                                // under currentFileName.
                                loaded.deleteListener = deleteListener;
                                loaded.statusListener = internalStatusListener;
                                if (loaded != cacheMap && cacheMap != null) loaded.mergeFrom(cacheMap);
                                cacheMap = loaded;
                                registerCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath points into the app's private files directory.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                // The merged cache file is deleted; the result is ignored.
                                if (file.exists())
                                    new FileDeleter(didDelete -> {}).execute(path);
                                // The name is marked as not found, so loadCache will not ask the
                                // loader for this file again.
                                markNotFound(AudioCacheService.this, filename);
                                // The merged file's entry leaves the registry, since its contents
                                // now live under the active name.
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping a change makes the merged data count as unsaved, so the
                            // next saveIfChanged writes it under the active name.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // switchCurrent takes the map now registered under this name and
                        // re-attaches the listeners. It merges the previous active map in only if
                        // that is a different object.
                        switchCurrent(filename, true);
                        // A queued request for the file just loaded is dropped.
                        if (filename.equals(queuedFileName)) queuedFileName = "";
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.torsatec.virzhaofflinehits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FILENAME");
                // Only the load being tracked is announced as cancelled.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.torsatec.virzhaofflinehits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FILENAME");
                // A merge source that does not exist is remembered in preferences without any
                // broadcast. A tracked plain load ends with a generic error instead.
                if (intent.getBooleanExtra("com.torsatec.virzhaofflinehits.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.torsatec.virzhaofflinehits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FILENAME");
                // Errors during a merge load are ignored silently. A tracked plain load ends with
                // a generic error.
                if (intent.getBooleanExtra("com.torsatec.virzhaofflinehits.extra.MERGE_AND_DELETE", false)) return;
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    // ── AudioCacheApi implementation ─────────────────────────────────────

    @Override
    public final void setStatus(String fileName, CacheItem.CacheState status) {
        // Sets the state of the item under this key. Nothing happens when there is no active map.
        if (cacheMap != null) cacheMap.setState(fileName, status);
    }

    @Override
    public final boolean queueDownload(String fromUri) {
        // Same as downloadFile with no overwrite, no autoplay and no play intent.
        return downloadFile(fromUri, false, false, null);
    }

    /** Start a foreground download for `fromUri` and optionally autoplay when done. */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        // A URI that is already pending reports success without a second request or a second
        // count. isPending handles a null URI.
        if (isPending(fromUri)) return true;
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;
        // Without overwrite, an item that is already downloaded and whose file still exists is
        // only marked READY and announced as ALREADY_IN_CACHE. It is not counted and the service
        // does not enter the foreground. If the file is gone, a fresh download follows.
        if (!overwrite && cacheMap.isDownloaded(fromUri)) {
            String existingPath = cacheMap.getPath(fromUri);
            if (new File(existingPath).exists()) {
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                Intent cachedIntent = new Intent();
                cachedIntent.setAction("com.torsatec.virzhaofflinehits.AudioCache.broadcast.ALREADY_IN_CACHE");
                cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cachedIntent.putExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI", fromUri);
                cachedIntent.putExtra("com.torsatec.virzhaofflinehits.extra.TO_PATH", existingPath);
                broadcastManager.sendBroadcast(cachedIntent);
                return true;
            }
        }
        // When offline, the method returns false before any state, count or notification changes.
        if (!NetworkState.isOnline()) return false;
        // Counted, and in the foreground, only once a download really starts: the downloader's
        // DOWNLOADED, CANCELLED or ERROR event counts it off again.
        Notification notif = getNotificationBuilder()
            .setContentText("")
            .build();
        // The count rises and the foreground starts before the request is sent. The notification
        // id matches the one used for progress updates.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notif);
        cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
        // mkdirs returns false when the directory already exists, and that result is not needed
        // here.
        new File(cacheMap.getDirectory()).mkdirs();
        // The new path is stored in the map before the request is built, so TO_PATH reads it back
        // from the map.
        String toPath = cacheMap.makePath(fromUri);
        cacheMap.setPath(fromUri, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI", fromUri);
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.AUTOPLAY", autoplay);
        // The active file name travels with the request and returns in the downloader's events,
        // where it becomes matchesCurrent.
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.TIMESTAMP", System.currentTimeMillis());
        if (playIntent != null) intent.putExtra("com.torsatec.virzhaofflinehits.extra.AUTOPLAY_INTENT", playIntent);
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.OVERWRITE", overwrite);
        // text/html is listed as a MIME type the downloader should not accept.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.torsatec.virzhaofflinehits.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // The URI is marked pending once the request has been sent. Events arrive later on the
        // main thread, after this method returns.
        addPendingDownload(fromUri);
        return true;
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // A cancel request is sent only while the item is QUEUED or DOWNLOADING. The count is
        // adjusted when the downloader's CANCELLED event comes back.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return;
        CacheItem.CacheState state = cacheMap.getState(fromUri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.torsatec.virzhaofflinehits.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI", fromUri);
            intent.putExtra("com.torsatec.virzhaofflinehits.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.torsatec.virzhaofflinehits.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    @Override
    public final boolean deleteCachedFile(String fromUri) {
        // Returns false without doing anything when there is no map, the URI is empty, the device
        // is offline, or the item is not marked downloaded.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkState.isOnline()
                && cacheMap.isDownloaded(fromUri)) {
            String path = cacheMap.getPath(fromUri);
            // An item with no stored path is reported as handled and left unchanged.
            if (path == null || path.length() <= 0) {
                return true;
            } else if (!new File(path).exists()) {
                cacheMap.setDownloaded(fromUri, false);
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                return true;
            } else {
                // File exists — delete it in a background task. The item is cleared in the map
                // it was found in, which onDestroy or a switch of file may take from cacheMap.
                final AudioCacheMap map = cacheMap;
                // The callback runs when the background delete finishes. Only a successful delete
                // resets the item and broadcasts DELETED.
                new FileDeleter(didDelete -> {
                    if (didDelete) {
                        map.setDownloaded(fromUri, false);
                        map.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastDeleted(fromUri, path);
                    } else {
                        broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        // When there is no active map, CacheItem.empty() is returned instead of null.
        if (cacheMap != null) return cacheMap.getItem(fromUri);
        else return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) return cacheMap.contains(fromUri);
        else return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) return cacheMap.isDownloaded(fromUri);
        else return false;
    }

    @Override
    public final String getCachedPath(String fromUri) {
        // When there is no active map, an empty string is returned, not null.
        if (cacheMap != null) return cacheMap.getPath(fromUri);
        return "";
    }

    @Override
    public final void loadCache(String filename) {
        // Expects a non-null filename; an empty one does nothing.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                // Reads the "notfound_" flag for this name from the "AudioCacheService"
                // preferences, which markNotFound sets.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            // Skips files known to be missing and the active file. Any other file is loaded with
            // MERGE_AND_DELETE, so its LOADED event merges it into the active map and deletes the
            // file.
            if (!(notFound || filename.equals(currentFileName))) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.torsatec.virzhaofflinehits.extra.FILENAME", filename);
                loaderIntent.putExtra("com.torsatec.virzhaofflinehits.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    @Override
    public final void setDownloadedFlag(String fromUri, boolean downloaded) {
        // Sets only the downloaded flag; the item's state stays as it is.
        if (cacheMap != null) cacheMap.setDownloaded(fromUri, downloaded);
    }

    @Override
    public final void setActiveFile(String filename) {
        // Expects a non-null filename; an empty one does nothing. There are three cases: the file
        // is already active, there is an active file to save first, or there is no active file
        // yet.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // Already active — no-op
                if (filename.equals(currentFileName)) return;
                // For example, with "a" active, setActiveFile("b") registers and saves "a", then
                // switches to b's registered map, or to a new empty map while "b" loads. The two
                // maps are not merged.
                if (currentFileName != null && currentFileName.length() > 0) {
                    // Save current cache before switching to a different file
                    registerCacheMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                    switchCurrent(filename, false);
                    return;
                }
                // No current file — load new file and merge existing downloads
                switchCurrent(filename, true);
            } else {
                // No cache map — just switch
                switchCurrent(filename, false);
            }
        }
    }

    @Override
    public final void setProgress(String fileName, int progress) {
        // Passes the progress to the map. Nothing happens when there is no active map.
        if (cacheMap != null) cacheMap.setProgress(fileName, progress);
    }

    // ── Cache file management ────────────────────────────────────────────

    /** Start cache saver service, unless the same file is already being saved. */
    private void startSaver(String filename, AudioCacheMap map) {
        // A save needs a name and a map, and is skipped when the same file is already being saved.
        if (filename == null || filename.length() <= 0) return;
        if (map == null || filename.equals(savingFileName)) return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the name before the saver starts, and savingFileName is set
        // so that later saver events for this name are accepted.
        registerCacheMap(filename, map);
        saverIntent.putExtra("com.torsatec.virzhaofflinehits.extra.FILENAME", filename);
        savingFileName = filename;
        // ContextCompat uses startForegroundService on Android O and later and plain startService
        // below that.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /** Start AudioCacheLoader for the given cache file unless it is already loading. */
    final void startLoading(String filename) {
        // Null, empty, or already loading names are ignored.
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFileName)) return;
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.torsatec.virzhaofflinehits.extra.FILENAME", filename);
        // The name is set before the request goes out, so the loader's events for it are accepted.
        loadingFileName = filename;
        startService(loaderIntent);
        // Starting a load satisfies a queued request for the same file.
        if (filename.equals(queuedFileName)) queuedFileName = "";
    }

    /** Switch to a different cache file. If `merge` is true, merges the old cache map into the loaded one. */
    private void switchCurrent(String filename, boolean merge) {
        // With no registered map, an empty map (or, to merge, the map in use) is registered under
        // the name and a load is started, and the loaded data is applied later when LOADED
        // arrives. A registered map is reused and its listeners are re-attached to this service.
        AudioCacheMap loaded = getCacheMap(filename);
        // When nothing is registered yet, the map that stands in for the file is registered right
        // away, before its LOADED event arrives.
        if (loaded == null) {
            // Without a merge, a new empty map replaces the active one.
            if (!merge || cacheMap == null) cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = internalStatusListener;
            registerCacheMap(filename, cacheMap);
            startLoading(filename);
        } else {
            loaded.deleteListener = deleteListener;
            loaded.statusListener = internalStatusListener;
            if (merge && cacheMap != null && loaded != cacheMap)
                loaded.mergeFrom(cacheMap);
            cacheMap = loaded;
        }
        // The active name changes only after the map is in place. A plain LOADED event for this
        // file is matched against it later.
        currentFileName = filename;
    }

    /** Whether the in-memory cache map has modifications not yet flushed to disk. */
    private boolean hasUnsavedChanges() {
        // Strictly greater, so equal stamps count as saved. Both start at zero, so a new service
        // has nothing unsaved.
        return lastModifiedTime > lastSavedTime;
    }

    /** Saves the cache map to disk via AudioCacheSaver. */
    private void saveCache(String filename) {
        // Saves the active map under the given name through startSaver, with the same duplicate
        // check.
        startSaver(filename, cacheMap);
    }

    // ── Pending download tracking ────────────────────────────────────────

    private void addPendingDownload(String fromUri) {
        // The set is created on first use. ArraySet ignores a URI that is already present.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /** True if a download for `fromUri` is currently in progress. */
    final boolean isPending(String fromUri) {
        // False when the set is null, so a URI is pending only while it sits in a live set.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /** Sets the marker so we don't redundantly query for files that don't exist. */
    private static void markNotFound(Context ctx, String filename) {
        // Records "notfound_" plus the name, the key loadCache reads. apply writes it in the
        // background without blocking.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // ── Notifications ────────────────────────────────────────────────────

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once. The title, category, download icon, ongoing flag and alert-once setting stay
        // fixed; only the text and progress change between uses.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), 
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // ── Broadcast helpers ────────────────────────────────────────────────

    void broadcastSaved(String filename) {
        // Tells the app the named cache file was written.
        Intent intent = new Intent();
        intent.setAction("com.torsatec.virzhaofflinehits.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        // Tells the app the named cache file is loaded or merged.
        Intent intent = new Intent();
        intent.setAction("com.torsatec.virzhaofflinehits.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Tells the app a save or a tracked load of the named file was cancelled.
        Intent intent = new Intent();
        intent.setAction("com.torsatec.virzhaofflinehits.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to) {
        // Carries the source URI and the local path of a finished download.
        Intent intent = new Intent();
        intent.setAction("com.torsatec.virzhaofflinehits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI", from);
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the source URI and target path of a download that has begun.
     */
    final void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.torsatec.virzhaofflinehits.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI", from);
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        // Carries the source URI and the path of the file that was removed.
        Intent intent = new Intent();
        intent.setAction("com.torsatec.virzhaofflinehits.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI", fromUri);
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: FILE is empty and no ERROR_MESSAGE is set.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torsatec.virzhaofflinehits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String info) {
        // Error that has only a message and no FILE extra.
        Intent intent = new Intent();
        intent.setAction("com.torsatec.virzhaofflinehits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.ERROR_MESSAGE", info);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String forFile, String error) {
        // Error that carries both the message and the file or URI it concerns.
        Intent intent = new Intent();
        intent.setAction("com.torsatec.virzhaofflinehits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.FILE", forFile);
        broadcastManager.sendBroadcast(intent);
    }
}
