/*
 * Runs playlist work on an IntentService worker thread: load, expand and save requests arrive as
 * intents and are handled one at a time in onHandleIntent, while a cancel request is acted on at
 * once in onStartCommand by flagging the shared loader and builder. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so readStatus and the
 * is-helpers can report progress from any ContextWrapper. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. A loaded or expanded playlist becomes the
 * static current playlist, which later expand and save requests read, so a load or
 * setCurrentPlaylist has to come first.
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

public class Audio584234_PlaylistManager extends IntentService 
{
	/**
	 * Static, so it outlives a single service instance; set by a successful load or expand or by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * With its trailing dot removed it also names the shared preferences file that holds the
	 * status.
	 */
	private static final String PREFIX = "com.torsatec.virzhaofflinehits.Audio584234.PlaylistManager.";
	// Intent extras use a shorter prefix than the actions and broadcasts
	private static final String EXTRA_PREFIX = "com.torsatec.virzhaofflinehits.PlaylistManager.";
	
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD   = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE   = PREFIX + "action.SAVE";
	
	/**
	 * Every broadcast built from these gets CATEGORY_DEFAULT and goes out through the local
	 * broadcast manager.
	 */
	private static final String BROADCAST_ERROR        = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_NOT_LOADED   = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_LOADED       = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_SAVED        = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_EXPANDED     = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME                  = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS         = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS                    = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Key in the preferences file under which setStatus stores the PlaylistStatus name.
	 */
	private static final String PREF_STATUS           = "STATUS";
	
	/**
	 * Applied when a load intent has no max-age extra; 1000 × 60 × 60 × 24 = 86,400,000 ms.
	 */
	private static final long   DEFAULT_MAX_AGE        = 1000L * 60L * 60L * 24L; // 24 hours
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag these for
	 * cancel while the worker thread is using them; each new load, save or expand replaces the one
	 * stored.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander builder;
	
	/**
	 * Holds the last value given to setStatus; the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only in onStartCommand on a cancel request; load checks it after its work and expand
	 * checks it before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate; every broadcast here goes through it, so results reach only receivers
	 * in this app's process.
	 */
	private LocalBroadcastManager broadcastManager;


	/**
	 * IntentService needs a no-argument constructor; the string passed names the worker thread.
	 */
	public Audio584234_PlaylistManager()
	{
		super("Audio584234_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which disables the staleness check in loadPlaylist, so the file is
	 * read however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio584234_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed. A cancel leaves the status for the caller to set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
        long lastModified = 0L;
        
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            try
        	{
            	// Taken before loading, so the time spent reading the file does not count toward
            	// its age.
            	long now = System.currentTimeMillis();
        		
        		loader.load(this, filename);
        		if (!loader.isCancelled() && !loader.hasError())
        		{
            		lastModified = loader.timestamp;
            		
            		// Example: with maxAgeMillis 86,400,000, a file stamped 25 hours ago has age
            		// 90,000,000 and is STALE; a negative age, from a timestamp in the future, is
            		// STALE too; maxAgeMillis 0 skips the test.
            		long age = now - lastModified;
            		if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
            		{
            			setStatus(PlaylistStatus.STALE);
            			playlist = null;
            			return playlist;
            		}
            		else
            		{
            			// Status becomes FRESH only after readPlaylist returns, and AudioService
            			// is told before onHandleIntent sends the loaded broadcast.
            			playlist = loader.readPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
            			AudioService.onPlaylistLoaded(playlist);
            		}
        		}
        		else if (loader.hasError())
        		{
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	}
			catch (FileNotFoundException e) 
			{
				// A missing file is reported as NOT_FOUND, apart from read errors, and ends in the
				// not-loaded broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
        }
        
        return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so callers outside the service see progress; gives
	 * UNKNOWN when nothing has been written, and valueOf throws if the stored name matches no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length()-1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers compare only the persisted status, so they report the last step recorded, not
	 * whether the service is still running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Writes the playlist and broadcasts BROADCAST_SAVED with the filename; a null playlist, a
	 * null or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast
	 * instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
        if (playlist != null && filename != null && !"".equals(filename))
        {
        	setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistFile(playlist);
            if (loader != null)
            {
            	try
            	{
            		loader.write(this, filename);
            		setStatus(PlaylistStatus.SAVED);
            		
            		Intent broadcast = new Intent();
		            broadcast.setAction(BROADCAST_SAVED);
		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcast.putExtra(EXTRA_FILENAME, filename);
		            broadcastManager.sendBroadcast(broadcast);
            		// Returning here skips the error path below, which every other route through
            		// this method reaches.
            		return;
            	}
            	catch (IOException e)
            	{
            		e.printStackTrace();
            	}
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    	
	}

	/**
	 * Updates the field and then the preferences file; commit writes synchronously on the calling
	 * thread before setStatus returns.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length()-1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
	            editor.putString(PREF_STATUS, status.name() );
	            editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status name, so setStatus has to run before this; the filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
	}


	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Created here because the service Context is only usable from onCreate on.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() 
	{
		// Ensure we cancel all we can for safety
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending()))
		{
			builder.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so even a request with a bad
				// filename passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 hours; createLoadIntent always passes 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked before the result, so a cancel flag on the service, the loader or
					// the expander makes the outcome CANCELLED_LOADING even when a playlist was
					// read.
					if (cancelled || 
							(loader != null && loader.isCancelled()) || 
							(builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
			            broadcastError(filename, null);
					}
					else if (playlist == null)
					{
		                // The status name sent here tells receivers the reason, such as STALE,
		                // NOT_FOUND or ERROR_LOADING.
		                Intent broadcast = new Intent();
			            broadcast.setAction(BROADCAST_NOT_LOADED);
			            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            broadcast.putExtra(EXTRA_STATUS, status.name());
			            broadcast.putExtra(EXTRA_FILENAME, filename);
			            broadcastManager.sendBroadcast(broadcast);
					}
					else if (playlist != null)
					{
		                Intent broadcast = new Intent();
			            broadcast.setAction(BROADCAST_LOADED);
			            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            // Stored before the broadcast is sent, so receivers that call
			            // getCurrentPlaylist get the new playlist.
			            currentPlaylist = playlist;
			            broadcast.putExtra(EXTRA_FILENAME, filename);
			            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPANDING is stored first, so isExpanding reports true for the whole step,
				// including when there is no playlist to expand.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// Each extra is a string-array resource id that defaults to 0; getStringArray
					// throws NotFoundException for an id with no resource.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not the empty string; a null
					// filename passes this test and is then rejected by savePlaylist with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					// Build the expanded playlist from the string array resources
					if (cancelled)
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, currentPlaylist.id);
			            return;
					}
					else if (playlist != null)
					{
						// Load the file, title, description and track type string resources
				    	Resources resources = getResources();
				    	if (resources != null)
				    	{
			                // Storing the new expander in the field lets onStartCommand and
			                // onDestroy cancel it while expand runs.
			                builder = new Playlist.PlaylistExpander(this, currentPlaylist.id, currentPlaylist.title);
			                if (builder != null)
			                {
			    		    	String[] filenames = resources.getStringArray(filesResId);
			    		    	String[] titles = resources.getStringArray(titlesResId);
			    		    	String[] descriptions = resources.getStringArray(descriptionsResId);
			    		    	String[] trackTypes = resources.getStringArray(trackTypesResId);
			                	// The expanded playlist keeps the current playlist's id and title.
			                	playlist = builder.expand(filenames, titles, descriptions, trackTypes).build();
			                }
			                else
			                {
			                	playlist = null;
			                }
				    	}
				    	else
				    	{
				    		playlist = null;
				    	}
					}
					else
					{
						playlist = null;
					}
					// A cancelled expander overrides any playlist that was built.
					if ((builder != null) && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent broadcast = new Intent();
				            broadcast.setAction(BROADCAST_EXPANDED); 
				            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		currentPlaylist = playlist;
				            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding)
						{
							// Runs on the same thread after the expanded broadcast, moving status
							// from EXPANDED through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
				        setStatus(PlaylistStatus.ERROR_EXPANDING);
				        broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist stores SAVING again; a null current playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when each intent arrives, before it is queued for onHandleIntent, so
	 * a cancel takes effect while earlier work is still running.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Cancel right away instead of waiting for the worker thread to reach this intent
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (builder != null)
				{
					builder.cancel();
				}
				// Asks the service to stop only after the running loader and expander have been
				// flagged, which leads to onDestroy checking them again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
