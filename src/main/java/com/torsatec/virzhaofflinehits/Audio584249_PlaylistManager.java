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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Each status is also persisted, so other components can poll it through readStatus and the is*
 * helpers.
 */
public class Audio584249_PlaylistManager
		extends IntentService
{

	private static final String PREFS_NAME = "com.torsatec.virzhaofflinehits.Audio584249.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Action prefix.
	 */
	private static final String ACTION_PREFIX = "com.torsatec.virzhaofflinehits.Audio584249.PlaylistManager.";

	/**
	 * Extra prefix.
	 */
	private static final String EXTRA_PREFIX = "com.torsatec.virzhaofflinehits.PlaylistManager.";

	/**
	 * Intent action: Load the current playlist.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Intent action: Expand the current playlist.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Intent action: Save the current playlist.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Intent action: Cancel work.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extra: The filename of a playlist.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Extra: The maximum age of a playlist in milliseconds.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	/**
	 * Extra: The ID of a playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	/**
	 * Extra: The playlist status for error reporting.
	 */
	public static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";
	/**
	 * Extra: The resource ID of the array of file names.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	/**
	 * Extra: The resource ID of the array of titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	/**
	 * Extra: The resource ID of the array of descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra: The resource ID of the array of track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	/**
	 * Extra: Whether to save the playlist after expanding it.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. Applied when a load intent has no max-age
	 * extra.
	 */
	public static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND write it, EXPAND and SAVE read
	 * it, and setLoadedPlaylist can replace it from outside.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio584249_PlaylistManager()
	{
		super("Audio584249_PlaylistManager");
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
		// A write in progress is left to finish while SAVING. Any other pending or running file
		// work is marked cancelled.
		if (status != PlaylistStatus.SAVING && storage != null
				&& (storage.isPending() || storage.isRunning()))
			storage.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is acted on here, on the main thread, because queued intents wait for the current
		// one. The cancel intent is still passed to super and reaches onHandleIntent, which
		// ignores it.
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// Nothing here clears the flag again, so any intent this instance handles
				// afterwards sees it set.
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails at once, before any file access.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the read, so a cancel that arrives mid-read discards even a
				// successfully loaded playlist.
				if (cancelled
						|| (storage != null && storage.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast
								.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast, because the broadcast carries only the
						// filename and id. Receivers fetch the playlist itself through
						// getLoadedPlaylist.
						loadedPlaylist = playlist;
						broadcast
								.putExtra(
										Audio584249_PlaylistManager.EXTRA_FILENAME,
										filename);
						broadcast.putExtra(
								Audio584249_PlaylistManager.EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast
							.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist last set, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					broadcast.putExtra(
							Audio584249_PlaylistManager.EXTRA_PLAYLIST_STATUS,
							status.name());
					broadcast.putExtra(
							Audio584249_PlaylistManager.EXTRA_FILENAME,
							filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Needs an earlier LOAD or setLoadedPlaylist. Without one, this reports
				// ERROR_EXPANDING with neither filename nor id.
				Playlist source = loadedPlaylist;
				if (source != null)
				{
					// Kept for error broadcasts after loadedPlaylist may have been replaced.
					final String sourcePlaylistId = source.id;
					Playlist playlist = null;

					// Read resource ids from intent.

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// Load resources.

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(this, source.id,
									source.title);
							if (expander != null)
							{
								// Each resource-id extra defaults to 0 when absent, and
								// getStringArray(0) throws Resources.NotFoundException. All four
								// extras are therefore required.
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// These fields are not taken by the expander's constructor and are
								// copied over from the source.
								expander.description = source.description;
								expander.author = source.author;
								expander.category = source.category;
								expander.artwork = source.artwork;

								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation wins over a built playlist, so a cancelled expansion is never
					// published or saved.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						// Send a local broadcast so any interested activity can be updated.

						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast
									.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// From here on, a later EXPAND or SAVE works on the expanded playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// If required, saves the playlist.

						if (saveAfterExpanding)
						{
							// Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
						return;
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Read extras from intent.

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever loadedPlaylist holds at this moment. When it is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Request actions and result broadcasts share this prefix. Receivers match prefix +
	 * "broadcast.PLAYLIST_LOADED" and similar.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Creates an {@link android.content.Intent} for loading a playlist from
	 * the given file, whatever its age.
	 * 
	 * @param callingContext The context of the calling activity or service.
	 * @param filename The filename of the playlist to load.
	 * @return The resulting intent.
	 */
	static Intent createLoadIntent(Context callingContext, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, callingContext,
				Audio584249_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file produced by a previous call to
	 * {@link #savePlaylist(Playlist, String)}.
	 * 
	 * @param filename The filename of a playlist.
	 * @param maxAge The maximum age of the file in milliseconds; no limit if not positive.
	 * @return The loaded playlist, or null on any error (e.g. file does not exist, too old, etc.).
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;

		storage = new Playlist.PlaylistFile();
		if (storage != null)
		{
			try
			{
				long now = System.currentTimeMillis();

				storage.load(this, filename);

				// Returns null; a cancel is left for the caller to report, an error is recorded.
				if (storage.isCancelled() || storage.hasError())
				{
					if (storage.hasError())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}

				// Example: maxAge 86,400,000 with timestamp 25 hours back gives fileAge 90,000,000,
				// which is STALE. A negative age, where timestamp lies after now, is stale too.
				long fileAge = now - storage.timestamp;
				if (maxAge > 0L
						&& (fileAge < 0L || fileAge > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return result;
				}

				result = storage.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException fnfE)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioE)
			{
				ioE.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Saves a playlist as the given filename.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename The filename with which to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Invalid arguments skip the write and fall through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces any reader left from a load. onDestroy does not cancel it while status is
			// SAVING.
			storage = new Playlist.PlaylistFile(playlist);
			if (storage != null)
			{
				try
				{
					storage.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast
							.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast
							.putExtra(
									Audio584249_PlaylistManager.EXTRA_FILENAME,
									filename);
					broadcastManager.sendBroadcast(broadcast);

					return;
				}
				catch (IOException ioE)
				{
					ioE.printStackTrace();
				}
			}
		}

		// Reached on invalid arguments or on a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus called right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is always sent. Filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix()
				+ "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio584249_PlaylistManager.EXTRA_PLAYLIST_STATUS,
				status.name());
		if (filename != null)
			broadcast.putExtra(Audio584249_PlaylistManager.EXTRA_FILENAME,
					filename);
		if (playlistId != null)
			broadcast.putExtra(Audio584249_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// Returns UNKNOWN if no status was ever written. Enum.valueOf throws on a stored name that
		// no longer matches a constant, so renaming PlaylistStatus constants breaks persisted
		// values.
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio584249_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = Audio584249_PlaylistManager.readStatus(context);
		// EXPANDING counts as loading here.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = Audio584249_PlaylistManager.readStatus(context);
		// EXPANDING also counts as saving, since an expansion may end with a save.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

}
