/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService, while a bound AudioCacheService tracks downloaded
 * copies of the tracks. onCreate builds the playlist from resource arrays or asks the playlist
 * manager service for it; onStart binds both services and registers three local broadcast
 * receivers; onStop saves the playlist, unbinds both services and unregisters the receivers.
 * Playlist results come back through PlaylistManagerReceiver and player events through
 * AudioServiceReceiver, and both update the shared playlist field, the controls and the adapter.
 * Taps, option items and context menu groups send action intents to the services, and the shuffle
 * and repeat modes are kept in shared preferences and copied onto both the screen's playlist and
 * the service's playlist.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio584252 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
   private static boolean enabledFlag = true;
   /**
    * One shared checker for every instance; isParentReachable asks it with the "material" key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   /**
    * Set by onToolbarSwatchReady only when the swatch color is not -1, and used as the background
    * of the music controls bar.
    */
   private int toolbarColor;
   /**
    * Holds the last text passed to setTrackTitle, even when no title view was found. It is saved
    * in the instance state, and several paths compare it with the no_track string to decide
    * whether to overwrite the title.
    */
   private String statusText;
   /**
    * Taken from the binder's serviceRef when playerConnection connects, and set to null in
    * onDestroy. It stays null until the first connection, so most callers check it before use.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   private boolean cacheBound;
   /**
    * Set when cacheConnection connects. The sync task and the cache context menu actions call it
    * directly while it is bound; without it, several actions send intents to AudioCacheService
    * instead.
    */
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Started when the cache service connects and cancelled in onStop, so a sync does not outlive
    * the visible screen.
    */
   private CacheSyncTask cacheTask;
   /**
    * Inflated once by onCreateDialog for the track info dialog. onPrepareDialog refills it each
    * time the dialog is shown, and onSaveInstanceState reads its scroll offset.
    */
   private View trackInfoView;
   /**
    * Vertical scroll offset of the track info dialog. It is saved only while the dialog is showing
    * and is reset to 0 whenever new info is shown.
    */
   int         trackInfoScrollY;
   String      trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
   /**
    * The item whose info is being fetched. It is set before the progress dialog is shown, which is
    * where the fetch starts, and it is cleared when the fetch ends or is cancelled. It is saved
    * across recreation so an interrupted fetch can be noticed on restore.
    */
   AudioItem         pendingItem;
   /**
    * The running info load task. It is kept so that cancelling the progress dialog or destroying
    * the activity can cancel it.
    */
   AsyncLoader       trackInfoTask;
   /**
    * Compared by hasNewHtml. A live stream whose uri equals this value skips the network fetch and
    * shows empty stream statistics. It is volatile because background load callbacks may touch it.
    */
   volatile String   lastBadHtml;
   /**
    * True when the resource arrays describe a playlist that the manager must expand, so it is
    * loaded, saved and refreshed through the manager service rather than built here.
    */
   private boolean      playlistExpandable;
   /**
    * When true and no explicit track was requested, the first track is played once the service
    * connects or the playlist view is refreshed. It is cleared after that single use.
    */
   private boolean      autoPlayPending;
   /**
    * True only from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean      retainingInstance;
   protected RecyclerView        recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The refresh menu item. It is null when the menu has not been created or when the refresh
    * option was removed, and in that case spinner requests are held in progressPending.
    */
   private MenuItem     refreshItem;
   /**
    * Remembers a spinner start that came before the menu existed, so that onCreateOptionsMenu can
    * start the spinner later. It is saved across recreation.
    */
   private boolean      progressPending;
   /**
    * Decides whether the refresh option stays in the options menu. It is set for expandable
    * playlists.
    */
   private boolean      refreshNeeded;
   /**
    * True from the moment the track info dialog is shown until it is dismissed with OK or
    * cancelled. It is saved and restored with the instance state.
    */
   boolean              trackInfoShowing;
   /**
    * The list this screen shows. It may be replaced by the service's own instance, or by a
    * playlist that was loaded or expanded, so other code must not hold on to an older reference.
    */
   private Playlist     playlist;
   private AudioCacheApi cacheCallback;
   private SeekBar seekBar;
   private TextView currentTimeView, totalTimeView, titleView;
   private ImageButton  playButton, pauseButton;
   /**
    * -1 means the label id has not been resolved yet; onCreate looks it up once.
    */
   int    appLabelId = -1;
   /**
    * Remember which ringtone action and which track are waiting while the app asks for the
    * write-settings or storage permission. -1 in both fields means nothing is waiting.
    */
   private int    pendingRequestCode = -1, pendingItemIndex = -1;
   /**
    * The default is replaced in every onStart by the value from PodcastPreferences.
    */
   private PlayerType      playerType = PlayerType.STREAM;
   private Toast           toast = null;
   /**
    * Starting tint for the control icons. applyToolbarColors replaces both values from the theme
    * or from a given color; if neither resolves, the starting value stays.
    */
   private int iconColor = -536870913, inactiveIconColor = -536870913;
   /**
    * serviceBound follows the connection callbacks. bindRequested stops onStart from binding a
    * second time while a bind is still pending.
    */
   private boolean serviceBound = false, bindRequested = false;
   /**
    * Switches for the context menu actions and the share option. Each action checks its switch
    * both when the menu is built and when an item is chosen.
    */
   private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;
   /**
    * Blink phase of the current-time text. When true, the next blink run shows the text.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity on the main thread, so the runnables it posts run on the UI thread
    * after the current callback returns.
    */
   private final Handler handler = new Handler();
   /**
    * Stays -1 when the window manager returns no default display.
    */
   private int displayRotation = -1;

   // If a track index needs to be auto-played this variable holds it.
   private int autoPlayTrack = -1;

   /**
    * These three codes do two jobs. They are the runtime permission request codes, and they are
    * stored in pendingRequestCode to tell which ringtone type to set once permission arrives.
    */
   private final static int PERMISSIONS_RINGTONE = 1;
   private final static int PERMISSIONS_NOTIFICATION = 2;
   private final static int PERMISSIONS_ALARM = 3;
   /**
    * Request code of the system write-settings screen; onActivityResult checks it to pick up the
    * action that was waiting.
    */
   private final static int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
   /**
    * Ids for the managed dialogs. The progress dialog starts the metadata fetch, and when the
    * fetch finishes it is replaced by the info dialog.
    */
   final static int DIALOG_TRACK_INFO = 2;
   final static int DIALOG_TRACK_PROGRESS = 3;
   /**
    * Milliseconds between seek bar position polls while a track is playing.
    */
   private final static int TIMER_INTERVAL = 1000;

   /**
    * A context menu item's group id names the action, and its item id carries the track index.
    * onCreateItemContextMenu adds the info, ringtone, notification, alarm and share groups, and
    * onContextItemSelected also handles the cache and playback groups listed below.
    */
   static final int GROUP_RINGTONE_CONTEXT_MENU = 1;
   static final int GROUP_NOTIFICATION_SOUND_CONTEXT_MENU = 2;
   static final int GROUP_ALARM_SOUND_CONTEXT_MENU = 3;
   static final int GROUP_SHARE_CONTEXT_MENU = 4;
   static final int GROUP_TRACK_INFO_CONTEXT_MENU = 6;
   static final int GROUP_CACHE_AND_PLAY_CONTEXT_MENU = 11;
   static final int GROUP_CACHE_CONTEXT_MENU = 12;
   static final int GROUP_CANCEL_CACHE_CONTEXT_MENU = 13;
   static final int GROUP_PLAY_CONTEXT_MENU = 14;
   static final int GROUP_RESUME_CONTEXT_MENU = 15;
   static final int GROUP_PAUSE_CONTEXT_MENU = 16;
   static final int GROUP_STOP_CONTEXT_MENU = 17;
   static final int GROUP_RESET_POSITION_CONTEXT_MENU = 18;
   static final int GROUP_DELETE_CACHE_CONTEXT_MENU = 19;

   /**
    * Connecting the player service updates the controls, makes the service's playlist and this
    * screen's playlist agree, and runs any auto-play that is waiting.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final
      void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder carries a reference to the service object. If that reference no longer holds
         // a service, audioService is null and the checks below skip the playlist work.
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         serviceBound = true;
         updateMediaControls();
         // A track paused on this playlist makes the current-time text blink straight away, so a
         // reconnecting screen shows the paused state.
         if (audioService != null && isPlayingCurrentPlaylist() &&
            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist;
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // When the service already holds an equivalent playlist, the screen adopts the
               // service's instance. Both sides then share one object, and the adapter shows the
               // service's current item and state.
               if (playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.playlistPosition = 0;
                  audioService.setAutoPlay(false);
                  AudioListAdapter adapter;
                  adapter = (AudioListAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               // The service has no playlist, or an empty one, so ours is handed over with
               // auto-play off and a start position of 0.
               audioService.setPlaylist(playlist);
               audioService.playlistPosition = 0;
               audioService.setAutoPlay(false);
            }

            // A track index from the launch intent wins over the general auto-play flag. Both are
            // cleared after one use, so a later reconnect does not start playback again.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
         // Runs even when no service was obtained, because the mode icons are read from
         // preferences.
         updateModeIcons();
      }

      @Override
      public final
      void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared. bindRequested stays true, so onStop still unbinds this
         // connection.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {

	   /** Called when a connection to the Service has been established, with
	    * the {@link android.os.IBinder} of the communication channel to the
	    * Service.
	    *
	    * @param name The concrete component name of the service that has
	    * been connected.
	    *
	    * @param service The IBinder of the Service's communication channel,
	    * which you can now make calls on.
	    */
      @Override
      public final
      void onServiceConnected(ComponentName name, IBinder service) {
         cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheBound = true;
         // The active file and the cache records are loaded on the main thread before the sync
         // task starts, so the task works on this screen's cache records.
         cacheService.setActiveFile("audio_cache.dat");
         cacheService.loadCache("Audio584252_cache.dat");
         // The playlist's cache records are brought in line once the cache is bound.
         cacheTask = new CacheSyncTask();
         // The task reaches the playlist and both services through this field, not through the
         // enclosing instance.
         cacheTask.activity = Audio584252.this;
         cacheTask.execute();
      }

      /** Called when a connection to the Service has been lost.  This typically
       * happens when the process hosting the service has crashed or been killed.
       *
       * @param name The concrete component name of the service whose
       * connection has been lost.
       */
      @Override
      public final
      void onServiceDisconnected(ComponentName name) {
         // Cache actions fall back to sending intents to AudioCacheService while cacheService is
         // unavailable.
         cacheBound = false;
         cacheCallback = null;
      }
   };

   // Toggles the visibility of the current time while paused
   private BlinkController blinkTimer = new BlinkController(new Runnable() {
      @Override
      public final
      void run() {
         // Each run shows the text when blinkVisible is set and hides it otherwise, then flips the
         // flag, so successive runs alternate. The blink controller decides when the runs happen.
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
    * Moves the seek bar and time text to the player's position, and posts itself again on the seek
    * bar after TIMER_INTERVAL only while the service is playing. Pausing, stopping, or onStop
    * clearing seekBar therefore ends the loop.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final
      void run() {
         int pos;

         if (audioService != null) {
            if (seekBar != null) {
               pos = audioService.getCurrentPosition();
               // A position of -1 means the player reports no position, so the text shows "0:00"
               // instead of a formatted time.
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormatter.format(pos));
               } else {
                  seekBar.setProgress(pos);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, TIMER_INTERVAL);
               }
            }
         }
      }
   };

	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//																										  //
	//                                    Activity Lifecycle Methods                                          //
	//																										  //
	////////////////////////////////////////////////////////////////////////////////////////////////////////////

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
	protected void onDestroy() {
      // Cancelling the info load keeps its callback from updating dialogs of an activity that is
      // being destroyed.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
	}

	@Override
	public void onCreate(Bundle state) {
      super.onCreate(state);

      // Get the local broadcast manager instance
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio584252_activity_title);

      // Get the music controls view stub and inflate it
      ViewStub          stub = (ViewStub)findViewById(R.id.music_controls);
      // With NO_ID as the inflated id, the inflated root keeps the id from its own layout instead
      // of taking the stub's id. A stub that inflates to nothing is hidden.
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) stub.setVisibility(View.GONE);
      }

      // Find the button for playing.
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      // Find the button for pausing.
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      // Find the button for skipping to the previous track.
      ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      // Find the button for skipping to the next track.
      imageButton = (ImageButton)findViewById(R.id.next);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      // Find the button for shuffle.
      imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      // Find the button for repeat.
      imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      // Get a reference to the playlist's RecyclerView
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Row height does not depend on the adapter contents, so RecyclerView can skip relayout when
      // items change.
      recyclerView.setHasFixedSize(true);

      // Use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // -1 marks the label id as not yet resolved.
      if (appLabelId == -1) {
         appLabelId = AppInfo.getLabelId(this);
      }

      boolean restoringTrackInfo;
      // Restores what onSaveInstanceState wrote, under the same keys, including the one spelled
      // "LastBad7Html".
      if (state != null) {
         // Restore whether the track info dialog is open
         restoringTrackInfo = state.getBoolean("ShowingTrackInfo");
         trackInfoShowing = restoringTrackInfo;

         // Restore the stream whose status page could not be read
         lastBadHtml = state.getString("LastBad7Html");

         // Restore the AudioItem whose track info was being retrieved
         pendingItem = state.getParcelable("GettingTrackInfo");
         // A pending item means a metadata fetch was cut short by recreation. It counts as
         // restoring track info, so the playlist load below asks for a max age of 0.
         if (pendingItem != null) {
            restoringTrackInfo = true;
         }

         // Restore the metadata strings
         trackInfoTitle = state.getString("TrackInfoTitle");
         trackInfoAlbum = state.getString("TrackInfoAlbum");
         trackInfoArtist = state.getString("TrackInfoArtist");
         trackInfoYear = state.getString("TrackInfoYear");
         trackInfoShoutcast = state.getString("TrackInfoShoutcast");
         trackInfoDescription = state.getString("TrackInfoDescription");
         trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

         // Restore the title text
         statusText = state.getString("StatusText");
         // Putting the saved title back through setTrackTitle sets both the view and statusText.
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         // Restore the progress and refresh state
         progressPending = state.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = state.getBoolean("NeedRefreshAction");
         playlistExpandable = state.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      // AutoPlayTrack defaults to -1, which means no track was requested.
      Intent launchIntent = getIntent();
      if (launchIntent != null) {
         autoPlayTrack =  launchIntent.getIntExtra("AutoPlayTrack", -1);
         launchIntent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      // Unless the manager is already loading or expanding (its broadcast then brings the
      // playlist), an expandable playlist is loaded from its json file, with the result arriving
      // as a PlaylistManager broadcast. A fixed playlist is built from the resource arrays here.
      if (!Audio584252_PlaylistManager.isLoadingOrExpanding(this)) {
         // Whether the playlist is expandable is worked out from the track type and file arrays,
         // and it decides whether the manager or this method builds the list.
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio584252_track_types, R.array.Audio584252_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;
            // The normal max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It drops to 0
            // while track info is showing or being restored, and that 0 is passed to the manager
            // in the LOAD intent.
            long maxAge =  !trackInfoShowing && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L;
            loadPlaylist(maxAge);
         } else {
            // Build the playlist directly from the resources.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            // The same id string that expandPlaylist gives its builder, so both ways of building
            // produce playlists with the same id.
            builder.id = "Audio584252/playlist_970682_783800_584252";
            Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
               R.array.Audio584252_track_files, R.array.Audio584252_track_titles,
               R.array.Audio584252_track_descriptions, R.array.Audio584252_track_types);
            tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            tracksBuilder.shuffleMode = getShuffleMode();
            tracksBuilder.repeatMode = getRepeatMode();
            tracksBuilder.ownerClassName = getClass().getName();
            // refreshPlaylistView creates the adapter the first time and restores the saved scroll
            // position.
            playlist = tracksBuilder.build();
            refreshPlaylistView();
         }
      } else {
         // The manager is busy. Without saved state, the expandable and refresh flags are
         // computed again; with saved state they were restored above.
         if (state == null) {
            // A chained assignment, so both flags get the same value from one isExpandable call.
            refreshNeeded =  playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio584252_track_types, R.array.Audio584252_track_files);
         }

         // When the manager is already expanding, the spinner starts now; its PLAYLIST_EXPANDED
         // broadcast stops it later.
         if (Audio584252_PlaylistManager.isExpanding(this)) {
            startRefreshSpinner();
         }
      }

      // Make the media volume the volume we change rather than the ringtone volume
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // Get the current display rotation
      Display display;

      // The rotation is read once here and stays -1 when there is no default display.
      display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) displayRotation = display.getRotation();

      // -1 takes the icon color from the toolbar theme.
      applyToolbarColors(-1);
   }

   @Override
	public void onDelayedAdLoad() {
		// A delayed ad load puts the ad into the same container that onCreate uses.
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
      super.onResume();
	}

   /**
    * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's
    * private preferences; refreshPlaylistView scrolls back to it. For example, with rows 3 to 9
    * fully on screen, 3 is stored. When a playlist exists, its player state name and current index
    * are stored as well. commit writes synchronously.
    */
   private void savePlaylistPosition() {
      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == AdapterView.INVALID_POSITION) {
            index = 0;
         }
         SharedPreferences prefs;
         prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
               ed.putInt("listIndex", index);

               if (playlist != null) {
                  ed.putString("playerState", playlist.playerState.name());
                  ed.putInt("currentTrack", playlist.getCurrentIndex());
               }

               ed.commit();
            }
         }
      }
   }

	@Override
	protected void onPause() {
		super.onPause();
      // Saving on pause means the scroll row is already stored by the time onStop or a refresh
      // rebuilds the list.
      savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

      // Only an expandable playlist is checked again on restart. If the manager's stored status is
      // EXPANDED, the list is expanded again. If it is SAVED, it is reloaded with a one-day max
      // age. Any other status leaves the current list as it is.
      if (playlistExpandable) {
         AdLoader.reset();
         PlaylistStatus status =  Audio584252_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            long maxAge = 24 * 60 * 60 * 1000L; // Reload if more than 1 day old
            loadPlaylist(maxAge);
         }
      }
	}

   @Override
	public void onSaveInstanceState(Bundle outState) {
		// Every key written here is read back in onCreate. Strings that are null are written as
		// null and restored as null.
		super.onSaveInstanceState(outState);

      // Save the pending track in case we didn't have enough time to finish retrieving its info
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }

      // Save the stream whose status page could not be read
      outState.putString("LastBad7Html", lastBadHtml);

      // Save whether the track info dialog is showing and if so the metadata it's showing and scroll pos
      outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
      // The scroll offset is written only while the dialog is open. Otherwise the key is missing
      // and onCreate's default of 0 applies.
      if (trackInfoShowing) {
         if (trackInfoView != null) {
            View scrollView;
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
               trackInfoScrollY = scrollView.getScrollY();
               outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      // Save whether an action bar refresh is in progress, whether we'll need one if the action bar wasn't ready
      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      // Save any player state text
      outState.putString("StatusText", statusText);
	}

   @Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is cleared again in the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
      // Binds the player and cache services, registers the three local receivers once each, and
      // refreshes the controls. onStop undoes each step.
      super.onStart();

      // Set the player type to use to the default
      playerType = PodcastPreferences.getPlayerType(this);

      // If the service isn't bound yet, bind it now
      if (!serviceBound) {
         // bindRequested stays set until onStop, so a repeated onStart while the bind is pending
         // does not bind twice.
         if (!bindRequested) {
            Intent intent;
            bindRequested = true;
            // Binding uses the START action with player type 0 in the extras. BIND_AUTO_CREATE
            // creates the service if it is not already running.
            intent = new Intent("com.torsatec.virzhaofflinehits.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         }
      }
      if (!cacheBound) {
         // The cache service is bound whenever it is not yet connected; cacheConnection sets
         // cacheBound when the connection arrives.
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Register to receive broadcasts from the audio service
      if (audioReceiver == null) {
         IntentFilter filter;

         // Set up the filter
         filter = new IntentFilter("com.torsatec.virzhaofflinehits.broadcast.STATE_CHANGED");
         filter.addAction("com.torsatec.virzhaofflinehits.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.torsatec.virzhaofflinehits.broadcast.POSITION_CHANGED");
         filter.addAction("com.torsatec.virzhaofflinehits.broadcast.TRACK_CHANGED");
         filter.addAction("com.torsatec.virzhaofflinehits.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         // Create and register the receiver
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      // Register to receive broadcasts from the SetRingtoneService
      if (ringtoneReceiver == null) {
         IntentFilter filter;

         filter = new IntentFilter("com.torsatec.virzhaofflinehits.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.torsatec.virzhaofflinehits.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      // Register to receive broadcasts from the PlaylistManager
      if (playlistReceiver == null) {
         IntentFilter filter;

         // Each manager action name includes this screen's class name, so this receiver gets only
         // this playlist's manager events.
         filter = new IntentFilter("com.torsatec.virzhaofflinehits.Audio584252.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.torsatec.virzhaofflinehits.Audio584252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.torsatec.virzhaofflinehits.Audio584252.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.torsatec.virzhaofflinehits.Audio584252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.torsatec.virzhaofflinehits.Audio584252.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         // Create and register the receiver
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Update the controls on-screen
      updateMediaControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

      // An expandable playlist is written out before the activity stops, unless the manager is
      // already saving or expanding.
      if (playlistExpandable) {
         // The save is skipped while the manager is already saving or expanding; an expansion
         // started by expandPlaylist asks the manager to save afterwards.
         if (!Audio584252_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }

      // A cancelled sync task also skips its redraw in onPostExecute.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbind from the audio service
      if (serviceBound || bindRequested) {
         // A bind still pending, or a service that disconnected, is unbound too. unbindService
         // does not call onServiceDisconnected, so both flags are cleared here. The next onStart
         // then binds again.
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }
      // The cache connection is unbound only after it has actually connected.
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // Unregister the broadcast receivers
      if (audioReceiver != null) {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Clear as much as possible. Onscreen settings will be redone on return.
      titleView = null;
      seekBar = null;

      // Collapses the refresh view if the menu item exists, and clears progressPending either way.
      stopRefreshSpinner();
	}

   // Called whenever the toolbar color has changed. The background is only set if the color is not -1.
   @Override
   protected void onToolbarSwatchReady(int bgColor, int statusBarColor) {
      // The controls bar takes the toolbar background only for a real color. The icons then take
      // statusBarColor, or the theme color when statusBarColor is -1.
      if (bgColor != -1) {
         toolbarColor = bgColor;
         LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (controlsLayout != null) {
            controlsLayout.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarColors(statusBarColor);
   }

	@Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent activity can be reached, under the "material"
		// key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio584252_activity_title);
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

   @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The user has come back from the system write-settings screen. If the permission is now
      // granted and an action is waiting, the flow goes on to the storage permission step;
      // otherwise the waiting action is dropped.
      if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingItemIndex != -1) {
               setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
            }
         } else {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
      }
		super.onActivityResult(requestCode, resultCode, data);
	}

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // The three ringtone request codes share one path. A grant maps the code to a
      // RingtoneManager type and sets the track that was waiting. A cancelled request arrives with
      // empty arrays and counts as a denial.
      switch (requestCode) {
         case PERMISSIONS_RINGTONE:
         case PERMISSIONS_NOTIFICATION:
         case PERMISSIONS_ALARM:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               int type;

               switch (requestCode) {
                  case PERMISSIONS_RINGTONE:
                     type = RingtoneManager.TYPE_RINGTONE;
                     break;
                  case PERMISSIONS_NOTIFICATION:
                     type = RingtoneManager.TYPE_NOTIFICATION;
                     break;
                  default:
                     type = RingtoneManager.TYPE_ALARM;
                     break;
               }
               setRingtoneFromItem(pendingItemIndex, type);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      // The waiting action is cleared after every result, granted or not, so a later result cannot
      // reuse a stale index.
      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//																										  //
	//                                        Android Default Methods                                         //
	//																										  //
	////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the menu from the layout, then removes or changes the share and refresh items
		// according to the screen's flags.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Set up the share option to show an icon
      if (shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // Remove the refresh option if we don't need it
      if (refreshNeeded) {
         refreshItem =  menu.findItem(R.id.refresh);
         if (progressPending) startRefreshSpinner();
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

		// Let the parent add any more items.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Check the appropriate shuffle item for the current mode
      MenuItem item;

      // The submenu checks "off" for SEQUENTIAL and "on" for any other shuffle mode.
      item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu subMenu;
         subMenu = item.getSubMenu();
         if (subMenu != null) {
            MenuItem childItem;
            childItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (childItem != null) {
               childItem.setChecked(true);
            }
         }
      }

      // Check the appropriate repeat mode for the current mode
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu subMenu;
         subMenu = item.getSubMenu();
         if (subMenu != null) {
            MenuItem childItem;
            Playlist.RepeatMode repeatMode;

            repeatMode = getRepeatMode();
            // OFF, and any mode the switch does not list, checks the "off" entry.
            int      childId = R.id.repeat_mode_off;
            switch (repeatMode) {
               case ONE_TRACK: childId = R.id.repeat_mode_single; break;
               case ALL_TRACKS: childId = R.id.repeat_mode_all; break;
               default: break;
            }
            childItem = subMenu.findItem(childId);
            if (childItem != null) {
               childItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      // Each metadata section has a heading, a rule line and a value. An empty or null value hides
      // all three, so the dialog shows only the fields that have values.
      if (id == DIALOG_TRACK_INFO) {
         if (trackInfoShowing && trackInfoView != null) {
            TextView   titleText;
            TextView   valueText;
            View heading;
            View   line;

            titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               // A missing or empty title shows the track_has_no_title text instead of a blank
               // line.
               titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                  : getString(R.string.track_has_no_title));
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            valueText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (heading != null) heading.setVisibility(View.VISIBLE);
               if (line != null)    line.setVisibility(View.VISIBLE);
               if (valueText != null) {
                  valueText.setText(trackInfoArtist);
                  valueText.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) heading.setVisibility(View.GONE);
               if (line != null)    line.setVisibility(View.GONE);
               if (valueText != null) valueText.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            valueText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (heading != null) heading.setVisibility(View.VISIBLE);
               if (line != null)    line.setVisibility(View.VISIBLE);
               if (valueText != null) {
                  valueText.setText(trackInfoAlbum);
                  valueText.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) heading.setVisibility(View.GONE);
               if (line != null)    line.setVisibility(View.GONE);
               if (valueText != null) valueText.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            valueText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (heading != null) heading.setVisibility(View.VISIBLE);
               if (line != null)    line.setVisibility(View.VISIBLE);
               if (valueText != null) {
                  valueText.setText(trackInfoYear);
                  valueText.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) heading.setVisibility(View.GONE);
               if (line != null)    line.setVisibility(View.GONE);
               if (valueText != null) valueText.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            valueText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (heading != null) heading.setVisibility(View.VISIBLE);
               if (line != null)    line.setVisibility(View.VISIBLE);
               if (valueText != null) {
                  valueText.setText(trackInfoShoutcast);
                  valueText.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) heading.setVisibility(View.GONE);
               if (line != null)    line.setVisibility(View.GONE);
               if (valueText != null) valueText.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            valueText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (heading != null) heading.setVisibility(View.VISIBLE);
               if (line != null)    line.setVisibility(View.VISIBLE);
               if (valueText != null) {
                  valueText.setText(trackInfoDescription);
                  valueText.setVisibility(View.VISIBLE);

                  final ScrollView scrollView;

                  // The scroll is posted so it runs after the dialog lays out its text; scrolling
                  // before layout would have no height to scroll through. Only the description
                  // section restores the scroll.
                  scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (heading != null) heading.setVisibility(View.GONE);
               if (line != null)    line.setVisibility(View.GONE);
               if (valueText != null) valueText.setVisibility(View.GONE);
            }
         }
      } else if (id == DIALOG_TRACK_PROGRESS) {
         // The dialog is created and prepared before the data is known. This branch starts the
         // metadata fetch, and the task's callback replaces the progress dialog with the info
         // dialog.
         final AudioItem item = pendingItem;
         if (item != null) {
            // A live stream has no file tags, so its info comes from the stream's status page
            // instead.
            if (item.type.isLiveStream()) {
               // Only fetch the stream info if the URL differs from the last one
               if (hasNewHtml(item.uri)) {
                  pendingItem = item;
                  ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio584252_TrackInfoLoadCallback(this, item));
                  trackInfoTask = task;
                  task.execute(item.uri);
                  return;
               }
               // Passing TrackMetadata.empty() makes setTrackInfo take its plain branch, which
               // shows the title and description without stream statistics.
               showTrackInfo(item, TrackMetadata.empty());
               return;
            }

            pendingItem = item;
            TrackInfoCallback callback = new Audio584252_TrackInfoReadyCallback(this, item);

            // Asset tracks are opened by file descriptor inside the playlist's asset folder. For
            // example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
            // uses "a.mp3" on its own.
            if (item.isAsset()) {
               // Open from assets
               AssetTrackInfoTask task;

               task = new AssetTrackInfoTask(callback);
               trackInfoTask = task;
               try {
                  String filename = item.uri;
                  String folder = playlist.folder;
                  String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                  // openFd throws an IOException when the asset cannot be opened as a file
                  // descriptor. That case is handled below.
                  task.execute(getAssets().openFd(path));
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  // The task and item are cleared before the fallback is posted, so the fallback
                  // runs after onPrepareDialog returns and finds no fetch still waiting.
                  trackInfoTask = null;
                  pendingItem = null;
                  if (handler != null) {
                     handler.post(new Audio584252_TrackInfoFallback(this, item));
                  }
                  return;
               }
            }

            // Any other item is treated as remote, and its tags are read from its uri.
            RemoteTrackInfoTask task;

            task = new RemoteTrackInfoTask(callback);
            trackInfoTask = task;
            task.execute(item.uri);
            return;
         }

         // Make sure we don't show the dialog, and say the info could not be got
         if (handler != null) {
            handler.post(new Audio584252_TrackInfoErrorRunnable(this));
         }
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // The info dialog is created once and then reused; its content is filled in onPrepareDialog.
      // The progress dialog only shows an indeterminate wait.
      switch (id) {
         case DIALOG_TRACK_INFO:
            LayoutInflater inflater;
            AlertDialog.Builder builder;

            inflater = LayoutInflater.from(this);
            // The view is inflated without a parent and kept in a field, so onPrepareDialog and
            // onSaveInstanceState can reach it later.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this);
            return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final
               void onClick(DialogInterface dialog, int which) {
                  // Both OK and cancel clear the flag, so the saved state no longer reports the
                  // dialog as open.
                  trackInfoShowing = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final
               void onCancel(DialogInterface dialog) {
                  trackInfoShowing = false;
               }
            }).create();

         case DIALOG_TRACK_PROGRESS:
            ProgressDialog dlg;
            dlg = new ProgressDialog(this);
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final
               void onCancel(DialogInterface dialog) {
                  // Cancelling while a fetch is running stops it and forgets its item.
                  // removeDialog drops the managed dialog, so the next request builds and prepares
                  // a new one, and that prepare starts a new fetch.
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;

                     pendingItem = null;

                     removeDialog(DIALOG_TRACK_PROGRESS);
                  }
               }
            });
            return dlg;

         default:
            return super.onCreateDialog(id);
      }
   }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
      // Items not handled here, including the shuffle items, which leave handled false, are passed
      // on to the superclass.
      boolean handled = false;

		switch (item.getItemId()) {

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.refresh:
            // The scroll position is saved before the expansion, so the rebuilt list opens at the
            // same row. expandPlaylist also starts the refresh spinner.
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         case R.id.repeat_mode_all:
            // The repeat entries act only when a playlist exists; otherwise they fall through to
            // the superclass.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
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

         case R.id.share:
         {
            String nowPlayingText;

            nowPlayingText = "";

            // When the service is prepared, the text is the listening_to string formatted with the
            // service's now-playing text, unless that text is empty or equals no_track. For a
            // remote current item, a space and the item's uri follow. If the service is not
            // prepared, the text comes from the screen playlist's current item. If it is still
            // empty, the app name is used.
            if (audioService != null && audioService.isPrepared()) {
               // Get the status text
               String statusText;

               statusText = audioService.getNowPlayingText();
               if (statusText != null && statusText.length() > 0 &&
                  !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = getString(R.string.listening_to, statusText);
               }

               // Append the URL of the current track if it has one to share
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.isRemote()) {
                  if (nowPlayingText.length() > 0) nowPlayingText = nowPlayingText + " ";
                  nowPlayingText = nowPlayingText + audioItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
            }
            Intent intent;
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            handled = true;
            break;
         }

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.stop: {
            if (audioService != null) {
               // The stop request goes to the service as a start command with its stop action.
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            handled = true;
            break;
         }

         default:
            break;
		}

      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            handled = true;
         }
      }

      return handled;
	}

   /**
    * A color of -1 means the icon color comes from the toolbar theme. If that theme attribute
    * resolves to 0, iconColor keeps its previous value. inactiveIconColor is the theme's inactive
    * variant and is used for the shuffle and repeat indicators.
    */
   private void applyToolbarColors(int color) {
      if (color == -1) {
         int themeID;

         themeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (themeID != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeID));
            iconColor = color;
         }
      } else {
         iconColor = color;
      }
      // inactiveIconColor starts equal to iconColor and is changed only when the toolbar theme
      // gives a secondary text color.
      inactiveIconColor = iconColor;

      int toolbarThemeID;

      toolbarThemeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeID != 0) {
         inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeID), iconColor);
      }

      ImageView  imageView;

      imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null) {
         // SRC_IN replaces each icon's color with the tint and keeps its alpha, so the same
         // drawables work on any toolbar color.
         imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView;
      textView = (TextView)findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(iconColor);
      }
      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(iconColor);
      }
      imageView = (ImageView) findViewById(R.id.prev);
      if (imageView != null) {
         imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(iconColor);
      }
   }

	@Override
	public void onClick(View view) {
      if (view != null) {
         Intent           intent;

         switch (view.getId()) {
            case R.id.play:
               // Play hands the screen's playlist to the service, then starts it at the playlist's
               // current index, or at 0 when there is no playlist. The request is sent as a start
               // command, so the service keeps running after this screen unbinds.
               if (audioService != null) {
                  audioService.setPlaylist(playlist);
                  audioService.playlistPosition = 0;
                  Intent startIntent;
                  startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  startIntent.putExtra("com.torsatec.virzhaofflinehits.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                  startIntent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYER_TYPE", 0);
                  startService(startIntent);
                  getEventName();
                  getActivityTitleForAnalytics();
               }
               break;

            case R.id.pause:
               if (audioService != null) {
                  intent =  new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;

            case R.id.stop:
               if (audioService != null) {
                  intent =  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;

            case R.id.prev:
               // Previous and next go to the service only when it is playing this playlist.
               // Otherwise they move only the local selection and redraw the list; with no
               // playlist, they show a toast.
               if (isPlayingCurrentPlaylist()) {
                  intent =  new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                  startService(intent);
               } else {
                  if (playlist != null) {
                     playlist.previous();
                     RecyclerView.Adapter adapter;
                     adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;

            case R.id.next:
               if (isPlayingCurrentPlaylist()) {
                  intent =  new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                  startService(intent);
               } else {
                  if (playlist != null) {
                     playlist.next(Playlist.TrackAdvance.MANUAL);
                     RecyclerView.Adapter adapter;
                     adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;

            case R.id.indicator_shuffle:
               // Tapping the shuffle indicator switches between SEQUENTIAL and SHUFFLE and shows a
               // toast with the new mode.
               if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               } else {
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               }
               break;

            case R.id.indicator_repeat:
               // Tapping the repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then
               // back to OFF, with a toast each time.
               switch (getRepeatMode()) {
                  case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     break;
                  case ONE_TRACK:
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     break;
                  case ALL_TRACKS:
                     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;
                  default:
                     break;
               }
               break;

            default:
               break;
         }
      }
	}

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id carries the track index and the group id the action, as added in
      // onCreateItemContextMenu. An id of INVALID_POSITION is not a track and goes to super.
      int track = item.getItemId();

      if (track == AdapterView.INVALID_POSITION) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      // Track info only records the item and shows the progress dialog. onPrepareDialog then
      // starts the fetch for pendingItem.
      if (groupId == GROUP_TRACK_INFO_CONTEXT_MENU) {
         if (playlist != null) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
               audioItem.type.isLiveStream();
               pendingItem = audioItem;
               showDialog(DIALOG_TRACK_PROGRESS);
            }
         }
         return true;
      }

      switch (groupId) {
         // Setting a ringtone, notification sound or alarm takes two permissions. The
         // write-settings permission is asked for first if needed, and the storage permission is
         // asked for in setRingtoneWithPermission.
         case GROUP_RINGTONE_CONTEXT_MENU:
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(PERMISSIONS_RINGTONE, track);
               } else {
                  requestWriteSettingsThenSet(PERMISSIONS_RINGTONE, track);
               }
               return true;
            }
            break;

         case GROUP_NOTIFICATION_SOUND_CONTEXT_MENU:
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(PERMISSIONS_NOTIFICATION, track);
               } else {
                  requestWriteSettingsThenSet(PERMISSIONS_NOTIFICATION, track);
               }
               return true;
            }
            break;

         case GROUP_ALARM_SOUND_CONTEXT_MENU:
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(PERMISSIONS_ALARM, track);
               } else {
                  requestWriteSettingsThenSet(PERMISSIONS_ALARM, track);
               }
               return true;
            }
            break;

         case GROUP_SHARE_CONTEXT_MENU:
            // Shares the chosen track's text, or the app name when that text is empty. A missing
            // playlist or item shows a toast instead.
            if (shareEnabled) {
               Intent intent = null;
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(track);
                  if (audioItem != null) {
                     String nowPlayingText = getNowPlayingText(audioItem);
                     if (nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
                  return true;
               }
            }
            break;

         case GROUP_CACHE_AND_PLAY_CONTEXT_MENU:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(track);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // Two separate IdGenerator.next() values are used, one for the play
                  // PendingIntent and one for the load PendingIntent. Both target services, and
                  // distinct request codes keep the system from treating them as the same
                  // PendingIntent.
                  int requestCode = IdGenerator.next();

                  String title;
                  Intent playIntent;
                  title = audioItem.title;
                  // The play intent carries everything needed to play this track later: its index,
                  // the playlist id, the manager prefix, the title if there is one, and a
                  // PendingIntent that loads the playlist from its json file.
                  playIntent = new Intent("com.torsatec.virzhaofflinehits.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.torsatec.virzhaofflinehits.extra.TRACK_INDEX", track);
                  playIntent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYER_TYPE", 0);
                  if (playlist != null) {
                     playIntent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYLIST_ID", playlist.id);
                  }
                  playIntent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio584252_PlaylistManager.getPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.torsatec.virzhaofflinehits.extra.TITLE", title);
                  }

                  Intent loadIntent;
                  loadIntent = Audio584252_PlaylistManager.buildLoadIntent(this, "Audio584252_playlist.json");
                  playIntent.putExtra("com.torsatec.virzhaofflinehits.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                  PendingIntent pendingIntent;
                  pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (pendingIntent == null) {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }
                  // When bound, the cache service is called directly. Otherwise a DOWNLOAD start
                  // command carries the uri, AUTOPLAY set to true and the play PendingIntent.
                  if (cacheService != null) {
                     cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                  } else {
                     Intent intent =
                        new Intent("com.torsatec.virzhaofflinehits.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.torsatec.virzhaofflinehits.extra.AUTOPLAY", true);
                     intent.putExtra("com.torsatec.virzhaofflinehits.extra.AUTOPLAY_INTENT", pendingIntent);
                     startService(intent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                  return true;
               }
            }
            break;

         case GROUP_CACHE_CONTEXT_MENU:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(track);
               // Queues the download only. Downloadable items that are not live streams are
               // accepted, and without a bound service a DOWNLOAD intent with AUTOPLAY set to
               // false is sent.
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  if (cacheService != null) {
                     cacheService.queueDownload(audioItem.uri);
                     return true;
                  }
                  Intent intent =
                     new Intent("com.torsatec.virzhaofflinehits.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                        AudioCacheService.class);
                  intent.putExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.torsatec.virzhaofflinehits.extra.AUTOPLAY", false);
                  startService(intent);
                  return true;
               }
            }
            break;

         case GROUP_CANCEL_CACHE_CONTEXT_MENU:
            // Cancelling needs the bound service; there is no intent fallback for this action.
            if (playlist != null && cacheService != null) {
               AudioItem audioItem = playlist.getItem(track);
               if (audioItem != null) {
                  cacheService.cancelDownload(audioItem.uri);
                  return true;
               }
            }
            break;

         case GROUP_PLAY_CONTEXT_MENU:
         case GROUP_RESUME_CONTEXT_MENU:
            playTrack(track);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

         case GROUP_PAUSE_CONTEXT_MENU:
            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track. Otherwise the choice falls through to the final return.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
               playlist.isCurrentIndex(track)) {
               audioService.playlistPosition = 0;
               audioService.setAutoPlay(false);
               Intent serviceIntent;
               serviceIntent =  new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(serviceIntent);
               return true;
            }
            break;

         case GROUP_STOP_CONTEXT_MENU:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
               playlist.isCurrentIndex(track)) {
               audioService.playlistPosition = 0;
               audioService.setAutoPlay(false);
               Intent serviceIntent;
               serviceIntent =  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(serviceIntent);
               return true;
            }
            break;

         case GROUP_RESET_POSITION_CONTEXT_MENU: {
            boolean refreshAdapter = false;

            if (audioService != null && playlist != null) {
               // For the current track, the player also seeks to 0. For any other track, only the
               // stored cache progress is reset, and only when the cache service is bound. A
               // redraw is needed only if something changed.
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                  audioService.playlistPosition = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setProgress(playlist.getUri(track), 0);
                  }
                  refreshAdapter = true;
               } else if (cacheService != null) {
                  cacheService.setProgress(playlist.getUri(track), 0);
                  refreshAdapter = true;
               }

               // Start redisplay of the view
               if (refreshAdapter) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }
            break;
         }

         case GROUP_DELETE_CACHE_CONTEXT_MENU:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(track);
               if (audioItem != null) {
                  if (cacheService != null) {
                     cacheService.deleteCachedFile(audioItem.uri);
                     return true;
                  }
                  Intent intent = new Intent("com.torsatec.virzhaofflinehits.AudioCache.action.DELETE", null,
                     getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI", audioItem.uri);
                  startService(intent);
                  return true;
               }
            }
            break;

         default:
            return super.onContextItemSelected(item);
      }

      // Known groups whose checks failed still end here, so they report the item as handled.
      return true;
   }

	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//																										  //
	//                                     Application Specific Methods                                       //
	//																										  //
	////////////////////////////////////////////////////////////////////////////////////////////////////////////

   // Builds the "listening to" text from the item's title, details and URI.
   private String getNowPlayingText(AudioItem item) {
      String text = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               // Details follow the title in parentheses, with empty parts left out. For title
               // "T", artist "A", album "B" and year "Y", the result is "T (A, B, Y)". Artist with
               // year gives "T (A, Y)", album alone gives "T (B)", year alone gives "T (Y)", and
               // no details at all gives "T".
               String details = title + " (";
               if (hasArtist) {
                  details = details + artist;
                  if (hasAlbum) {
                     details = details + ", " + album;
                  }
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (!hasAlbum) {
                  if (hasYear) {
                     details = details + year;
                  }
               } else {
                  details = details + album;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               }
               title = details + ")";
            }
            // The title is not empty here, so remote items always get a space and then their uri.
            text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         } else {
            // With no title, a non-empty uri is used alone. With neither, the method returns an
            // empty string rather than a formatted one.
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }
      return text.length() > 0 ? getString(R.string.listening_to, text) : "";
   }

   private SharedPreferences getPrefs() {
      // These are the modes shared by every screen that uses this file name. The list scroll
      // position uses the activity's own private preferences instead.
      return getSharedPreferences("com.torsatec.virzhaofflinehits.AudioActivity", Context.MODE_PRIVATE);
   }

   // Do NOT change the values of the settings below because they're stored by name
   // and an unknown value makes valueOf fail.
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode value;

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         // Enum.valueOf throws for an unknown name instead of returning null, so the fallbacks
         // below are reached only when getPrefs returns null.
         value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         value = null;
      }
      if (value == null) {
         if (playlist != null) {
            return playlist.repeatMode;
         }
         if (audioService != null) {
            return audioService.getRepeatMode();
         }
         value = Playlist.RepeatMode.OFF;
      }
      return value;
   }

   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode value;

      SharedPreferences prefs;
      prefs = getPrefs();
      if (prefs != null) {
         // Stored under the key PLAYLIST_MODE, with SEQUENTIAL as the default when nothing has
         // been stored yet.
         value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      } else {
         value = null;
      }
      if (value == null) {
         if (playlist != null) {
            return playlist.shuffleMode;
         }
         if (audioService != null) {
            return audioService.getShuffleMode();
         }
         value = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return value;
   }

   private boolean canWriteSettings() {
      // Before API 23, the write-settings permission is granted when the app is installed, so no
      // runtime check is made.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   private boolean hasTelephony() {
      TelephonyManager tm;

      tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a
      // device without a phone radio, reports false.
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private String getRingtoneTypeName(int type) {
      int resId;
      switch (type) {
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
            // Only the three RingtoneManager types used by this screen are accepted.
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(resId);
   }

   private void requestWriteSettingsThenSet(int reqCode, int itemIndex) {
      // The waiting action is stored before the dialog opens. OK opens the system page, and the
      // result comes back in onActivityResult; Cancel or dismissing the dialog clears it.
      pendingRequestCode = reqCode;
      pendingItemIndex = itemIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final
         void onClick(DialogInterface di, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  // Send the user to the system settings to grant the permission.
                  Intent intent;

                  intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The page is opened for this app's own package, so it goes straight to the
                  // app's switch.
                  intent.setData(Uri.parse("package:com.torsatec.virzhaofflinehits"));
                  startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                  break;

               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  // User not granting permission - clear pending item
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final
         void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
      });
   }

   private void setRingtoneWithPermission(int reqCode, int itemIndex) {
      // The action is stored first, so the rationale dialog and onRequestPermissionsResult can
      // find the request code and track.
      pendingRequestCode = reqCode;
      pendingItemIndex = itemIndex;
      // Without the storage permission, the app either explains first and then asks, or asks at
      // once. Either way, the grant comes back in onRequestPermissionsResult with reqCode, and
      // that method finishes the job.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final
               void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio584252.this,
                           new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           pendingRequestCode);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final
               void onCancel(DialogInterface dialogInterface) {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
               }
            });
            return;
         }
         ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqCode);
         return;
      }
      // The permission is already granted, so the ringtone is set now and the waiting action is
      // cleared.
      switch (reqCode) {
         case PERMISSIONS_RINGTONE:
            setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case PERMISSIONS_NOTIFICATION:
            setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case PERMISSIONS_ALARM:
            setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

   private void setRingtoneFromItem(int index, int type) {
      // The checks run in order: external storage is mounted, there is a playlist, the index is
      // valid, the item is not a live stream, and for ringtones the device has telephony. Each
      // failure shows its own toast.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem item;
            if (playlist.isValidIndex(index)) {
               item = playlist.getItem(index);
            } else {
               item = null;
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                     Toast.LENGTH_LONG).show();
                  return;
               }
               if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               // SetRingtoneService gets the item, the playlist's asset folder and the ringtone
               // type, and reports back through the RINGTONE_SET and ERROR broadcasts.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.torsatec.virzhaofflinehits.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.torsatec.virzhaofflinehits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.torsatec.virzhaofflinehits.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
               return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
         Toast.LENGTH_LONG).show();
   }

   private
   void savePlaylist() {
      Intent intent;
      intent = new Intent("com.torsatec.virzhaofflinehits.Audio584252.PlaylistManager.action.SAVE", null, this,
         Audio584252_PlaylistManager.class);
      intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILENAME", "Audio584252_playlist.json");
      // The playlist is handed over through the manager's static field before the SAVE request, so
      // the service has it when the command arrives.
      Audio584252_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private
   void loadPlaylist(long maxAgeMS) {
      Intent intent;
      intent =  new Intent("com.torsatec.virzhaofflinehits.Audio584252.PlaylistManager.action.LOAD", null, this,
         Audio584252_PlaylistManager.class);
      intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILENAME", "Audio584252_playlist.json");
      // The manager receives the max age; its PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
      // says which happened.
      intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
      startService(intent);
   }

   private
   void expandPlaylist() {
      Playlist.PlaylistExpander builder;
      Intent intent;

      intent =  new Intent("com.torsatec.virzhaofflinehits.Audio584252.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Audio584252_PlaylistManager.class);

      // The manager is given an empty playlist that carries the id and modes, and it is filled
      // from the resource arrays named in the intent. With SAVE_AFTER_EXPANDING set, the manager
      // also saves the result, and PLAYLIST_EXPANDED stops the spinner.
      builder =  new Playlist.PlaylistExpander(this);
      builder.id = "Audio584252/playlist_970682_783800_584252";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      Audio584252_PlaylistManager.setCurrentPlaylist(builder.build());

      // Kick off the expansion; the manager broadcasts when it's done.
      intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584252_track_files);
      intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584252_track_titles);
      intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio584252_track_descriptions);
      intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584252_track_types);
      intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.FILENAME", "Audio584252_playlist.json");
      intent.putExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      startRefreshSpinner();
   }

   private
   void refreshPlaylistView() {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         // The first call creates the adapter, passing the activity for each of its first three
         // parameters. Later calls give the existing adapter the new playlist.
         recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio584252));
      } else {
         AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         // Scrolls back to the row stored by savePlaylistPosition, or to 0 when none was stored.
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
      if (playlist != null && audioService != null) {
         // A requested track plays only if the service is stopped, or is paused on another
         // playlist, because && binds tighter than ||. The request is used up either way, so a
         // later refresh does not replay it.
         if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else {
            // Without a waiting auto-play, this returns early and leaves autoPlayPending false.
            if (!autoPlayPending) {
               return;
            }
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }

   // Copies the track details and stream statistics into the fields shown by the track info dialog.
   private
   void setTrackInfo(AudioItem item, TrackMetadata metadata) {
      String shoutcastText;
      // The empty metadata is checked by identity. For real metadata, the title becomes the item
      // title, a blank line and the server title, and the stream text lists status, listeners,
      // peak, maximum and bitrate, one per line.
      if (metadata != null && metadata != TrackMetadata.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         trackInfoTitle = metadata.getServerTitle().length() > 0
            ? item.title + lineSeparator + lineSeparator + metadata.getServerTitle() : item.title;
         // A nonzero status is shown as online and 0 as offline.
         shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online
               : R.string.metadata_status_offline) + lineSeparator
            + getString(R.string.metadata_current_listeners,
               metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
            + getString(R.string.metadata_peak_listeners,
               metadata.peakListeners) + lineSeparator
            + getString(R.string.metadata_max_listeners,
               metadata.maxListeners) + lineSeparator
            + getString(R.string.metadata_bitrate,
               metadata.bitrate);
      } else {
         trackInfoTitle = item.title;
         shoutcastText = "";
      }
      trackInfoShoutcast = shoutcastText;
      // A stream has no file tags here, so artist, album and year are blank and onPrepareDialog
      // hides those sections.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      // The fetch is marked finished at once. The dialog switch is posted to the UI thread so it
      // runs outside the load callback.
      trackInfoTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               // The progress dialog is removed before the info dialog is shown, so the two never
               // appear at the same time.
               removeDialog(DIALOG_TRACK_PROGRESS);
               setTrackInfo(item, metadata);
               trackInfoScrollY = 0;
               trackInfoShowing = true;
               showDialog(DIALOG_TRACK_INFO);
               hasNewHtml(item.uri);
            }
         });
      }
   }

   // The file-tag callbacks blank the fields before they refill them.
   void cleanTrackInfo() {
      trackInfoTitle = "";
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoShoutcast = "";
      trackInfoDescription = "";
   }

   // The refilled fields show from the top of the dialog.
   void resetTrackInfoScroll() {
      trackInfoScrollY = 0;
   }

   // The load has finished, so it and its item are dropped.
   void clearTrackInfoTask() {
      trackInfoTask = null;
      pendingItem = null;
   }

   private
   boolean hasNewHtml(String url) {
      // True only for a non-null url that differs from lastBadHtml.
      return url != null && !url.equals(lastBadHtml);
   }

   private
   boolean isCachedFileAvailable(String fileName) {
      // True only when the cache service is bound, the name is not empty, and the path the service
      // gives for it exists on disk.
      return cacheService != null && fileName != null && fileName.length() > 0
         && new File(cacheService.getCachedPath(fileName)).exists();
   }

   // Brings the service's playlist in line with a newly loaded one, keeping the current track where possible.
   private
   void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            // If the service's playlist equals the old screen list, its current track is kept as
            // it is. If it is a different playlist that the new list does not match, the service
            // is left alone and the method returns before changing anything.
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               int currentIndex = servicePlaylist.getCurrentIndex();
               // The service's own index is trusted when its item is still the one playing.
               // Otherwise the playing item is looked for in the new list, first as an item and
               // then by uri. For example, a track at index 4 of the old list that now sits at
               // index 6 gives setCurrentIndex(6). An index that cannot be found is left unset.
               if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     currentIndex = newPlaylist.indexOfItem(currentItem);
                     if (currentIndex == -1) {
                        currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     currentIndex = -1;
                  }
               }
               if (newPlaylist.isValidIndex(currentIndex)) {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }
            // The new list takes over the service's playback state, so the rows show the same
            // playing or paused status.
            newPlaylist.playerState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playlistPosition = 0;
      }
   }

   private
   void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null) {
         int color;
         switch (mode) {
            case SEQUENTIAL:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveIconColor;
               break;

            case SHUFFLE:
               color = iconColor;
               break;

            default:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private
   void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
      if (playlist != null) {
         // The screen list is reshuffled each time SHUFFLE is chosen.
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // When the service shares this playlist object, it was just shuffled above, and the order
         // check skips a second shuffle. A separate list, or no screen list at all, is shuffled on
         // its own.
         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
            servicePlaylist.shuffle();
         }
      }

      updateShuffleIcon(mode);

      SharedPreferences prefs;
      prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor ed;
         ed = prefs.edit();
         if (ed != null) {
            // Stored under PLAYLIST_MODE so getShuffleMode restores it for this and later screens.
            ed.putString("PLAYLIST_MODE", mode.name());
            ed.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   private
   void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null) {
         int color;
         switch (mode) {
            // OFF uses the plain repeat icon in the inactive color, ONE_TRACK uses the
            // single-track icon in the active color, and ALL_TRACKS uses the plain icon in the
            // active color.
            case OFF:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveIconColor;
               break;

            case ONE_TRACK:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = iconColor;
               break;

            case ALL_TRACKS:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               color = iconColor;
               break;

            default:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private
   void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
      // The mode goes to the service, to the screen playlist and to preferences, so all three
      // agree even when they hold different playlist objects.
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIcon(repeatMode);

      SharedPreferences prefs;
      prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor ed;
         ed = prefs.edit();
         if (ed != null) {
            ed.putString("REPEAT_MODE", repeatMode.name());
            ed.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   private
   void updateModeIcons() {
      // Both icons are refreshed from the stored modes, not from either playlist.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
   }

   private
   void showToast(String message) {
      if (message != null && message.length() > 0) {
         // One Toast is reused, so quick taps replace its text instead of stacking several toasts.
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private
   void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
      // OK and Cancel share one click listener, which tells them apart by the which argument.
      // Dismissing the dialog any other way goes to cancelListener.
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
         .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
         .create().show();
   }

   private
   void startRefreshSpinner() {
      // Without the menu item, the start is recorded in progressPending, and onCreateOptionsMenu
      // carries it out once the item exists.
      if (refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
         progressPending = false;
      } else {
         progressPending = true;
      }
   }

   private
   void stopRefreshSpinner() {
      if (refreshItem != null) {
         MenuItemCompat.collapseActionView(refreshItem);
      }
      progressPending = false;
   }

   private
   void updatePlayPauseButtons(boolean playing) {
      boolean showPause;

      // Pause is shown only while the service plays this playlist. One of the two buttons is
      // always visible.
      showPause = playing && isPlayingCurrentPlaylist();

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPause) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private
   void updateMediaControls() {
      // The seek bar is looked up again on each call, because onStop clears it.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         // The live branch runs only when the service is playing this playlist. Anything else goes
         // to the reset branch at the end.
         if (audioService != null && isPlayingCurrentPlaylist()) {
            int pos, total;

            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               seekBar.setMax(audioService.getDuration());

               // The title is taken from the service only when no title view is cached yet, no
               // text is stored, or the text is no_track. Other text, such as an error message, is
               // kept. onStop and playTrack clear titleView to force this refresh.
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               pos = audioService.getCurrentPosition();
               String timeText;
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  timeText = TimeFormatter.format(pos);
               } else {
                  seekBar.setProgress(0);
                  timeText = "0:00";
               }
               setCurrentTimeText(timeText);
               // A duration of -1 shows "0:00" as the total time.
               total = audioService.getDuration();
               setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
               // While playing, the position poll loop starts; progressUpdater keeps itself going.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, TIMER_INTERVAL);
               }
            } else {
               seekBar.setProgress(0);
            }

            // The listener is set again on each call. The closure does not depend on any state
            // captured at this point.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final
               void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags are acted on. The player seeks only when it is on this
                  // playlist, but the time text always follows the thumb.
                  if (fromUser && audioService != null) {
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final
               void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final
               void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
         }

         // The service is not created or not playing the current playlist
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitle(getString(R.string.no_track));

         stopBlinking();
         RecyclerView.Adapter adapter;
         adapter = recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   private
   void resetSeekBar() {
      if (seekBar == null) {
         // The seek bar may have been cleared by onStop, so it is looked up again before use.
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   private
   void setTrackTitle(String title) {
      // The text is recorded even if no title view is found, so later comparisons and the saved
      // state stay correct.
      statusText = title;
      if (titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(title);
      }
   }

   private
   void setCurrentTimeText(String text) {
      // The view is looked up lazily and cached, because the blink runnable and the poll loop call
      // this often.
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   private
   void setTotalTimeText(String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   private
   void startBlinking() {
      if (blinkTimer != null) {
         blinkTimer.start();
      }
   }

   private
   void stopBlinking() {
      // The visibility is restored after stopping, so the time text does not stay hidden if the
      // blink stopped in its hidden phase. Nothing happens until the time view has been looked up.
      if (blinkTimer != null && currentTimeView != null) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   ////////////////////////////////////////////////////////////////////////////////////////////////////////////
   //                                    Interfaces and Runnables                                            //
   ////////////////////////////////////////////////////////////////////////////////////////////////////////////

   @Override
   public final
   void onItemClick(int position) {
      // A negative position, such as a row that no longer exists, is ignored.
      if (position < 0) {
         return;
      }
      playTrack(position);

      // Log which module the user chose.
      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public final
   void onCreateItemContextMenu(ContextMenu menu, int index) {
      AudioItem item;

      // Every item carries the row index as its id and its action as the group id, which is what
      // onContextItemSelected reads back. The ringtone option is offered only on devices with
      // telephony.
      if (playlist != null && playlist.isValidIndex(index)) {
         item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO_CONTEXT_MENU, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled && hasTelephony()) {
            menu.add(GROUP_RINGTONE_CONTEXT_MENU, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(GROUP_NOTIFICATION_SOUND_CONTEXT_MENU, index, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(GROUP_ALARM_SOUND_CONTEXT_MENU, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(GROUP_SHARE_CONTEXT_MENU, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   ////////////////////////////////////////////////////////////////////////////////////////////////////////////
   //                                          Service Vars/Methods                                          //
   ////////////////////////////////////////////////////////////////////////////////////////////////////////////

   private
   boolean isPlayingCurrentPlaylist() {
      // True when the service's playlist matches the screen's playlist. Many controls act on the
      // player only in this case.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   private
   void playTrack(int index) {
      if (playlist != null) {
         // The local current index moves even when the service is missing or the row cannot be
         // found.
         playlist.setCurrentIndex(index);
      }
      AudioListAdapter adapter;
      adapter = (AudioListAdapter)recyclerView.getAdapter();
      // Playback starts only if the adapter has an item at this index and the service is
      // connected. The service is given this playlist, with auto-play off, and a PLAY start
      // command with the index.
      if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playlistPosition = 0;
         audioService.setAutoPlay(false);
         Intent startIntent;
         startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         startIntent.putExtra("com.torsatec.virzhaofflinehits.extra.TRACK_INDEX", index);
         startService(startIntent);
         // Clearing titleView makes updateMediaControls take the new track's title.
         titleView = null;
         // If the service is not bound yet, the same intent is also used to bind, and the
         // connection callback refreshes the controls.
         if (!serviceBound) {
            bindRequested = true;
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updateMediaControls();
      }
   }

   ////////////////////////////////////////////////////////////////////////////////////////////////////////////
   //                                          Callback Classes                                              //
   ////////////////////////////////////////////////////////////////////////////////////////////////////////////

   public class SetRingtoneReceiver extends BroadcastReceiver {

      /**
       * Receives broadcasts from the SetRingtoneService.
       * @param context The context in which the receiver is running.
       * @param intent The Intent being received.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.torsatec.virzhaofflinehits.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.torsatec.virzhaofflinehits.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles the manager's load, not-loaded, expanded and error results. A missing file leads to
    * an expansion, and both success paths replace the screen's playlist.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      /**
       * Receives broadcasts from the PlaylistManager.
       * @param context The context in which the receiver is running.
       * @param intent The Intent being received.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean resetPlaylist = true;

         if ("com.torsatec.virzhaofflinehits.Audio584252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is decided before playlist is replaced, using the old list. The new list is
            // handed to the service only when a service exists and its playlist is null or matches
            // the old list.
            if (audioService == null ||
               audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
               resetPlaylist = false;
            }
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            // The stored modes override whatever the loaded file held.
            repeatMode = getRepeatMode();
            shuffleMode = getShuffleMode();

            Playlist loaded;
            loaded = Audio584252_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // The service is brought in line first, then the rows, icons and saved file are
               // updated from the new list.
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateModeIcons();
               savePlaylist();

               // If the player isn't using another playlist, give it the new one.
               if (resetPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playlistPosition = 0;
               }

               // The controls and the paused blink are refreshed, because the service may now hold
               // a different playlist instance.
               updateMediaControls();

               if (audioService != null && isPlayingCurrentPlaylist() &&
                  audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
            return;
         }
         if ("com.torsatec.virzhaofflinehits.Audio584252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A file that could not be loaded is rebuilt from the resource arrays; the result
            // comes back as PLAYLIST_EXPANDED.
            expandPlaylist();
            return;
         }
         if ("com.torsatec.virzhaofflinehits.Audio584252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same as the loaded case, but without a save, because the manager was asked to save
            // after expanding. The spinner stops even if no playlist came back.
            if (audioService == null ||
               audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
               resetPlaylist = false;
            }
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            repeatMode = getRepeatMode();
            shuffleMode = getShuffleMode();

            Playlist expanded;
            expanded = Audio584252_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
               playlist = expanded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateModeIcons();

               // If the player isn't using another playlist, give it the new one.
               if (resetPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playlistPosition = 0;
               }
            }
            stopRefreshSpinner();
            return;
         }
         if (!"com.torsatec.virzhaofflinehits.Audio584252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.torsatec.virzhaofflinehits.Audio584252.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only an error with a status of ERROR_EXPANDING stops the spinner. A missing status
            // is ignored, and the status must name a PlaylistStatus constant for valueOf.
            String status = intent.getStringExtra("com.torsatec.virzhaofflinehits.PlaylistManager.extra.STATUS");
            if (status != null) {
               switch (PlaylistStatus.valueOf(status)) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshSpinner();
                     return;
                  default:
                     return;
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

   /**
    * Player broadcasts are applied only while the service plays this playlist, so a track started
    * from another screen does not change these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      /**
       * Receives broadcasts from the service when certain events happen;
       * for example, when the player is started playing using another activity
       * we need to update our UI to reflect that fact.
       * @param context The context in which the receiver is running.
       * @param intent The Intent being received.
       */
      @SuppressWarnings("deprecation")
      @Override
      public void onReceive(Context context, Intent intent) {
         String action;

         action = intent.getAction();
         if (!isPlayingCurrentPlaylist()) {
            return;
         }

         if ("com.torsatec.virzhaofflinehits.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.STATE");
            intent.getIntExtra("com.torsatec.virzhaofflinehits.extra.PLAYER_TYPE", 0);
            // The STATE extra must name an AudioService.PlaybackState constant.
            switch (AudioService.PlaybackState.valueOf(state)) {
               // Preparing already shows the pause button and resets the time to "0:00" before any
               // audio plays.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;

               case Stopped:
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  // A stopped player blanks the title unless it already shows no_track.
                  if (statusText != null &&
                     !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               case Playing:
                  // Playing rebuilds the whole controls bar, which also restarts the position
                  // poll.
                  updateMediaControls();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  // Paused keeps the position and makes the current time blink.
                  startBlinking();
                  break;

               default:
                  break;
            }
            // After any state change every row is redrawn, so the playing mark follows the current
            // track.
            RecyclerView.Adapter adapter;
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         if ("com.torsatec.virzhaofflinehits.broadcast.POSITION_CHANGED".equals(action)) {
            int position;

            // Position updates are dropped while the seek bar is cleared between onStop and the
            // next update.
            if (seekBar != null) {
               position = intent.getIntExtra("com.torsatec.virzhaofflinehits.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            return;
         }
         if ("com.torsatec.virzhaofflinehits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.NOW_PLAYING_TEXT");
            // A stopped player blanks incoming text unless the title already shows no_track. Empty
            // or missing text shows no_track.
            if (text != null && text.length() != 0) {
               if (audioService != null &&
                  audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  text = "";
               }
            } else {
               text = getString(R.string.no_track);
            }
            setTrackTitle(text);
            return;
         }
         // An ERROR broadcast puts its message in the title. TRACK_CHANGED has no effect here.
         if (!"com.torsatec.virzhaofflinehits.broadcast.TRACK_CHANGED".equals(action)
            && "com.torsatec.virzhaofflinehits.broadcast.ERROR".equals(action)) {
            String message;

            message = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.ERROR_MESSAGE");
            if (message != null) {
               setTrackTitle(message);
            }
         }
      }
   }

   /**
    * Runs off the main thread to bring each tracked cache record in line with the network, the
    * files on disk and the player, and returns a Boolean that says whether the rows need a redraw.
    * onPostExecute does that redraw on the main thread.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio584252 activity;

      // We check for cancellation in the loops
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist;
         boolean requestItemRedraw = false;

         currentPlaylist = activity.playlist;
         if (currentPlaylist != null && activity.cacheService != null) {
            // Sync the cache back to the current setting
            boolean cache = NetworkState.isWifiConnected();
            boolean queued = NetworkState.isOnline();

            if (activity.audioService != null) {
               AudioItem currentItem;
               boolean playingCurrentList, isCurrentItem;

               playingCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service is on another list, an empty item stands in for the current item
               // so that no row matches it.
               currentItem = playingCurrentList ?
                  activity.audioService.getCurrentItem() : AudioItem.empty();

               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem == null) continue;

                  String uri = audioItem.uri;
                  isCurrentItem = audioItem.isSameAs(currentItem);

                  if (activity.cacheService.isTracked(uri)) {
                     CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                     // The downloaded flag and the DOWNLOADED state are reconciled. A flagged item
                     // loses its flag when caching is off or the file is gone. An unflagged
                     // DOWNLOADED item gains the flag if its file is usable, and is reset to NONE
                     // if not.
                     if (cacheItem.downloaded) {
                        // Clear the cached flag if caching is off or the file is gone.
                        if (!(cache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                           activity.cacheService.setDownloadedFlag(uri, false);
                           requestItemRedraw = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (cache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                           activity.cacheService.setDownloadedFlag(uri, true);
                        } else {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        requestItemRedraw = true;
                     }

                     // If queued downloads should be restarted, start them.
                     CacheItem.CacheState cacheState = cacheItem.state;
                     // Queued downloads are restarted only for downloadable items that are not
                     // live streams.
                     if (queued && cacheState == CacheItem.CacheState.QUEUED) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                           activity.cacheService.queueDownload(audioItem.uri);
                        }
                     } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                        && (!playingCurrentList || !isCurrentItem)) {
                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                        requestItemRedraw = true;
                     }
                  }

                  // Reflect the player's state on the current item.
                  if (playingCurrentList && isCurrentItem) {
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                        } else {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                        }
                        requestItemRedraw = true;
                     } else if (activity.audioService.isPaused()) {
                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        requestItemRedraw = true;
                     }
                  }
               }
            } else {
               // Without a player, only the downloaded flag and state are reconciled. Rows with
               // nothing to change skip to the next row without asking for a redraw.
               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem == null) continue;

                  String uri = audioItem.uri;

                  if (activity.cacheService.isTracked(uri)) {
                     CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                     if (cacheItem.downloaded) {
                        if (cache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                           continue;
                        }
                        activity.cacheService.setDownloadedFlag(uri, false);
                     } else {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                           continue;
                        }
                        if (cache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                           activity.cacheService.setDownloadedFlag(uri, true);
                        } else {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                     }
                     requestItemRedraw = true;
                  }
               }
            }
         }
         // Boxed as a Boolean, which onPostExecute unboxes.
         return requestItemRedraw;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         boolean requestItemRedraw = ((Boolean)result).booleanValue();
         // No redraw after cancellation or when no record changed.
         if (!isCancelled() && requestItemRedraw && activity.recyclerView != null) {
            // Redisplay the view
            RecyclerView.Adapter adapter;
            adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
