/*
 * Runs a radio screen that shows a playlist of stations in a RecyclerView and controls playback
 * through a bound AudioService, while a bound AudioCacheService tracks each track's cache state.
 * onCreate either builds the playlist at once from resource arrays or asks
 * Radio135463_PlaylistManager to load or expand it. The manager replies with local broadcasts; the
 * activity then replaces its playlist, hands it to the service and redraws the list. Both service
 * bindings and all three local receivers are set up in onStart and undone in onStop, so they exist
 * only while the screen is started. Service broadcasts drive the title, time text, seek bar, blink
 * timer and play/pause buttons. Context-menu actions go to the services, to a share intent, or to
 * a two-step permission flow that ends in setAsRingtone.
 */
package com.seltetra.radios.de.elsalvador;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * The activity listens for clicks on its own control buttons, and refreshTrackList passes it three
 * times to the AudioListAdapter constructor, so row taps arrive in onItemClick and row menus are
 * built in onCreateItemContextMenu.
 */
public class Radio135463 extends AndromoActivity
		implements
			View.OnClickListener,
			AudioListAdapter.ItemClickListener,
			AudioListAdapter.ContextMenuListener {

// ******************************************************************************************************************
// ********************** Private constants
// ******************************************************************************************************************

	private static boolean defaultFlag = true;

// ******************************************************************************************************************
// ********************** Private static variables
// ******************************************************************************************************************

   private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

// ******************************************************************************************************************
// ********************** Private variables: play music
// ******************************************************************************************************************

   private int toolbarColor;

	/**
	 * onCreate never looks this up. The service receiver fetches it on demand, and onStop sets it
	 * back to null, so after each restart it is found again on first use.
	 */
	private SeekBar seekBar;
	/**
	 * setTimeText finds this view on first use and keeps it. The blink runnable toggles its
	 * visibility, and the position ticker may be posted on it when no seek bar is known.
	 */
	private TextView timeCurrentView;
   protected RecyclerView recyclerView;              // showing the audio items
   /**
    * Also remembers the scroll position: savePlaybackState stores the first completely visible row
    * as listIndex, and refreshTrackList scrolls back to it.
    */
   protected LinearLayoutManager layoutManager;

   private Playlist playlist; // the activity's playlist; not necessarily the one the service plays

   private boolean wasRetained; // set while the activity is being recreated
   private boolean autoPlayPending; // play first track when playlist loaded?
   private int autoPlayTrack = -1; // play this track when playlist loaded
   /**
    * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh item only while
    * this is set. It is saved as NeedRefreshAction and restored in onCreate.
    */
   private boolean needRefresh;
   /**
    * Holds a spinner request made before the refresh menu item exists. onCreateOptionsMenu starts
    * the spinner when it finds this set, and showRefreshSpinner and hideRefreshSpinner clear it.
    * It is saved as StartProgressWhenActionReady.
    */
   private boolean refreshSpinning;
	/**
	 * True when the playlist comes from the playlist manager (load, expand, save) rather than
	 * being built from fixed resources; onRestart's reload and onStop's save run only then.
	 */
	private boolean playlistExpandable;

   /**
    * audioConnection sets this from the binder, and only onDestroy clears it, so the reference
    * outlives the unbind in onStop. Callers test it for null before use, directly or through
    * isPlayingPlaylist.
    */
   private AudioService audioService;
   /**
    * serviceStarted is set as soon as a bind is requested, and serviceBound only once
    * onServiceConnected runs. onStart binds only while both are false, and onStop clears both
    * after unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceStarted = false;

   /**
    * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
    * it and sets it back to null. The other two receiver fields follow the same pattern.
    */
   private AudioServiceReceiver audioServiceReceiver;

   /**
    * Set from the binder in cacheConnection. When it is null, the download and delete actions
    * start AudioCacheService with an intent instead of calling it directly.
    */
   private AudioCacheService audioCacheService;
   /**
    * Holds the result of bindService from onStart, so a bind that fails is tried again on the next
    * start.
    */
   private boolean cacheBound;
   private CacheSession cacheMonitor;

   // Async task to update cache:
   private Radio135463.CacheSyncTask cacheTask;

   /**
    * Receives the load, save, expand and error broadcasts of Radio135463_PlaylistManager for this
    * screen; it is registered and cleared like audioServiceReceiver.
    */
   private PlaylistManagerReceiver playlistManagerReceiver;

   private SetRingtoneReceiver setRingtoneReceiver;

   /**
    * One LocalBroadcastManager instance registers and unregisters all three receivers, so only
    * in-process broadcasts reach them.
    */
   private LocalBroadcastManager broadcastManager;

	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and which group
	 * actions onContextItemSelected carries out; with these initial values only sharing is
	 * offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the share action in the toolbar or removes it from
	 * the menu.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Saved as StatusText and restored in onCreate. The Stopped and now-playing handlers compare
	 * it with the no_track string to decide whether to blank the title.
	 */
	private String statusText; // current track title or other text
	private TextView trackTitleView;
   /**
    * updatePlayPauseButtons shows play and pause alternately and never touches stop; onCreate
    * gives all three this activity as click listener.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * The int literal is negative before the long subtraction, so the comparison is false and both
    * theme colors start with the same value. applyThemeColors always sets themeColorAlt, and sets
    * themeColor whenever it gets a color.
    */
   private int themeColor = 0xE0000001 - 0x100000000L > 0 ? 0 : -536870913;
   private int themeColorAlt = -536870913;

	/**
	 * The visibility the blink runnable applies next; it flips on every run.
	 */
	private boolean blinkVisible = false;
	/**
	 * Started while the service is paused on this playlist. It is stopped on Preparing, Stopped
	 * and Playing and in onStop, and each stop is paired with making the time view visible, so the
	 * text never stays hidden in mid-blink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override public void run() {
			// Blink the time display while paused:
			if (timeCurrentView != null) {
				// Trace: with blinkVisible false, the view is hidden and the flag becomes true, so
				// the next run shows it again. Two runs make one off/on cycle.
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created during field initialization on the thread that builds the activity, so runnables
	 * posted here run on the main looper. Dialog callbacks use it to remove or show dialogs after
	 * the current callback has returned.
	 */
	private final Handler uiHandler = new Handler(); // for main-looper access

	/**
	 * Together with pendingRequestAction, this records which sound to set and for which row across
	 * the rationale dialog, the write-settings screen and the permission callback; -1 in either
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1; // when getting permission for saving file
	private int pendingRequestAction = -1; // (position in playlist)

// ******************************************************************************************************************
// ********************** Private variables: Track Info
// ******************************************************************************************************************

   TrackInfoTask pendingInfoTask;  // loading metadata asynchronously
   /**
    * Saved as GettingTrackInfo; a restored value makes onCreate treat track info as in progress.
    * showTrackInfo, the progress dialog's cancel listener and onDestroy clear it.
    */
   AudioItem pendingTrackItem;     // reference to item being loaded
   /**
    * Holds the uri of the last live stream whose info lookup produced no metadata. isNewTrackHtml
    * then returns false for that uri, so the next request shows the bare item without starting a
    * StreamInfoTask. It is saved as LastBad7Html.
    */
   volatile String lastBadHtml;    // last page scanned & rejected

	/**
	 * Set in showTrackInfo and cleared by the info dialog's OK and cancel. onPrepareDialog fills
	 * the view only while it is set, and it is saved so a recreated activity knows the dialog was
	 * up.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it, and onSaveInstanceState reads the
	 * scroll offset of its scrollview.
	 */
	private View trackInfoView;
	/**
	 * Reset to 0 for every new info display and restored after recreation; onPrepareDialog scrolls
	 * back to it after the description is set.
	 */
	int trackInfoScrollY;
	/**
	 * These are the texts the info dialog shows. showTrackInfo sets title, shoutcast and
	 * description and sets artist, album and year to "", which hides those three rows.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

   // Toast instance used to indicate changed shuffle or repeat mode:
   private Toast toast = null;
   /**
    * Reuses one Toast, so a new mode message replaces the text of the previous one instead of
    * building a new toast; null or empty messages are ignored.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            // Created once with empty text; the message is set on it just below before each show.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

	/**
	 * -1 until onCreate takes the default index from StationNames; the share actions use it for
	 * the station-name fallback text.
	 */
	int stationId = -1;
   /**
    * Read again from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Non-null only while the options menu has a refresh item; the spinner helpers expand and
	 * collapse its action view.
	 */
	private MenuItem refreshMenuItem;

   /**
    * Request codes for the permission callbacks. The first three also pick the RingtoneManager
    * type in requestSavePermission and onRequestPermissionsResult, and REQUEST_WRITE_SETTINGS is
    * matched in onActivityResult.
    */
   private static final int REQUEST_SAVE_RINGTONE = 1;
   private static final int REQUEST_SAVE_NOTIFICATION_SOUND = 2;
   private static final int REQUEST_SAVE_ALARM_SOUND = 3;
   private static final int REQUEST_WRITE_SETTINGS = 50;

// ******************************************************************************************************************
// ********************** Overridden methods of superclass
// ******************************************************************************************************************

	@Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio135463_activity_title);

      // Replaces the music_controls stub with the radio_controls layout before the buttons are
      // looked up. With NO_ID, the inflated view keeps the id its own layout gives it.
      ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
      if (vs != null) {
         vs.setLayoutResource(R.layout.radio_controls);
         vs.setInflatedId(View.NO_ID);
         View inflatedView = vs.inflate();
         if (inflatedView == null) {
            vs.setVisibility(View.GONE);
         }
      }

      // Each button is looked up only if not yet known and gets this activity as click listener; a
      // button the layout lacks is skipped.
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
      if (stopButton == null) {
         stopButton = (ImageButton) findViewById(R.id.stop);
      }
      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }

		// Fixed size lets the RecyclerView skip relayout of itself when adapter content changes;
		// refreshTrackList attaches the adapter later.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

      // The field starts at -1 on every new instance, so the default station index is taken on
      // each creation.
      if (stationId == -1) {
         stationId = StationNames.getDefaultIndex(this);
      }

      boolean startProgress; // track info shown or being loaded

      // Reads back the keys onSaveInstanceState wrote. A restored pending track-info item counts
      // as progress even if showingTrackInfo was false.
      if (savedInstanceState != null) {
		   startProgress = savedInstanceState.getBoolean("ShowingTrackInfo");
		   showingTrackInfo = startProgress;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				startProgress = true;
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
				// The restored title goes straight into the track_title view, which the controls
				// inflated above provide.
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			startProgress = false;
		}

      Intent intent = this.getIntent();
      // Extras are read only on a fresh start; after recreation autoPlayTrack stays -1, so the
      // requested track is not started a second time.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      // Auto-play of the first track starts off, so only an explicit AutoPlayTrack index can start
      // playback from this screen's setup.
      autoPlayPending = false;

      // With the playlist manager idle, this code picks the playlist source itself. While the
      // manager is busy, the playlist arrives later through PlaylistManagerReceiver.
      if (!Radio135463_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Radio135463_track_types,
               R.array.Radio135463_track_files);
         if (playlistExpandable) {
            // needRefresh keeps the refresh item in the options menu. The load below asks for a
            // maximum age of 86400000 ms (24 × 60 × 60 × 1000, one day) when no track info is
            // shown or loading, and 0 otherwise.
            needRefresh = true;
            // Skip the freshness check (max age one day) unless track info is involved:
            loadPlaylist(!showingTrackInfo && !startProgress ? 86400000L : 0L);
         } else {
            // Not an expandable playlist; use predefined entries instead:
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            // Builds the fixed playlist at once from four parallel resource arrays, using the same
            // path that expandPlaylist gives its expander.
            expander.path = "Radio135463/radio_playlist_416339_432666_135463";
            Playlist.PlaylistExpander tracks = expander.fromResources(this,
                  R.array.Radio135463_track_files,
                  R.array.Radio135463_track_titles,
                  R.array.Radio135463_track_descriptions,
                  R.array.Radio135463_track_types);
            tracks.source = Playlist.PlaylistSource.AUTOMATIC;
            // Shuffle comes from getDefaultPlaylistMode. Repeat always starts OFF here, whereas
            // playlists delivered by the manager take the stored REPEAT_MODE.
            tracks.shuffleMode = getDefaultPlaylistMode();
            tracks.repeatMode = Playlist.RepeatMode.OFF;
            tracks.ownerClassName = getClass().getName();
            playlist = tracks.build();

            // audioService is still null on a new instance, so here this only attaches the
            // adapter, starts a cache sync and scrolls to the stored row.
            refreshTrackList();
         }
      } else {
         // Playlist loader or expander in progress.
         if (savedInstanceState == null) {
            // Only on a fresh start; after recreation the restored flags already describe the
            // playlist.
            needRefresh = playlistExpandable = Playlist.isExpandable(this,
                  R.array.Radio135463_track_types,
                  R.array.Radio135463_track_files);
         }
         if (Radio135463_PlaylistManager.isExpanding(this)) {
            showRefreshSpinner(); // may not yet have the refresh menu item
         }
      }

      // Makes the hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// AD LAYOUT:
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

      // -1 tells applyThemeColors to take its color from the toolbar theme; onToolbarSwatchReady
      // may call it again later with another color.
      applyThemeColors(-1);
	}

	@Override
   protected void onRestart() {
      super.onRestart();

		// Only manager-backed playlists are refreshed on return. An EXPANDED status expands again
		// and returns, a SAVED one reloads if older than 86400000 ms, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Radio135463_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // reload if older than a day
			}
		}
   }

	@Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // Binding with BIND_AUTO_CREATE creates the service if needed, and the bind intent carries
      // the START action and the player-type extra. serviceStarted records the request before
      // onServiceConnected sets serviceBound.
      if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null,
               this, AudioService.class);
         intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }

      // Bind to the cache service, which keeps the cache state of the playlist's tracks
      if (!cacheBound) {
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }

		// The receiver fields double as registration flags: each receiver is registered here only
		// after onStop has cleared it.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio135463.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.seltetra.radios.de.elsalvador.Radio135463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.seltetra.radios.de.elsalvador.Radio135463.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.seltetra.radios.de.elsalvador.Radio135463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.seltetra.radios.de.elsalvador.Radio135463.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // audioService outlives onStop, so on a restart the controls can be refreshed from it before
      // the new connection arrives; on the first start it is null, and the call changes nothing.
      updatePlaybackUi();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog view only while the info dialog is showing.
      // Otherwise no TrackInfoScrollY is written, and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null) {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

      // The refresh state is stored so a recreated activity can restore the refresh item and
      // spinner before the manager reports back.
      outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      wasRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onPause() {
      super.onPause();

		// Storing on every pause keeps the saved list position and playback state current whenever
		// the screen leaves the foreground.
		savePlaybackState();

		wasRetained = false;
   }

   @Override
   protected void onStop() {
      super.onStop();

      // Save the playlist unless the playlist manager is busy with it:
      if (playlistExpandable && !Radio135463_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      // The cache sync task reads this activity's services from a worker thread, so it is
      // cancelled before those services are unbound below; its loop also checks isCancelled on
      // each item.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // A binding is undone here whether or not its connection has arrived. Clearing
      // serviceStarted lets the next onStart bind again.
      if (serviceBound || serviceStarted) {
			unbindService(audioConnection);
			serviceBound = false;
         serviceStarted = false;
		}

      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
         // audioCacheService is cleared here, whereas audioService keeps its reference until
         // onDestroy.
         audioCacheService = null;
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

      // The blinker and the position ticker stop here; onStart and the service connection start
      // them again.
      if (blinker != null) {
         blinker.stop();
      }
      if (timeCurrentView != null) {
         timeCurrentView.removeCallbacks(positionTicker);
         timeCurrentView.setVisibility(View.VISIBLE); // visible if in midblink
      }
      if (seekBar != null) {
         seekBar.removeCallbacks(positionTicker);
      }

		// Dropping these views makes later updates look them up again. A null trackTitleView also
		// tells updatePlaybackUi to rewrite the title from the service on the next update.
		trackTitleView = null;
      seekBar = null;

      // Also clears refreshSpinning, so a rebuilt menu shows no spinner unless an expansion asks
      // for one again.
      hideRefreshSpinner();
	}

   @Override
   protected void onToolbarSwatchReady(int color, int altColor) {
      // A color of -1 leaves the controls' background unchanged. altColor is passed on as is, and
      // -1 there makes applyThemeColors read the toolbar theme instead.
      if (color != -1) {
         this.toolbarColor = color;

         // Player controls background:
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(altColor);
   }

   @Override
   protected void onDestroy() {

		// Cancelling the metadata task and dropping its item before super.onDestroy leaves no
		// lookup tied to this instance once it is gone.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingTrackItem = null;

      audioService = null; // release reference

      super.onDestroy();
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Loads the banner into the same contentAdLayout that onCreate used, once the base class
      // reports a delayed ad load.
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

// ******************************************************************************************************************
// ********************** Overridden methods of superclass, helpers
// ******************************************************************************************************************

   @Override
   protected void setContentView() {
      // audio_main supplies the views onCreate looks up: the music_controls stub, the recycler and
      // contentAdLayout.
      setContentView(R.layout.audio_main);
   }

	/**
	 * Overridden with an empty body, so the base class's handling does not run here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio135463_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
   	return "Radio";
	}

   @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

// ******************************************************************************************************************
// ********************** Overridden methods of superclass: dialogs
// ******************************************************************************************************************

   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog) {
      super.onPrepareDialog(dialogId, dialog);
	   // Managed dialogs pass through here each time they are shown. The info view is therefore
	   // refilled from the fields every time, and the progress dialog starts a new lookup on every
	   // appearance.
	   switch (dialogId) {

		   case UiElementIds.DIALOG_TRACK_INFO:
		      // Fields are filled only while showingTrackInfo is set; otherwise the view keeps
		      // what it showed last.
		      if (showingTrackInfo && trackInfoView != null) {

			      // Title:
			      TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			      if (title != null) {
				      title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                     ? trackInfoTitle
					      : getString(R.string.track_has_no_title));
			      }

					// Artist:
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional field hides its heading, divider line and text together when
					// empty, so the dialog has no blank rows. showTrackInfo always empties artist,
					// album and year, so in practice only title, shoutcast and description appear.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					}

					// Album:
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					}

					// Year:
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					}

					// Shoutcast:
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					// Non-empty only after a StreamInfoTask result other than the empty info, and
					// then it carries the multi-line status, listener and bitrate summary built in
					// showTrackInfo.
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					}

					// Description:
		         View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		         TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
		         if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			         if (descriptionHeading != null) {
				         descriptionHeading.setVisibility(View.VISIBLE);
			         }
					   if (descriptionLine != null) {
						   descriptionLine.setVisibility(View.VISIBLE);
					   }
					   if (description != null) {
						   description.setText(trackInfoDescription);
						   description.setVisibility(View.VISIBLE);
						   // The scroll is posted so it runs after the new description has been
						   // laid out; ScrollView limits the offset to the content height at that
						   // time.
						   final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						   if (scrollView != null) {
							   scrollView.post(new Runnable() {
								   @Override public void run() {
									   scrollView.scrollTo(0, trackInfoScrollY);
								   }
							   });
						   }
					   }
		         } else {
			         if (descriptionHeading != null) {
				         descriptionHeading.setVisibility(View.GONE);
			         }
					   if (descriptionLine != null) {
						   descriptionLine.setVisibility(View.GONE);
					   }
					   if (description != null) {
						   description.setVisibility(View.GONE);
					   }
		         }
		      }
			   break;

		   // Picks a metadata source. Live streams go to a StreamInfoTask unless this uri last
		   // produced no metadata, assets are opened through the asset manager, and anything else
		   // goes to a RemoteInfoTask.
		   case UiElementIds.DIALOG_GETTING_TRACK_INFO:
		      final AudioItem item = pendingTrackItem;
			   if (item != null) {
				   if (item.type.isLiveStream()) {
					   // A uri equal to lastBadHtml skips the lookup and shows the bare item at
					   // once.
					   if (isNewTrackHtml(item.uri)) {
						   pendingTrackItem = item;
						   StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.AudioLoadListener() {
							   @Override public void onLoaded(TrackInfo2 info) {
								   showTrackInfo(item, info);
							   }

							   // The bad page is not kept: the empty info that follows shows the bare item
							   @Override public void onError(String html, int reason) {
							   }
						   });
						   // Kept in pendingInfoTask so the progress dialog's cancel listener can
						   // stop it.
						   pendingInfoTask = streamTask;
						   streamTask.execute(new String[]{item.uri});
					   } else {
						   showTrackInfo(item, TrackInfo2.empty());
					   }
				   } else {
					   pendingTrackItem = item;
					   TrackInfoCallback callback = new TrackInfoCallback() {
						   // The dialog shows no tags (see showTrackInfo), only the bare item
						   @Override public void onTrackInfo(TrackInfo info) {
							   showTrackInfo(item, TrackInfo2.empty());
						   }
					   };
					   if (item.isAsset()) {
						   AssetInfoTask assetTask = new AssetInfoTask(callback);
						   pendingInfoTask = assetTask;
						   try {
							   String uri = item.uri;
							   String folder = playlist != null ? playlist.folder : null;
							   // Asset names are taken relative to the playlist folder when one is
							   // set: folder "f" and uri "a.mp3" open "f/a.mp3", while a null or
							   // empty folder opens "a.mp3".
							   String assetName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							   assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						   } catch (IOException e) {
							   e.printStackTrace();
							   pendingInfoTask = null;
							   pendingTrackItem = null;
							   if (uiHandler != null) {
								   uiHandler.post(new Runnable() {
									   @Override public void run() {
										   showTrackInfo(item, TrackInfo2.empty());
									   }
								   });
							   }
						   }
					   } else {
						   RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						   pendingInfoTask = remoteTask;
						   remoteTask.execute(new String[]{item.uri});
					   }
				   }
			   } else {
				   if (uiHandler != null) {
					   uiHandler.post(new Runnable() {
						   @Override public void run() {
							   removeDialog(UiElementIds.DIALOG_GETTING_TRACK_INFO);
						   }
					   });
				   }
			   }
			   break;

	   }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
		switch (id) {
			case UiElementIds.DIALOG_TRACK_INFO:
				// Kept in a field so onPrepareDialog and onSaveInstanceState reach the same
				// inflated view as the dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// OK and cancel both clear showingTrackInfo, so onSaveInstanceState
							// records the dialog as closed and onPrepareDialog stops refilling it.
							@Override public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
					.create();

			// Progress dialog that can be dismissed with the back button:
			case UiElementIds.DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override public void onCancel(DialogInterface dialog) {
                  // Back cancels the running task, drops the item and removes the dialog so the
                  // next request builds a new one; with no task pending, back only dismisses it.
                  if (pendingInfoTask != null) {
                     pendingInfoTask.cancel(true);
                     pendingInfoTask = null;
                     pendingTrackItem = null;
                     removeDialog(UiElementIds.DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            return dialog;
         default:
            return super.onCreateDialog(id);
      }
	}

// ******************************************************************************************************************
// ********************** Overridden methods of superclass: menus
// ******************************************************************************************************************

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

		// share menu, if we have one:
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

      // playlist refresh, if in playlist:
      if (needRefresh) {
         // A spinner request made before the menu existed (refreshSpinning) is carried out now
         // that the item is known.
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshSpinning) {
            showRefreshSpinner();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
      // Every entry uses the row position as item id and a UiElementIds group as group id;
      // onContextItemSelected dispatches on the group and reads the row from the item id.
      if (playlist != null && playlist.isValidIndex(itemPosition)) {
         AudioItem item = playlist.getItem(itemPosition);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(UiElementIds.MENU_TRACK_INFO_GROUP, itemPosition, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also needs telephony, and hasTelephony counts a missing
         // TelephonyManager as present.
         if (this.ringtoneAllowed && this.hasTelephony()) {
            menu.add(UiElementIds.MENU_RINGTONE_GROUP, itemPosition, 0, R.string.audio_context_menu_ringtone);
         }
         if (this.notificationAllowed) {
            menu.add(UiElementIds.MENU_NOTIFICATION_SOUND_GROUP, itemPosition, 0, R.string.audio_context_menu_notification_sound);
         }
         if (this.alarmAllowed) {
            menu.add(UiElementIds.MENU_ALARM_SOUND_GROUP, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (this.shareAllowed) {
            menu.add(UiElementIds.MENU_SHARE_GROUP, itemPosition, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Items not consumed here go to the base class. The shuffle cases change the mode and still
      // pass the item on.
      boolean consumed = false;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
         case R.id.refresh:
            // The list position and playback state are stored before the expansion replaces the
            // playlist.
            savePlaybackState();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
            consumed = true;
            break;
         case R.id.repeat_mode_all:
            // Repeat changes need a playlist; without one the item is not consumed and falls
            // through to the base class.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               consumed = true;
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               consumed = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               consumed = true;
            }
            break;
	      case R.id.share:
		      // The share text falls back in three steps. First comes the service's now-playing
		      // text, plus the uri of a remote item; then the playlist's current item; then
		      // listening_to with the station name. With no service track and a current index of
		      // -1, the station line is used.
		      String messageText = "";
				if (audioService != null && audioService.hasTrack()) {
					String text = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as if it were a title.
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
						messageText = getString(R.string.listening_to, text);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (messageText.length() > 0) {
							messageText += " ";
						}
						messageText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					messageText = buildNowPlayingText(playlist.getCurrentItem());
				}
		      if (messageText.length() == 0) {
			      messageText = getString(R.string.listening_to, StationNames.getName(this, stationId));
		      }
		      Intent shareIntent = new Intent(Intent.ACTION_SEND);
		      shareIntent.setType("text/plain");
		      shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(shareIntent);
				consumed = true;
				break;
         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // not consumed: AndromoActivity may have something to do
            break;
         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            // not consumed: AndromoActivity may have something to do
            break;
         case R.id.stop:
            if (audioService != null) {
               // The stop action name comes from the bound service, and startService delivers the
               // intent to that same service class.
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            consumed = true;
            break;

         default:
            consumed = false;
      }
      if (!consumed) {
         return super.onOptionsItemSelected(item);
      } else {
         return true;
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onContextItemSelected(MenuItem contextItem) {
      Intent intent = null;
      boolean changed = false; // cache state changed?
      final int itemId = contextItem.getItemId();
      // An item id of -1 is not a row position set by onCreateItemContextMenu, so the base class
      // handles the item.
      if (itemId == -1) {
         return super.onContextItemSelected(contextItem);
      }
      final int groupId = contextItem.getGroupId();
      switch (groupId) {
         case UiElementIds.MENU_TRACK_INFO_GROUP:
            if (playlist != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null) {
                  item.type.isLiveStream();
                  pendingTrackItem = item;
                  // onPrepareDialog reads pendingTrackItem and starts the lookup for it when the
                  // progress dialog is shown.
                  showDialog(UiElementIds.DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;
         case UiElementIds.MENU_RINGTONE_GROUP:
            if (ringtoneAllowed) {
               // Without write-settings access, the settings screen comes first, and
               // onActivityResult later resumes through requestSavePermission; with access, the
               // storage permission step follows at once.
               if (canWriteSettings()) {
                  requestSavePermission(REQUEST_SAVE_RINGTONE, itemId);
               } else {
                  requestWriteSettingsPermission(REQUEST_SAVE_RINGTONE, itemId);
               }
               // Reports the item as handled even though the sound is set only later, after the
               // permission callbacks.
               return true;
            }
            break;
         case UiElementIds.MENU_NOTIFICATION_SOUND_GROUP:
            if (notificationAllowed) {
               if (canWriteSettings()) {
                  requestSavePermission(REQUEST_SAVE_NOTIFICATION_SOUND, itemId);
               } else {
                  requestWriteSettingsPermission(REQUEST_SAVE_NOTIFICATION_SOUND, itemId);
               }
               return true;
            }
            break;
         case UiElementIds.MENU_ALARM_SOUND_GROUP:
            if (alarmAllowed) {
               if (canWriteSettings()) {
                  requestSavePermission(REQUEST_SAVE_ALARM_SOUND, itemId);
               } else {
                  requestWriteSettingsPermission(REQUEST_SAVE_ALARM_SOUND, itemId);
               }
               return true;
            }
            break;
         // Shares the chosen row rather than the playing track, using buildNowPlayingText and the
         // station line as fallback; a missing playlist or item shows a toast instead.
         case UiElementIds.MENU_SHARE_GROUP:
            if (this.shareAllowed) {
               if (playlist != null) {
                  AudioItem item = playlist.getItem(itemId);
                  if (item != null) {
	                  String text = buildNowPlayingText(item);
	                  if (text.length() == 0) {
		                  text = getString(R.string.listening_to, StationNames.getName(this, stationId));
	                  }
		               intent = new Intent(Intent.ACTION_SEND);
		               intent.setType("text/plain");
		               intent.putExtra(Intent.EXTRA_TEXT, text);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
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
         // Queues a download of a downloadable, non-live row and passes playPendingIntent to the
         // bound cache service, or inside a DOWNLOAD intent with AUTOPLAY set, so PLAY for this
         // row can be sent to AudioService afterwards.
         case UiElementIds.MENU_DOWNLOAD_AND_PLAY_GROUP:
            if (playlist != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                  // A new request code keeps this PendingIntent distinct from earlier ones; with
                  // flags 0, an existing PendingIntent with equal intent and code would be
                  // returned instead.
                  int callbackRequestCode = IdGenerator.next();
                  Playlist currentPlaylist = playlist;
                  String trackTitle = item.title;
                  Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio135463_PlaylistManager.getPrefix());
                  if (trackTitle != null && !trackTitle.isEmpty()) {
                     playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", trackTitle);
                  }
                  // A pending LOAD intent for the saved playlist file travels with the PLAY
                  // intent, under its own request code.
                  Intent loadIntent = Radio135463_PlaylistManager.createLoadIntent(this, "Radio135463_playlist.json");
                  playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent playPendingIntent = PendingIntent.getService(this, callbackRequestCode,
                        playIntent, 0);
                  if (playPendingIntent != null) {
                     if (audioCacheService != null) {
                        audioCacheService.download(item.uri, false, true, playPendingIntent);
                     } else {
                        Intent audioCacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
                              this.getApplicationContext(), AudioCacheService.class);
                        audioCacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", item.uri);
                        audioCacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                        audioCacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", playPendingIntent);
                        this.startService(audioCacheIntent);
                     }
                     getEventPrefix();
                     getActivityTitleForAnalytics();
                     return true;
                  }
                  // A null PendingIntent is reported with a toast, but the item still counts as
                  // handled.
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
               }
            }
            break;
         case UiElementIds.MENU_DOWNLOAD_GROUP:
            if (playlist != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.download(item.uri);
                     return true;
                  }
                  Intent audioCacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(), AudioCacheService.class);
                  audioCacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", item.uri);
                  audioCacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                  this.startService(audioCacheIntent);
                  return true;
               }
            }
            break;
         case UiElementIds.MENU_MARK_DOWNLOADED_GROUP:
            if (playlist != null && audioCacheService != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null) {
                  audioCacheService.setDownloaded(item.uri, true);
                  return true;
               }
            }
            break;
         // Both play groups share one path; playTrack binds the service itself if it is not bound
         // yet.
         case UiElementIds.MENU_PLAY_GROUP:
         case UiElementIds.MENU_PLAY_TRACK_GROUP:
            playTrack(itemId);
            getEventPrefix();
            getActivityTitleForAnalytics();
            return true;
         case UiElementIds.MENU_PAUSE_GROUP:
            // Pause and stop apply only to the current row of the playlist the service is playing;
            // otherwise the switch breaks out and the final return still reports the item as
            // handled.
            if (audioService != null &&
                  playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(itemId)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
               return true;
            }
            break;
         case UiElementIds.MENU_STOP_GROUP:
            if (audioService != null &&
                  playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(itemId)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
               return true;
            }
            break;
         // Reset clears the row's cache count, and stops playback first when the row is the
         // service's current track. The list is redrawn only when something changed and an adapter
         // exists.
         case UiElementIds.MENU_RESET_GROUP:
            if (audioService != null && playlist != null) {
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.stopPlayback();
                  if (audioCacheService != null) {
                     audioCacheService.setCount(playlist.getUri(itemId), 0);
                  }
                  changed = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setCount(playlist.getUri(itemId), 0);
                  changed = true;
               }
               if (changed) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }
            break;
         // Deletion goes through the bound cache service when there is one, otherwise through a
         // DELETE intent to AudioCacheService.
         case UiElementIds.MENU_DELETE_GROUP:
            if (playlist != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteFile(item.uri);
                     return true;
                  }
                  Intent audioCacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null,
                        this.getApplicationContext(), AudioCacheService.class);
                  audioCacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", item.uri);
                  this.startService(audioCacheIntent);
                  return true;
               }
            }
            break;
         default:
            return super.onContextItemSelected(contextItem);
      }
      return true;
   }

	/**
	 * A negative position means no row, so nothing happens; any other tap plays that row.
	 */
	@Override public void onItemClick(int itemPosition) {
		if (itemPosition < 0) {
			return;
		}
		playTrack(itemPosition);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

// ******************************************************************************************************************
// ********************** Private members: ServiceConnections
// ******************************************************************************************************************

	private ServiceConnection audioConnection = new ServiceConnection() {

      // Takes the service from the binder's serviceReference, marks the binding as complete and
      // refreshes the controls. If the service is paused on this playlist, the blinker starts.
      @Override public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
         audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
         serviceBound = true;

         updatePlaybackUi();

         // start with the blinking time display when paused:
         if (audioService != null && isPlayingPlaylist()
               && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
         }

         // Reconciles the playlists. A non-empty service list that isSameAs the local one replaces
         // the local instance, bringing its current index and state. A missing or empty service
         // list receives the local playlist. A different non-empty list keeps playing untouched.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }
            // A pending auto-play index takes precedence over autoPlayPending and is used only
            // once.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
               return;
            }
            if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
      }

		// serviceStarted stays set, so onStart does not bind again until onStop has cleared both
		// flags.
		@Override public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
	};

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
         // Entries from audio_cache.dat are merged in before the service is pointed at
         // Radio135463_cache.dat, and then a sync pass marks this playlist's states.
         audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
         cacheBound = true;

         audioCacheService.mergeFrom("audio_cache.dat");
         audioCacheService.setCacheFile("Radio135463_cache.dat");
         updateCacheState();
      }
      @Override public void onServiceDisconnected(ComponentName name) {
         audioCacheService = null;
         cacheMonitor = null;
      }
   };

// ******************************************************************************************************************
// ********************** Private classes: Tasks
// ******************************************************************************************************************

   /**
    * Synchronizes the audio cache states with the playlist off the main thread.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be set before execute. The loop reads the playlist taken at its start, and the
       * activity's services, from the worker thread.
       */
      Radio135463 activity;

      /**
       * Returns Boolean.TRUE when any cache entry changed, so onPostExecute redraws the list only
       * then.
       */
      @Override protected final Object doInBackground(Object[] args) {
         boolean changed = false;
         // The playlist and services are read once at the start of the pass, from the worker
         // thread; a playlist swapped on the UI thread during the pass is handled by the next
         // pass.
         Playlist playlist = activity.playlist;
         AudioCacheService cache = activity.audioCacheService;
         AudioService audioService = activity.audioService;
         if (playlist != null && cache != null) {

            // Storage and network state are read once for the whole pass.
            final boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            final boolean online = NetworkState.isAvailable();

            if (audioService != null) {
               // When the service plays a different playlist, AudioItem.empty() is used as its
               // current item, so no row of this playlist counts as current.
               boolean matches = playlist.isSameAs(audioService.getPlaylist());
               AudioItem currentItem = matches ? audioService.getCurrentItem() : AudioItem.empty();
               int itemCount = playlist.size();
               for (int i = 0; i < itemCount && !isCancelled(); i++) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);

                     // Update the "KEEP" state:
                     if (cache.contains(uri)) {
                        CacheItem ci = cache.getItem(uri);
                        // A kept file stays kept only with mounted storage and a non-empty path
                        // whose file exists. An unkept DOWNLOADED entry becomes kept under the
                        // same conditions and otherwise is reset to NONE.
                        if (ci.cached) {
                           if (!mounted || cache == null
                                 || ci.fileName == null || ci.fileName.length() == 0
                                 || !new File(cache.getFilePath(ci.fileName)).exists()) {
                              cache.setDownloaded(uri, false);
                              changed = true;
                           }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                           if (mounted && cache != null
                                 && ci.fileName != null && ci.fileName.length() > 0
                                 && new File(cache.getFilePath(ci.fileName)).exists()) {
                              cache.setDownloaded(uri, true);
                           } else {
                              cache.setState(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState state = ci.state;
                        // Queued rows start downloading only while online. A PLAYING or STREAMING
                        // mark left on a row that is not the service's current track becomes
                        // STOPPED.
                        if (online && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              cache.download(item.uri);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                              && (!matches || !isCurrentItem)) {
                           cache.setState(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // Update the PLAYING, PAUSED, and STREAMING states:
                     if (matches && isCurrentItem) {
                        CacheItem.CacheState newState;
                        if (audioService.isPlaying()) {
                           newState = audioService.isStreaming()
                                 ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        } else {
                           // When the service is neither playing nor paused, the row's state stays
                           // as set above, and continue moves to the next item.
                           if (!audioService.isPaused()) {
                              continue;
                           }
                           newState = CacheItem.CacheState.PAUSED;
                        }
                        cache.setState(uri, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a bound audio service, only the file-based keep checks run; playback
               // marks are left as they are.
               int itemCount = playlist.size();
               for (int i = 0; i < itemCount && !isCancelled(); i++) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (cache.contains(uri)) {
                        CacheItem ci = cache.getItem(uri);
                        if (ci.cached) {
                           if (!mounted || cache == null
                                 || ci.fileName == null || ci.fileName.length() == 0
                                 || !new File(cache.getFilePath(ci.fileName)).exists()) {
                              cache.setDownloaded(uri, false);
                              changed = true;
                           }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                           if (mounted && cache != null
                                 && ci.fileName != null && ci.fileName.length() > 0
                                 && new File(cache.getFilePath(ci.fileName)).exists()) {
                              cache.setDownloaded(uri, true);
                           } else {
                              cache.setState(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
         } else if (playlist != null) {
            AudioCacheService service = activity.audioCacheService;
         }
         return new Boolean(changed);
      }

      @Override protected final void onCancelled() {
      }

      @Override protected final void onPostExecute(Object result) {
         // This executes on the UI thread, so update the Adapter here.
         Boolean changed = (Boolean) result;
         // A cancelled task skips the redraw; updateCacheState starts a new task whenever it
         // cancels one.
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

// ******************************************************************************************************************
// ********************** Private classes: Broadcast receiver classes
// ******************************************************************************************************************

   public class PlaylistManagerReceiver extends BroadcastReceiver {

      /**
       * matched is computed before the playlist field is replaced, so it compares against the old
       * local list. It is true when the service has no playlist or is playing that list.
       */
      @Override public void onReceive(Context context, Intent intent) {

         final String action = intent.getAction();

         if ("com.seltetra.radios.de.elsalvador.Radio135463.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            boolean matched = audioService != null
                  && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSameAs(playlist));

            // A loaded playlist takes the stored repeat mode (OFF when none is stored) and the
            // default shuffle mode, whatever was saved.
            String storedRepeatMode = Radio135463.this.getPrefs().getString("REPEAT_MODE", null);
            // valueOf throws for a stored name that is not a RepeatMode constant.
            Playlist.RepeatMode mode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffle = Radio135463.this.getDefaultPlaylistMode();
            Playlist p = Radio135463_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
               playlist = p;
               playlist.repeatMode = mode;
               playlist.shuffleMode = shuffle;
               // syncServicePlaylist hands the list to a bound service and carries its current
               // track over, unless the service holds a list that is not the same; setPlaylist
               // below repeats the hand-over only when matched.
               syncServicePlaylist(playlist);

               // Load the playlist into the list:
               refreshTrackList();

               // Queues a save of the loaded list with the repeat and shuffle modes just applied.
               savePlaylist();

               if (matched) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               updatePlaybackUi();

               if (audioService != null && isPlayingPlaylist()
                     && audioService.getState() == AudioService.PlaybackState.Paused) {
					   if (blinker != null) {
                     blinker.start();
                  }
               }
            }

         } else if ("com.seltetra.radios.de.elsalvador.Radio135463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

            // When no saved playlist could be loaded, the playlist is built again by expansion.
            expandPlaylist();

         } else if ("com.seltetra.radios.de.elsalvador.Radio135463.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            boolean matched = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

            String storedRepeatMode = Radio135463.this.getPrefs().getString("REPEAT_MODE", null);
            Playlist.RepeatMode mode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffle = Radio135463.this.getDefaultPlaylistMode();
            Playlist p = Radio135463_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
               playlist = p;
               playlist.repeatMode = mode;
               playlist.shuffleMode = shuffle;
               syncServicePlaylist(playlist);

               // Load the playlist into the list:
               refreshTrackList();

               if (matched) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // The spinner stops whether or not a playlist was delivered. Unlike the loaded case,
            // no save is queued here, because expandPlaylist already asked the manager to save
            // after expanding.
            hideRefreshSpinner();

         } else if ("com.seltetra.radios.de.elsalvador.Radio135463.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // nothing to do

         } else if ("com.seltetra.radios.de.elsalvador.Radio135463.PlaylistManager.broadcast.ERROR".equals(action)) {
            // valueOf throws for a name that is not a PlaylistStatus constant. Only an expansion
            // error needs the spinner stopped; load and save errors are ignored here.
            final String statusName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                  break;
                  case ERROR_EXPANDING:
                     hideRefreshSpinner();
                  break;
                  default:
                  break;
               }
            }
         }
      }
   }

   /**
    * Receives the results of setting a ringtone.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override public void onReceive(Context context, Intent intent) {
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

         // Ignore the service unless it plays this activity's playlist:
         if (!isPlayingPlaylist()) {
            return;
			}

			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {

				final String stateName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
               // Preparing shows the new title, switches to the pause button and resets the seek
               // bar and time to 0:00 while the track loads.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
					   }
					   updatePlayPauseButtons(true);
                  if (blinker != null && timeCurrentView != null) {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE); // visible if in midblink
                  }
                  if (seekBar != null) {
					      seekBar.setProgress(0);
                  }
					   setTimeText("0:00");
					   break;
               case Stopped:
					   // Stopped resets the position, shows play and blanks the title, unless the
					   // title is unset or already reads no_track.
					   if (seekBar == null) {
						   seekBar = (SeekBar) findViewById(R.id.seekbar);
					   }
					   if (seekBar != null) {
						   seekBar.setProgress(0);
					   }
					   setTimeText("0:00");
					   updatePlayPauseButtons(false);
					   if (blinker != null && timeCurrentView != null) {
						   blinker.stop();
						   timeCurrentView.setVisibility(View.VISIBLE); // visible if in midblink
					   }
					   if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						   setTrackTitle("");
					   }
                  break;
               case Playing:
					   // Playing goes through updatePlaybackUi, which also starts the one-second
					   // position ticker.
					   updatePlaybackUi();
					   updatePlayPauseButtons(true);
					   if (blinker != null && timeCurrentView != null) {
						   blinker.stop();
						   timeCurrentView.setVisibility(View.VISIBLE); // visible if in midblink
					   }
					   break;
               case Paused:
					   updatePlayPauseButtons(false);
					   if (blinker != null) {
						   blinker.start(); // blink time
					   }
                  break;
               default:
                  break;
				}
				// After every state change the rows are redrawn, and a cache sync rewrites the
				// PLAYING, PAUSED and STREAMING marks.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            updateCacheState();

         } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
            // When the layout has no seek bar, position updates set only the time text.
            if (seekBar == null) {
               seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
				   int progress = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
				   seekBar.setProgress(progress);
				   setTimeText(TimeFormatter.format(progress));
			   } else {
				   int progress = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
				   setTimeText(TimeFormatter.format(progress));
			   }

			} else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            // An empty text shows no_track. A real text arriving while the service is stopped
            // blanks the title instead, unless the title is unset or currently reads no_track.
            String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else {
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     text = "";
                  }
               }
            }
				setTrackTitle(text);

			} else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do

			} else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
				String errText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				if (errText != null) {
               setTrackTitle(errText);
				}
			}
		}
	}

// ******************************************************************************************************************
// ********************** Private member functions: playlist maintenance
// ******************************************************************************************************************

   private void loadPlaylist(long maxAgeMillis) {
      // PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts for this file;
      // maxAgeMillis is passed on unchanged.
      Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio135463.PlaylistManager.action.LOAD", null,
            this, Radio135463_PlaylistManager.class);
      intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
            "Radio135463_playlist.json");
      intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * The expander holds only path and modes and is handed to the manager as its current playlist.
    * The track arrays go as resource ids in the intent, and the spinner runs until EXPANDED or an
    * expansion error arrives.
    */
   private void expandPlaylist() {

      Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio135463.PlaylistManager.action.EXPAND", null,
							this.getApplicationContext(), Radio135463_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio135463/radio_playlist_416339_432666_135463";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getDefaultPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// hand the playlist to the playlist manager:
		Radio135463_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio135463_track_files);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio135463_track_titles);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio135463_track_descriptions);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio135463_track_types);
      intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
            "Radio135463_playlist.json");
      intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshSpinner();
	}

   /**
    * The list travels through the manager's static current-playlist slot, and only the file name
    * goes in the intent, so the slot is set before the service is started.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio135463.PlaylistManager.action.SAVE", null,
            this, Radio135463_PlaylistManager.class);
      intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
            "Radio135463_playlist.json");
      Radio135463_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Takes the current track and playback state over from the service's playlist and hands the playlist to the service.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.isLoggingEnabled();
            if (servicePlaylist != newPlaylist) {
               // newPlaylist itself is handed on without index changes, and a service list that
               // is not the same list leaves the service untouched. Otherwise the playing track is
               // carried over. The service's current index is used if that slot still holds its
               // current item; if not, the item's position in the new list is looked up, first by
               // item and then by uri. An index that is not valid leaves the new list's index
               // unchanged.
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               // Example: the service is at index 3 and its list still holds its current item X at
               // slot 3. Index 3 is then applied to the new list even if X sits at 5 there; only a
               // mismatch triggers the lookup by item or uri.
               int serviceTrack = servicePlaylist.getCurrentIndex();
               if (serviceTrack == -1
                     || !AudioItem.areSame(servicePlaylist.getItem(serviceTrack), audioService.getCurrentItem())) {
                  AudioItem serviceItem = audioService.getCurrentItem();
                  if (serviceItem != null) {
                     serviceTrack = newPlaylist.indexOf(serviceItem);
                     if (serviceTrack == -1) {
                        serviceTrack = newPlaylist.indexOfUri(serviceItem.uri);
                     }
                  } else {
                     serviceTrack = -1;
                  }
               }
               if (newPlaylist.isValidIndex(serviceTrack)) {
                  newPlaylist.setCurrentIndex(serviceTrack);
               }
            }
            // The service's playback state is copied whenever the service has a playlist, even
            // when newPlaylist is the service's own instance.
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. Then it
	 * restarts the cache sync, scrolls to the stored listIndex and may consume the auto-play
	 * request.
	 */
	private void refreshTrackList() {
		if (this.recyclerView == null) {
			return;
		}
      if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
               R.layout.audio_list_row_radio135463));
      } else {
         AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      updateCacheState();

      // return to this screen position:
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads active || (paused && !matches); the
				// index is consumed whether or not it plays.
				if (audioService.isActive() || audioService.isPaused() && !matches) {
               playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without an index, autoPlayPending decides whether track 0 plays, under the same
				// condition.
				if (!autoPlayPending) {
					return;
				}
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || audioService.isPaused() && !matches) {
               playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

   /**
    * A named preferences file, separate from the activity-private getPreferences file that holds
    * listIndex, playerState and currentTrack.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity",
            Context.MODE_PRIVATE);
   }

	/**
	 * A stored PLAYLIST_MODE wins; otherwise the local playlist's mode, then the service's, then
	 * SEQUENTIAL. valueOf throws for a stored name that is not a constant.
	 */
	private Playlist.ShuffleMode getDefaultPlaylistMode() {
      String stored = getPrefs().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode playlistMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
      if (playlistMode == null) {
         if (playlist != null) {
            return playlist.shuffleMode;
         }
         if (audioService != null) {
            return audioService.getShuffleMode();
         }
         playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return playlistMode;
   }

   /**
    * Sets the mode on the local and service playlists and stores it, so getDefaultPlaylistMode
    * returns it from then on.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }
      Playlist servicePlaylist;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
      }
      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes to disk synchronously on the calling thread and returns once done.
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Repeat goes through the service's setter, whereas shuffle is written straight onto the
    * service's playlist.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Saves the list position and the playback state.
    */
   private void savePlaybackState() {
		// Only a completely visible row counts; when there is none, for example with a row taller
		// than the list, NO_POSITION turns into 0.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	      if (listIndex == RecyclerView.NO_POSITION) {
	         listIndex = 0;
	      }
	      SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
	      if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
		      if (editor != null) {
			      editor.putInt("listIndex", listIndex);
			      if (playlist != null) {
				      editor.putString("playerState", playlist.playbackState.name());
				      editor.putInt("currentTrack", playlist.getCurrentIndex());
			      }
               editor.commit();
            }
         }
      }
   }

// ******************************************************************************************************************
// ********************** Private member functions: miscellaneous helpers
// ******************************************************************************************************************

	private boolean isPlayingPlaylist() {
      // Gates the service receiver, updatePlaybackUi and the pause button, so a service playing
      // another playlist leaves this screen's controls alone.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isNewTrackHtml(String html) {
      // Example: with lastBadHtml holding a stream's uri, that same uri returns false, so its
      // metadata is not requested again; a null uri also returns false.
      return html != null && !html.equals(lastBadHtml);
   }

   // Runs the cache sync task again, in place of one still running
   private void updateCacheState() {
      if (cacheTask != null) {
         cacheTask.cancel(true);
      }
      // An AsyncTask runs only once, so each sync needs a new object; activity is set before
      // execute because doInBackground reads it first thing.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = this;
      cacheTask.execute();
   }

   private boolean canWriteSettings() {
      // Before API 23 (M), writing system settings needs no runtime grant, so true is returned.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means there is
		// none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The code and row are kept in fields because the answer may come later, through the rationale
	 * dialog or onRequestPermissionsResult. With permission already granted, the sound is set at
	 * once and both fields are reset.
	 */
	private void requestSavePermission(int callbackRequestCode, int pendingRequestAction) {
      this.pendingRequestCode = callbackRequestCode;
      this.pendingRequestAction = pendingRequestAction;
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // Explain why the permission is needed before asking again:
            DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
               @Override public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Radio135463.this,
                              new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              Radio135463.this.pendingRequestCode);
                        break;
                     // The negative button uses this same listener, so declining and any other
                     // button both end here and clear the pending request.
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        Radio135463.this.pendingRequestCode = -1;
                        Radio135463.this.pendingRequestAction = -1;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override public void onCancel(DialogInterface dialog) {
                  Radio135463.this.pendingRequestCode = -1;
                  Radio135463.this.pendingRequestAction = -1;
               }
            };
            showPermissionDialog(getString(R.string.file_save_permission_request),
                  continueListener, cancelListener);
         } else {
            // Result is delivered in onRequestPermissionsResult():
            ActivityCompat.requestPermissions(this,
                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  callbackRequestCode);
         }
      } else {
         // have permission already:
         switch (callbackRequestCode) {
            case REQUEST_SAVE_RINGTONE:
               setAsRingtone(pendingRequestAction, RingtoneManager.TYPE_RINGTONE);
            break;
            case REQUEST_SAVE_NOTIFICATION_SOUND:
               setAsRingtone(pendingRequestAction, RingtoneManager.TYPE_NOTIFICATION);
            break;
            case REQUEST_SAVE_ALARM_SOUND:
               setAsRingtone(pendingRequestAction, RingtoneManager.TYPE_ALARM);
            break;
         }
         this.pendingRequestCode = -1;
         this.pendingRequestAction = -1;
      }
   }

   private void requestWriteSettingsPermission(int callbackRequestCode, int pendingRequestAction) {
      // Setting a ringtone requires the permission to write system settings.
      this.pendingRequestCode = callbackRequestCode;
      this.pendingRequestAction = pendingRequestAction;
      DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // Opens the system write-settings screen for this package; the user's return
                  // arrives in onActivityResult with REQUEST_WRITE_SETTINGS.
                  intent.setData(Uri.parse("package:" + "com.seltetra.radios.de.elsalvador"));
                  startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  Radio135463.this.pendingRequestCode = -1;
                  Radio135463.this.pendingRequestAction = -1;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override public void onCancel(DialogInterface dialog) {
            Radio135463.this.pendingRequestCode = -1;
            Radio135463.this.pendingRequestAction = -1;
         }
      };
      showPermissionDialog(getString(R.string.write_settings_permission_request),
            continueListener, cancelListener);
   }

   private void showPermissionDialog(String message,
                                     DialogInterface.OnClickListener continueAction,
                                     DialogInterface.OnCancelListener cancelAction) {
      // OK and Cancel share continueAction, which tells them apart by its which argument; back or
      // an outside touch goes to cancelAction.
      android.support.v7.app.AlertDialog cd = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, continueAction)
            .setNegativeButton(android.R.string.cancel, continueAction)
            .setOnCancelListener(cancelAction)
            .create();
      cd.show();
   }

	@Override public void onBackPressed() {
      super.onBackPressed();
	}

	@Override protected void onActivityResult(int callbackRequestCode, int resultCode, Intent data) {
		// The result code is not consulted; canWriteSettings decides. On success the stored
		// request is replayed through requestSavePermission, which goes on to the storage step,
		// and otherwise it is dropped.
		if (callbackRequestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// we have the permission now; try again:
				if (pendingRequestCode != -1 && pendingRequestAction != -1) {
					requestSavePermission(pendingRequestCode, pendingRequestAction);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestAction = -1;
			}
		}
		super.onActivityResult(callbackRequestCode, resultCode, data);
	}

   @Override public void onRequestPermissionsResult(int callbackRequestCode,
                                                    String[] permissions,
                                                    int[] grantResults) {

      // Each save code maps to its RingtoneManager type. The pending fields are cleared afterwards
      // whatever the outcome, including for codes passed to super.
      if (callbackRequestCode == REQUEST_SAVE_RINGTONE) {
         if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingRequestAction, RingtoneManager.TYPE_RINGTONE);
         }
      } else if (callbackRequestCode == REQUEST_SAVE_NOTIFICATION_SOUND) {
         if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingRequestAction, RingtoneManager.TYPE_NOTIFICATION);
         }
      } else if (callbackRequestCode == REQUEST_SAVE_ALARM_SOUND) {
         if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingRequestAction, RingtoneManager.TYPE_ALARM);
         }
      } else {
         super.onRequestPermissionsResult(callbackRequestCode, permissions, grantResults);
      }
      pendingRequestCode = -1;
      pendingRequestAction = -1;
   }

   /**
    * Does nothing unless the service plays this playlist. The title is rewritten only when
    * trackTitleView is null, which holds after onStop or after a track change in playTrack.
    */
   private void updatePlaybackUi() {
      if (audioService != null && isPlayingPlaylist()) {
         if (audioService.hasTrack()) {
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int progress = audioService.getPosition();
            setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
            if (audioService.isPlaying() && timeCurrentView != null) {
				   // The ticker repeats itself every second while the service plays. A pending
				   // tick is dropped first, so only one ticker runs.
				   timeCurrentView.removeCallbacks(positionTicker);
				   timeCurrentView.postDelayed(positionTicker, 1000L);
			   }
		   } else {
			   setTimeText("0:00");
		   }
         updatePlayPauseButtons(audioService.isPlaying());
      }
	}

// ******************************************************************************************************************
// ********************** Private member functions: UI elements
// ******************************************************************************************************************

	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so the title is still saved and
		// restored with the instance state.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
      }
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView) findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
			timeCurrentView.setText(text);
      }
   }

   /**
    * Reposts itself every 1000 ms while the service plays, on the seek bar when known and
    * otherwise on the time view. A position of -1 shows 0:00 and also goes to the seek bar as -1.
    * onStop removes it from both views.
    */
   private Runnable positionTicker = new Runnable() {
      @Override public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionTicker, 1000L);
					}
					return;
				}
				int progress = audioService.getPosition();
				if (progress != -1) {
					setTimeText(TimeFormatter.format(progress));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(positionTicker, 1000L);
				}
			}
      }
   };

	/**
	 * Expanding the refresh item's action view shows the spinner and clears any waiting request.
	 */
	private void showRefreshSpinner() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         refreshSpinning = false;
      } else {
         // no menu item yet; start when the menu is created
         refreshSpinning = true;
      }
   }

   private void hideRefreshSpinner() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshSpinning = false;
   }

   /**
    * Play and pause are toggled together, so when both exist exactly one is visible: pause while
    * this playlist plays, play otherwise.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      isPlaying = isPlaying && isPlayingPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Applies the theme colors to the player controls; -1 takes the toolbar theme's primary color.
    */
   private void applyThemeColors(int altColor) {
      if (altColor == -1) {
         int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (toolbarStyleId != 0) {
            altColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
            themeColor = altColor;
         }
      } else {
         themeColor = altColor;
      }
      // themeColorAlt is first set to themeColor and then replaced by the toolbar text color when
      // a toolbar style exists; only themeColor is applied to the views below.
      themeColorAlt = themeColor;
      int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarStyleId != 0) {
         themeColorAlt = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
      }

      ImageView buttonIcon = (ImageView) findViewById(R.id.play);
      if (buttonIcon != null) {
         buttonIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }

      buttonIcon = (ImageView) findViewById(R.id.pause);
      if (buttonIcon != null) {
         buttonIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleText = (TextView) findViewById(R.id.track_title);
      if (titleText != null) {
         titleText.setTextColor(themeColor);
      }

      TextView timeText = (TextView) findViewById(R.id.time_current);
      if (timeText != null) {
         timeText.setTextColor(themeColor);
      }

      buttonIcon = (ImageView) findViewById(R.id.stop);
      if (buttonIcon != null) {
         buttonIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
   }

// ******************************************************************************************************************
// ********************** Private member functions: track list
// ******************************************************************************************************************

   private void setAsRingtone(int itemPosition, int type) {

      // The checks run in order: mounted external storage, a playlist, a valid row, not a live
      // stream, then telephony for the ringtone type. Each failure shows its own toast, and only
      // success starts SetRingtoneService.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

         if (playlist != null) {

            AudioItem item = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
            if (item != null) {

               if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                  return;
               }
               // Notification and alarm sounds are allowed without telephony; only TYPE_RINGTONE
               // needs it.
               if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {

		            Intent intent = new Intent(this, SetRingtoneService.class);
	               intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
	               intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);
		            startService(intent);
	            } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Accepts only the three RingtoneManager types used on this screen; any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type) {
      int titleId;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE: titleId = R.string.ringtone; break;
         case RingtoneManager.TYPE_NOTIFICATION: titleId = R.string.notification_sound; break;
         case RingtoneManager.TYPE_ALARM: titleId = R.string.alarm_sound; break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(titleId);
   }

	/**
	 * The index is set on the local playlist before the service receives that playlist, and the
	 * adapter supplies the item. Without an item or a service, nothing is sent.
	 */
	private void playTrack(int listIndex) {
		AudioListAdapter adapter;
		AudioItem item = null;
		if (playlist != null) {
			playlist.setCurrentIndex(listIndex);
		}
		adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(listIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", listIndex);
			startService(intent);
			trackTitleView = null; // refresh after track change
			// If the service is not bound yet, the PLAY intent also serves as the bind intent, and
			// the UI update waits for onServiceConnected.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

// ******************************************************************************************************************
// ********************** Private, private static methods
// ******************************************************************************************************************

   private static String getEventPrefix() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Shows the track info dialog for the item.
    */
   private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Clears the pending state at once, but builds the texts and shows the dialog in a posted
		// runnable, so task callbacks and onPrepareDialog can both call it.
		pendingInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
         uiHandler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(UiElementIds.DIALOG_GETTING_TRACK_INFO);
               String shoutcast;
               // Compared by identity: only null or the TrackInfo2.empty() instance counts as
               // having no metadata, which leaves the title bare and the shoutcast text empty.
               if (info == null || info == TrackInfo2.empty()) {
                  trackInfoTitle = item.title;
                  shoutcast = "";
               } else {
                  String sep = System.getProperty("line.separator");
                  if (info.getSongTitle().length() > 0) {
                     // Example: item "Radio" with song "Tune" becomes "Radio", two line
                     // separators, then "Tune".
                     trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }
                  shoutcast =
                     getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                        getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                              Integer.valueOf(info.uniqueListeners)) + sep +
                        getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + sep +
                        getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + sep +
                        getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
               }
               trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(UiElementIds.DIALOG_TRACK_INFO);
					// A live stream that produced no metadata is remembered in lastBadHtml, so the
					// next request for its uri skips the lookup.
					if (isNewTrackHtml(item.uri) && item.type.isLiveStream()
							&& (info == null || info == TrackInfo2.empty())) {
						lastBadHtml = item.uri;
					}
            }
         });
      }
   }

// ******************************************************************************************************************
// ********************** Private classes: UiElementIds
// ******************************************************************************************************************

   /**
    * Context menu groups and dialog ids.
    */
   public static final class UiElementIds {

      // M E N U S

      private static final int MENU_RINGTONE_GROUP = 1;
      private static final int MENU_NOTIFICATION_SOUND_GROUP = 2;
      private static final int MENU_ALARM_SOUND_GROUP = 3;
      private static final int MENU_SHARE_GROUP = 4;
      private static final int MENU_TRACK_INFO_GROUP = 6;          /* track info */
      private static final int MENU_DOWNLOAD_AND_PLAY_GROUP = 11;  /* download and play */
      private static final int MENU_DOWNLOAD_GROUP = 12;
      private static final int MENU_MARK_DOWNLOADED_GROUP = 13;
      private static final int MENU_PLAY_GROUP = 14;
      private static final int MENU_PLAY_TRACK_GROUP = 15;
      private static final int MENU_PAUSE_GROUP = 16;
      private static final int MENU_STOP_GROUP = 17;
      private static final int MENU_RESET_GROUP = 18;
      private static final int MENU_DELETE_GROUP = 19;

		// D I A L O G S

		private static final int DIALOG_TRACK_INFO = 2;           /* show current track metadata */
      /**
       * Dialog ids share values with some menu groups but form a separate space, used only with
       * showDialog, removeDialog and the dialog callbacks.
       */
      private static final int DIALOG_GETTING_TRACK_INFO = 3;   /* asynchronously retrieve metadata */
   }

// ******************************************************************************************************************
// ********************** Registered event handlers: button clicks
// ******************************************************************************************************************

   @Override public void onClick(View view) {
      // Dispatches on view id. Prev and next go to the service only when it plays this playlist;
      // otherwise they move the local index and redraw the list, or report that there is no
      // playlist.
      if (view == null) {
         return;
      }
      switch (view.getId()) {
         case R.id.play:
            if (audioService != null) {
               // Play hands the local playlist to the service and starts at its current index, or
               // at 0 without a playlist.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent intent = new Intent(audioService.getPlayAction(), null,
                     Radio135463.this, audioService.getClass());
               intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
                     playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
               startService(intent);
				   getEventPrefix();
				   getActivityTitleForAnalytics();
            }
            break;
         case R.id.pause:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null,
                     Radio135463.this, audioService.getClass());
               startService(intent);
            }
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null,
                     Radio135463.this, audioService.getClass());
               startService(intent);
            }
			   break;
			case R.id.prev:
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							Radio135463.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
			case R.id.next:
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							Radio135463.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
         case R.id.indicator_shuffle:
            // The toggle reads the stored or default mode rather than the playlist field, so it
            // stays in step with the PLAYLIST_MODE preference.
            if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)  {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
			   break;
		   case R.id.indicator_repeat:
               // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
               // it starts from OFF.
               switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
		}
	}

// ******************************************************************************************************************
// ********************** Share text
// ******************************************************************************************************************

   private String buildNowPlayingText(AudioItem item) {
	   String string = "";
	   // Example: title "Song", artist "A", year "1999" give "Song (A, 1999)", and a remote item
	   // adds a space and its uri. Without a title, the uri alone is used. A non-empty result goes
	   // through listening_to; with neither, an empty text is returned.
	   if (item != null) {
		   String title = item.title;
		   if (title != null && title.length() > 0) {
			   String artist = item.artist;
			   String album = item.album;
			   String year = item.year;
			   boolean hasArtist = artist != null && artist.length() > 0;
			   boolean hasAlbum = album != null && album.length() > 0;
			   boolean hasYear = year != null && year.length() > 0;
			   // Example without artist: album "B" and no year give "Song (B)", and year alone
			   // gives "Song (1999)".
			   if (hasArtist || hasAlbum || hasYear) {
				   String rest = title + " (";
				   if (hasArtist) {
					   rest += artist;
					   if (hasAlbum) {
						   rest += ", " + album;
					   }
					   if (hasYear) {
						   rest += ", " + year;
					   }
				   } else if (hasAlbum) {
					   rest += album;
					   if (hasYear) {
						   rest += ", " + year;
					   }
				   } else if (hasYear) {
					   rest += year;
				   }
				   title = rest + ")";
			   }
			   if (item.isRemote()) {
               if (title.length() > 0) {
                  title += " ";
               }
               title += item.uri;
			   }
			   string = title;
		   } else if (item.uri != null && item.uri.length() > 0) {
			   string = item.uri;
		   }
	   }
	   return string.length() > 0 ? getString(R.string.listening_to, string) : "";
   }
}
