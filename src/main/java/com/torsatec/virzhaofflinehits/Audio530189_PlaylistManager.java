/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static query helpers can read progress from any
 * context without a reference to the service. The latest loaded or expanded playlist sits in a
 * static field, which EXPAND reads as its input and SAVE writes out, so a load normally comes
 * first. A CANCEL intent is handled in onStartCommand on the main thread, where it sets flags and
 * cancels the current file or expander that the worker checks once its work returns.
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

public class Audio530189_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    
    /**
     * Name of the preferences file that holds the persisted STATUS value.
     */
    private static final String listPreferences = "com.torsatec.virzhaofflinehits.Audio530189.PlaylistManager";
    private static final String ACTION_PREFIX = "com.torsatec.virzhaofflinehits.Audio530189.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = "com.torsatec.virzhaofflinehits.Audio530189.PlaylistManager.broadcast.";
    private static final String EXTRA_PREFIX = "com.torsatec.virzhaofflinehits.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = "com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILENAME";
    public static final String STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast put its name
     * into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives each service instance; EXPAND and SAVE both read it as their input.
     */
    private static Playlist loadedPlaylist;

    public Audio530189_PlaylistManager() {
        super("Audio530189_PlaylistManager");
    }
    
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio530189_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A maximum age of 0 turns off the staleness check, which only runs when the value is
    	// above 0.
    	intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
    	return intent;
    }
    
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Returns null on cancel, header error, stale, missing or unreadable file. All but a cancel,
     * which the caller reports, set a status of their own.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	Playlist playlist = null;
    	this.playlistFile = new Playlist.PlaylistFile();
    	if (this.playlistFile == null)
    		return playlist;
    	try
    	{
    		// The clock is read before loading, so time spent reading the file does not count
    		// toward its age.
    		long now = System.currentTimeMillis();
    		this.playlistFile.load(this, filename);
    		if (this.playlistFile.isCancelled() || this.playlistFile.hasError())
    		{
    			if (this.playlistFile.hasError())
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			return playlist;
    		}
    		long ageMillis = now - this.playlistFile.timestamp;
    		// Worked example: with the default limit of 86400000 and a timestamp 90000000 ms old,
    		// the age is over the limit and the result is STALE. A negative age, meaning a
    		// timestamp later than now, is also STALE.
    		if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
    		{
    			setStatus(PlaylistStatus.STALE);
    			playlist = null;
    			return playlist;
    		}
    		playlist = this.playlistFile.readPlaylist(this);
    		setStatus(PlaylistStatus.FRESH);
    		// AudioService hears about the playlist before the caller's broadcast is sent.
    		AudioService.onPlaylistLoaded(playlist);
    		return playlist;
    	}
    	catch (FileNotFoundException fileNotFoundException)
    	{
    		// A missing file gets its own status, separate from ERROR_LOADING, so listeners can
    		// tell the two apart.
    		setStatus(PlaylistStatus.NOT_FOUND);
    		return playlist;
    	}
    	catch (IOException ioException)
    	{
    		ioException.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    		return playlist;
    	}
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Reads the value that setStatus persisted, so the answer reflects the last step of any
        // service instance.
        SharedPreferences sharedprefs = contextWrapper.getSharedPreferences(listPreferences, Context.MODE_PRIVATE);
        if (sharedprefs != null && sharedprefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not one of the enum
            // names.
            playlistStatus = PlaylistStatus.valueOf(sharedprefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.torsatec.virzhaofflinehits.Audio530189.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename fails at once with ERROR_SAVING, before any file is opened.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile == null)
            return;
        try {
            this.playlistFile.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            // Success is reported only after write returns without throwing.
            this.broadcastManager.sendBroadcast(broadcast);
            return;
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        // Reached only when write threw an IOException.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus playlistStatus) {
        // The field is set first so a broadcast that follows reads the new status.
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences(listPreferences, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS, playlistStatus.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows this call.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PREFIX + "ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is taken from the field, so callers must call setStatus before this method.
        broadcast.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }
    
    static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	// These helpers read the persisted status, not the field, so they work from any
    	// ContextWrapper.
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// A file being saved is left alone, so a write in progress is not marked cancelled when
    	// the service stops.
    	if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
    	{
    		playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is stored before the filename is checked, so even a bad request passes
			// through that state.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Intents without this extra get 86400000 ms, which is 24 hours; createLoadIntent
			// supplies 0 instead.
			long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else
			{
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loadPlaylist returns and wins over a successful
				// load, so a cancelled load never replaces the stored playlist.
				if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else
				if (loadedPlaylist == null)
				{
					// loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING, and that
					// status goes out with this broadcast.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				} else
				if (loadedPlaylist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Writes the static field, so the new playlist becomes the input for later
					// EXPAND and SAVE requests.
					this.loadedPlaylist = loadedPlaylist;
					broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else
		if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a playlist stored by an earlier load or expand; without one it fails
			// with ERROR_EXPANDING.
			Playlist partialPlaylist = loadedPlaylist;
			if (partialPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = partialPlaylist.id;
			Playlist expandedPlaylist = null;
			// Each resource id falls back to 0 when its extra is missing; all four arrays are read
			// and passed to expand together.
			int filesResourceId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
			int titlesResourceId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
			int descriptionsResourceId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
			int trackTypesResourceId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			boolean saveAfterExpanding = false;
			// Saving happens only when the flag is true and the filename is not empty. A null
			// filename passes this test, and savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename)
				&& intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false))
				saveAfterExpanding = true;
			Resources resources = null;
			// A cancel that arrived before this request is seen here, before any resources are
			// read.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, partialPlaylist.id);
				return;
			} else
			if (partialPlaylist != null)
				resources = getResources();
			if (resources != null)
			{
				expander = new Playlist.PlaylistExpander(this, partialPlaylist.id, partialPlaylist.title);
				if (expander != null)
				{
					String[] files = resources.getStringArray(filesResourceId);
					String[] titles = resources.getStringArray(titlesResourceId);
					String[] descriptions = resources.getStringArray(descriptionsResourceId);
					String[] trackTypes = resources.getStringArray(trackTypesResourceId);
					expander.description = partialPlaylist.description;
					expander.artwork = partialPlaylist.artwork;
					expander.author = partialPlaylist.author;
					expander.category = partialPlaylist.category;
					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}

			// An expander cancelled while it was expanding outranks its result, so a partly built
			// playlist is neither stored nor broadcast.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else
			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the stored one, so a later SAVE writes the
					// expanded version.
					this.loadedPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (saveAfterExpanding)
				{
					// Runs on the same worker thread, so the status moves on from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else
		if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is stored at the moment this request is handled.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else
		if (ACTION_CANCEL.equals(action))
			return;
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
    	// work that is already running on the worker.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    	{
    		cancelled = true;
    		if (playlistFile != null)
    		{
    			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    		}
    		if (expander != null)
    		{
    			expander.cancel();
    		}
    		stopSelf();
    	}
    	// The cancel intent is still passed on to the queue, where onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
