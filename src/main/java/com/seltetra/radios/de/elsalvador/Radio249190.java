/*
 * Runs a radio and playlist screen. It shows a track list, binds to the playback service and the
 * cache service while started, and turns list taps, control buttons and menu items into intents
 * for the playback service. The playlist comes one of three ways in onCreate: from a manager
 * service already loading or expanding it, from a background load of a saved JSON file, or built
 * at once from resource arrays. Load and expand results come back as local broadcasts to
 * PlaylistManagerReceiver, and playback state comes back through AudioServiceReceiver plus a
 * once-a-second progress chain. CacheSyncTask reconciles each track's cache entry off the main
 * thread, and track info is fetched by showing a progress dialog whose preparation starts the
 * lookup. Ringtone actions wait in a pending type and index until the settings and storage
 * permissions are granted.
 */
package com.seltetra.radios.de.elsalvador;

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
import android.support.v4.content.ContextCompat;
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
 * Acts as the click listener for the player buttons and as the adapter's item-click and
 * context-menu listener; updateList passes this activity to AudioListAdapter in those roles.
 */
public class Radio249190 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	// Dialog ids
	private static final int TRACK_INFO_DIALOG_ID = 2;		// Track information
	/**
	 * Used with showDialog. Showing GETTING_TRACK_INFO_DIALOG_ID starts the info fetch in onPrepareDialog,
	 * whose result then opens TRACK_INFO_DIALOG_ID.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;		// Progress while getting track information

	private static boolean sEnabled = true;
	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

	/**
	 * Set only by onToolbarSwatchReady when it gets a real color, that is, not -1; it then becomes
	 * the background of the player controls.
	 */
	private int toolbarColor;
	/**
	 * The last text handed to showTrackTitle. It is saved and restored with the instance state so
	 * a recreated screen shows the same status, and the Stopped and now-playing handlers compare
	 * it with the no_track text.
	 */
	private String statusText;
	/**
	 * Null until playbackConnection connects and again after onDestroy; every use in this class
	 * checks it first.
	 */
	private AudioService audioService;
	/**
	 * Set from the return value of bindService, so it is already true while the connection is
	 * still pending; onStop unbinds and clears it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * The three receivers are null when not registered. onStart registers each one only while it
	 * is null and onStop unregisters and nulls it, so each is registered at most once per start.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync runs at a time; updateCacheState cancels the running task before it starts
	 * a new one.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated when the track info dialog is created. onPrepareDialog fills its fields and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	// Text properties of the track info dialog
	int trackInfoScrollY;
	/**
	 * These texts are filled by fillStreamInfo or by the track info callback. onPrepareDialog
	 * shows each non-empty one and hides the heading, line and text of an empty or null one, and
	 * all of them are saved so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Variables for handling track information
	AudioItem trackInfoItem;
	/**
	 * The running lookup task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and nulled by showStreamInfo and clearTrackInfo once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose lookup gave no information. isNewHtml compares against it
	 * so the same stream is not looked up again. It is volatile, so a read on any thread sees the
	 * latest write.
	 */
	volatile String lastBadHtml;

	/**
	 * Taken from Playlist.isExpandable for the track arrays. When true, onStop saves the list and
	 * onRestart reloads or expands it again.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When true, track 0 plays once both the list and the service are ready. onServiceConnected
	 * and updateList clear it after one use.
	 */
	private boolean autoPlayFirst;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause, which resets it.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null when the menu has none. startRefreshAnimation falls back to
	 * startProgressWhenReady while this is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation that was asked for before the menu existed. onCreateOptionsMenu
	 * starts it once the item is there, and it is kept across recreation in the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for an
	 * expandable list.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up. Its OK button and its cancel clear it; when it is
	 * saved as true, onCreate loads the list with a max age of 0 instead of the day-long default.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows. It is replaced by the load and expand broadcasts, and may be the
	 * very instance the service holds after onServiceConnected.
	 */
	private Playlist playlist;
	private CacheSession cacheSession;
	/**
	 * Looked up lazily by the broadcast handlers and nulled in onStop, so after a restart it is
	 * looked up again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Found in onCreate, or lazily in updatePlayPauseButtons, and each is null-checked because the
	 * inflated controls may lack them.
	 */
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * -1 means not looked up yet; onCreate fills it from StationNames.
	 */
	int stationId = -1;
	/**
	 * A ringtone action waiting for permission: the menu group (1 ringtone, 2 notification, 3
	 * alarm) and the track position. -1 means nothing is pending; every end of the permission flow
	 * resets both.
	 */
	private int pendingType = -1, pendingIndex = -1;
	/**
	 * Read from the podcast preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is kept and reused, so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * applyIconColor overwrites iconColor when it gets a color or finds the toolbar theme, and
	 * overwrites blendedColor on every call.
	 */
	private int iconColor = -536870913, blendedColor = -536870913;
	/**
	 * playbackBinding means a bind was requested and playbackBound means it connected; onStart
	 * binds only when both are false, so a pending bind is never doubled.
	 */
	private boolean playbackBound = false, playbackBinding = false;
	/**
	 * These flags gate which context-menu actions are offered and which are honored when chosen.
	 * Only share starts enabled.
	 */
	private boolean allowRingtone = false, allowNotification = false, allowAlarm = false, allowShare = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on every blink tick, so the elapsed-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted to it
	 * can touch views.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * -1 means no request. Whichever of onServiceConnected or updateList first sees both the list
	 * and the service uses it and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1; // Play the track requested by intent once service is bound

	/**
	 * Once connected, it reconciles this screen's list with the one the service already holds and
	 * then runs any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder; the service is taken from its serviceReference.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			playbackBound = true;
			// Syncs the buttons, title and time with the service right away, now that the service
			// is known.
			updatePlaybackUi();

			// Set blinker state
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// onStop stops the blinker, so after rebinding to a service paused on this list
				// the position starts blinking again.
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			// After binding, hand the loaded list to the service or take over the service's list
			if (playlist != null && audioService != null)
			{
				// If the service already holds a non-empty list with the same content, this screen
				// adopts the service's instance so both share one current index and state. A
				// non-empty list with other content is left alone. With no list, or an empty one,
				// the service gets ours.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.isSameAs(serviceList))
					{
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A track index from the launch intent takes priority over autoPlayFirst, and the
				// return skips the autoPlayFirst branch.
				if (autoPlayTrackIndex >= 0)
				{
					// The && binds tighter than ||. Example: service stopped, so the track plays;
					// service paused on another list, so it plays; service paused on this list or
					// playing, so the request is dropped.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
					{
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
					return;
				}
				if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last value.
			playbackBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Once connected, the shared cache file is merged in and the service is pointed at
			// this screen's own file; a sync then runs because CacheSyncTask needs cacheService to
			// do any work.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.mergeFrom("audio_cache.dat");
			cacheService.setCacheFile("Radio249190_cache.dat");
			updateCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// cacheBound stays true here, so onStart does not bind again until onStop has unbound
			// and cleared it.
			cacheService = null;
			cacheSession = null;
		}
	};

	/**
	 * Started when playback pauses on this list; stopping it always goes with making the time view
	 * visible again, so it never stays hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// The time view is looked up lazily, so a tick can come before it exists.
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Shows the elapsed time and reposts itself every 1000 ms while the service plays; the first
	 * run that finds playback stopped ends the chain. With a seek bar it moves the bar too.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// The service gives -1 when it has no position; the time then reads 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						showCurrentTime("0:00");
					}

					// call handler to update elapsed time
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}

				// Same update without a seek bar, which stays null until a broadcast looks it up.
				int position = audioService.getPosition();
				if (position != -1)
				{
					showCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					showCurrentTime("0:00");
				}

				// call handler to update elapsed time
				if (audioService.isPlaying())
				{
					// showCurrentTime has just looked the view up, so the chain is posted on the
					// time view.
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class sets the content view and toolbar, which the lookups below depend on.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio249190_activity_title);

		// Inflate radio_controls viewstub
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// The layout may have no stub; an inflation that gives no view hides the stub.
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated controls keep the id from their own layout instead of taking
			// the stub's.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// play button
		if (playButton == null)
		{
			// The buttons are null-checked because the inflated controls may lack one of them.
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		// pause button
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// stop button
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Not null-checked: the layout must contain the recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Initialize the station ID, if it is not already initialized
		if (stationId == -1)
		{
			// The default station name index is used when the share text falls back to the station
			// name.
			stationId = StationNames.getDefaultIndex(this);
		}

		// Becomes true when the saved state shows the info dialog open or a lookup pending; the
		// list is then loaded with a max age of 0 rather than the day-long default.
		boolean haveSavedTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			haveSavedTrackInfo = showingTrackInfo;
			// The keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				haveSavedTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				showTrackTitle(statusText);
			}

			// See if we were showing a refresh animation
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// These flags come back from the bundle, so the refresh item and its animation survive
			// a rotation.
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// A recreated activity does not start the launch track again
		if (intent != null && savedInstanceState == null)
		{
			// Launch extras are read only on a fresh start, so a recreated screen does not start
			// the launch track again.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// Load or expand the playlist
		if (Radio249190_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Service is currently working on the playlist
			if (savedInstanceState == null)
			{
				// The manager is busy, so no load starts here. On a fresh start the flags are
				// computed; after recreation they come from the bundle.
				needRefreshAction = playlistIsExpandable =
						Playlist.isExpandable(this, R.array.Radio249190_track_types, R.array.Radio249190_track_files);
			}

			// A manager service busy expanding the list is shown by the refresh animation.
			if (Radio249190_PlaylistManager.isExpanding(this))   // If service is expanding playlist, show refresh animation
			{
				startRefreshAnimation();
			}
		}
		else if (playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio249190_track_types, R.array.Radio249190_track_files))
		{
			// Load or expand playlist in background
			needRefreshAction = true;
			// 86400000 ms is 24 hours; 0 is passed instead when the info dialog or a lookup is
			// being restored.
			loadPlaylist(!showingTrackInfo && !haveSavedTrackInfo ? 86400000L : 0L);
		}
		else
		{
			// Build playlist in foreground
			Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
			// A list that cannot be expanded is built here from the resource arrays, with the
			// stored shuffle mode and repeat off, and updateList attaches it to the recycler.
			builder.name = "Radio249190/radio_playlist_416339_432666_249190";
			builder = builder.fromResources(this, R.array.Radio249190_track_files, R.array.Radio249190_track_titles, R.array.Radio249190_track_descriptions,
					R.array.Radio249190_track_types);
			builder.source = Playlist.PlaylistSource.AUTOMATIC;
			builder.shuffleMode = getShuffleMode();
			builder.repeatMode = Playlist.RepeatMode.OFF;
			builder.ownerClassName = getClass().getName();
			playlist = builder.build();
			updateList();
		}

		// Set up volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up banner ad
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The banner goes into contentAdLayout; onDelayedAdLoad loads it again later.
		AdManager.loadBanner(this, layout);

		WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();
		if (display != null)
		{
			// The display rotation at creation is kept in lastRotation.
			lastRotation = display.getRotation();
		}

		applyIconColor(-1);   // -1 selects the color from the toolbar theme
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// we want to always initialize the audio service in order to allow
		// playing a track on demand
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding with BIND_AUTO_CREATE creates the service if needed. playbackBinding blocks a
		// second bind until onStop undoes this one.
		if (!playbackBound && !playbackBinding)
		{
			playbackBinding = true;
			Intent audioServiceIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(audioServiceIntent, playbackConnection, BIND_AUTO_CREATE);
		}

		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!cacheBound)
		{
			// bindService returns false when the bind fails, and cacheBound then stays false, so
			// the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		/* Set up broadcast receivers */
		if (audioServiceReceiver == null)
		{
			// The playback broadcasts that AudioServiceReceiver acts on arrive through the local
			// broadcast manager, so only this app's broadcasts reach them.
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			// Result and error broadcasts of the ringtone service.
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Results of the playlist manager's load, save and expand actions;
			// PlaylistManagerReceiver acts on them.
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio249190.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio249190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio249190.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio249190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio249190.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls from a service still known from before; onServiceConnected
		// repeats this after binding.
		updatePlaybackUi();
	}

	/**
	 * The body is empty and does not call the base class.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null)
		{
			// A pending lookup item is saved so onCreate knows a lookup was running and loads the
			// list with max age 0.
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Save parts of track info dialog
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position can be read only while the dialog view is up; otherwise the value
		// from the last save or from the bundle stays in the field.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		// Refresh state is saved so the animation and the refresh item come back after recreation.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		// statusText is restored in onCreate and passed to showTrackTitle.
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Each pause stores the list scroll position and the playback state, which updateList
		// reads back.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Save the user's current play state
		if (playlistIsExpandable && !Radio249190_PlaylistManager.isSavingOrExpanding(this))
		{
			// The list is saved only when it is expandable and the manager is not already saving
			// or expanding it.
			savePlaylist();
		}

		// Stop synchronizing cache state
		if (cacheSyncTask != null)
		{
			// The sync reads this activity's services, which are unbound just below.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from services
		if (playbackBound || playbackBinding)
		{
			// A binding is undone also before it has completed. playbackBinding is reset with it
			// so the next onStart binds again.
			unbindService(playbackConnection);
			// Clearing both flags lets the next onStart bind again.
			playbackBound = false;
			playbackBinding = false;
		}
		if (cacheBound)
		{
			// cacheService is nulled at once, since the disconnect callback is not called for an
			// unbind.
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		// Unregister broadcast receivers
		if (audioServiceReceiver != null)
		{
			// Unregistering and nulling each receiver lets onStart register a new one.
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Stop the progress updates and the blinking; onStart and onServiceConnected start them
		// again
		if (timeCurrentView != null)
		{
			// Ends the progress chain so it does not run while stopped.
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		// A blink that is stopped must leave the time view visible.
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// Clear views that are updated from active services
		trackTitleView = null;
		// Together with trackTitleView, cleared so both are looked up again; a null title view
		// also makes updatePlaybackUi rewrite the title.
		seekBar = null;

		// Can't refresh, stop animation if it's running
		stopRefreshAnimation();
	}

	@Override
	protected void onRestart()
	{
		// The base class runs before the playlist is refreshed.
		super.onRestart();

		if (playlistIsExpandable)
		{
			// The ad manager is reset only on the path that refreshes an expandable list.
			AdManager.reset();

			// Reexpand or reload the playlist if needed
			PlaylistStatus status = Radio249190_PlaylistManager.readStatus(this);
			// The manager's saved status decides the refresh: an expanded list is expanded again,
			// and a saved one is reloaded if it is under 24 hours old.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The names of the parent screens come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker whether the parent is reachable, passing "material".
		return activityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio249190_activity_title);
	}

	@Override
	protected void setContentView()
	{
		// Sets the audio_main layout, which holds the recycler, the controls stub and the ad
		// layout used in onCreate.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		// The banner is loaded again when the base class signals a delayed ad load.
		super.onDelayedAdLoad();

		// Set up banner ad
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor)
	{
		// -1 means no swatch color, so the controls keep their background; the icon color is
		// applied either way, and -1 for bodyTextColor makes applyIconColor use the theme.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyIconColor(bodyTextColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean handled = false;

		MenuInflater inflater = getMenuInflater();
		// The menu holds every item; the share and refresh items are removed below when not
		// wanted.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share action
		if (showShareAction)
		{
			// The share item is forced into the toolbar with the share icon.
			MenuItem shareButton = menu.findItem(R.id.share);
			if (shareButton != null)
			{
				shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareButton != null)
				{
					shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareButton.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Refresh action
		if (needRefreshAction)
		{
			// refreshItem is kept for startRefreshAnimation and stopRefreshAnimation.
			refreshItem = menu.findItem(R.id.refresh);

			// See if we were refreshing before the menu was (re)created
			if (startProgressWhenReady)
			{
				// Starts a refresh that was asked for before the menu existed.
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			// Without a refresh action the item is removed and the field cleared, so the animation
			// calls do nothing.
			menu.removeItem(R.id.refresh);
		}

		// The base class may add its own items and decides the result.
		handled = super.onCreateOptionsMenu(inflater, menu, handled);

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handled starts true, and cases that leave it false pass the item to the base class.
		int itemId = item.getItemId();

		// Handle item selection
		boolean handled = true;
		switch (itemId)
		{
			case R.id.goto_current_track:
				// Always shows the no-current-track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// Update the playlist
				saveListState();
				// The scroll position is saved first because the expanded list replaces the
				// adapter's contents.
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				// Without a list the item is not handled here, so the base class sees it.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					break;
				}
				handled = false;
				break;
			case R.id.share:
				// The share text is chosen in order: the service's now-playing text, skipping the
				// no_track text, plus the URI of a remote item; else the list's current item; else
				// the station name. Example: playing "Song" from a remote item gives
				// listening_to("Song") followed by a space and its URI.
				String nowPlayingText = "";

				// Share the "now playing" or the current title
				if (audioService != null && audioService.hasTrack())
				{
					String playing = audioService.getNowPlayingText();
					if (playing != null && playing.length() > 0 && !playing.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, playing);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Used when the service has no track but the list has a current index.
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0)
				{
					// No text from either source, so the station name is used.
					nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The mode is set here, and the item still goes on to the base class.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				// The stop action goes to the service class as an intent rather than a direct
				// call.
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				handled = false;
		}

		// The base class result is returned for items not handled here.
		if (!handled)
		{
			boolean result = super.onOptionsItemSelected(item);
			if (result)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	/**
	 * Called when an item is clicked
	 *
	 * @param position The position of the clicked item in the list
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Do not do anything if position is invalid
		if (position < 0)
		{
			// A negative position is ignored.
			return;
		}

		// Play the clicked track
		playTrack(position);

		// The event name and title are computed here without using the results.
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Called when an item's context menu is activated
	 *
	 * @param menu The context menu to populate
	 * @param position The position of the item that is the target of the context menu
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each added item's id is the track position and its group id is the action;
		// onContextItemSelected decodes both.
		if (playlist != null && playlist.isValidIndex(position))
		{
			// Set up title for context menu
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only for an item that exists.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The group id tells which action was chosen
			if (allowRingtone && hasPhoneService())
			{
				// The ringtone action also needs a phone service.
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotification)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarm)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Called when an item's context menu item is selected
	 *
	 * @param item The selected menu item
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the position of the item in the list
		int position = item.getItemId();
		if (position == -1)
		{
			// An item id of -1 does not carry a position, so the base class takes it.
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Group 6 starts the track info flow.
		if (groupId == 6)
		{
			// Track info
			if (playlist != null)
			{
				AudioItem infoItem = playlist.getItem(position);
				if (infoItem != null)
				{
					infoItem.type.isLiveStream();
					// Setting trackInfoItem first matters: onPrepareDialog for the progress dialog
					// reads it to start the lookup.
					trackInfoItem = infoItem;
					showDialog(GETTING_TRACK_INFO_DIALOG_ID);
				}
			}
			return true;
		}

		switch (groupId)
		{
			// Groups 1 to 3 set a ringtone, notification or alarm sound. With the write-settings
			// permission the storage check follows; without it the settings dialog asks first.
			// Both paths keep the group and position as the pending action.
			case 1:
				if (allowRingtone)
				{
					if (canWriteSettings())
					{
						requestRingtone(1, position);
					}
					else
					{
						requestWriteSettings(1, position);
					}
				}
				return true;
			case 2:
				if (allowNotification)
				{
					if (canWriteSettings())
					{
						requestRingtone(2, position);
					}
					else
					{
						requestWriteSettings(2, position);
					}
				}
				return true;
			case 3:
				if (allowAlarm)
				{
					if (canWriteSettings())
					{
						requestRingtone(3, position);
					}
					else
					{
						requestWriteSettings(3, position);
					}
				}
				return true;
			case 4:
				// The share text is built from the selected item, falling back to the station
				// name; a missing item or list shows an error instead.
				if (allowShare)
				{
					Intent sendIntent = null;

					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null)
						{
							String nowPlayingText = buildNowPlayingText(shareItem);
							if (nowPlayingText.length() == 0)
							{
								nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				return true;
			case 11:
				// Download the item and play it when the download completes
				if (playlist != null)
				{
					final AudioItem playItem = playlist.getItem(position);
					// Only a downloadable track that is not a live stream can be downloaded.
					if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream())
					{
						// A fresh request code per PendingIntent keeps intents for different
						// tracks distinct, since the system would otherwise reuse a matching one
						// whose extras differ.
						final int broadcastId = IdGenerator.next();
						final Playlist currentList = playlist;
						final String itemTitle = playItem.title;

						// Set up pending intent
						Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
						// When the download finishes, the play intent tells the service which
						// track of which list to play and which manager to use.
						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
						if (currentList != null)
						{
							playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", currentList.id);
						}
						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio249190_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty())
						{
							playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", itemTitle);
						}
						// The service can reload the saved list through this intent if it no
						// longer holds it.
						Intent listIntent = Radio249190_PlaylistManager.createLoadIntent(this, "Radio249190_playlist.json");
						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), listIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, broadcastId, playIntent, 0);

						if (pendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// With the cache service bound it downloads and then fires the play
						// intent; unbound, a DOWNLOAD intent with autoplay carries the same
						// PendingIntent to the service.
						if (cacheService != null)
						{
							cacheService.download(playItem.uri, false, true, pendingIntent);
						}
						else   // Start intent service for offline download
						{
							Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", playItem.uri);
							downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case 12:
				// Queue the item for download
				if (playlist != null)
				{
					final AudioItem playItem = playlist.getItem(position);
					// Same conditions as the download and play action, but nothing plays when it
					// completes.
					if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(playItem.uri);
						}
						else
						{
							Intent queueIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", playItem.uri);
							queueIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
							startService(queueIntent);
						}
					}
				}
				return true;
			case 13:
				// Cancelling a download needs the bound cache service.
				if (playlist != null && cacheService != null)
				{
					final AudioItem playItem = playlist.getItem(position);
					if (playItem != null)
					{
						cacheService.cancelDownload(playItem.uri);
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause acts only when the service plays this same list and the position is its
				// current track.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return true;
			case 17:
				// Stop has the same guard as pause.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				return true;
			case 18:
				if (audioService != null && playlist != null)
				{
					// The play count of the track is reset to 0. If it is the current track of
					// this list, playback also stops; the list is redrawn only when something
					// changed.
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null)
						{
							cacheService.setCount(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setCount(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				// Remove the item from the cache
				if (playlist != null)
				{
					final AudioItem playItem = playlist.getItem(position);
					if (playItem != null)
					{
						if (cacheService != null)
						{
							// A bound cache service deletes the file directly; otherwise a DELETE
							// intent asks the service to do it.
							cacheService.deleteFile(playItem.uri);
						}
						else
						{
							Intent removeIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							removeIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", playItem.uri);
							startService(removeIntent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this screen's list to the service and starts it at the list's
					// current index, or 0 without a list.
					audioService.setPlaylist(playlist);   // Set the playlist to use
					audioService.playerType = 3;

					// Start service
					Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// The track index extra picks the track the service starts.
					audioServiceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					audioServiceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
					startService(audioServiceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list, it moves to the previous track. Otherwise only
				// the list's own index moves and the rows are redrawn.
				if (isPlaylistActive())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// Same choice for the next track, with MANUAL as the reason the list advances.
				if (isPlaylistActive())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between sequential and shuffle and shows the new mode in a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a list it counts as
				// OFF, so the first tap gives ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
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
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields.
			case TRACK_INFO_DIALOG_ID:
				/* Inflate the track information from the layout XML */
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				/* Build the track information dialog */
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both clear showingTrackInfo, so a later save does
								// not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			case GETTING_TRACK_INFO_DIALOG_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the lookup and forgets the item,
						// and removeDialog discards the dialog so the next showDialog builds a new
						// one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dl)
	{
		// onPrepareDialog runs on every showDialog, so the fields are filled each time the dialog
		// is shown.
		super.onPrepareDialog(id, dl);

		switch (id)
		{
			case TRACK_INFO_DIALOG_ID:
				// The fields are filled only while showingTrackInfo is set.
				if (showingTrackInfo && trackInfoView != null)
				{
					// The track title is always shown
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						// An empty or null title shows the track_has_no_title text.
						text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Show the artist heading, line, and text if available
					View subLayout = trackInfoView.findViewById(R.id.artist_heading);
					// Each section, artist here and then album, year, stream metadata and
					// description, is shown with its text when the text is non-empty; otherwise
					// its heading, line and text are all hidden.
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (subLayout != null)
						{
							subLayout.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (subLayout != null)
						{
							subLayout.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Show the album heading, line, and text if available
					subLayout = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (subLayout != null)
						{
							subLayout.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (subLayout != null)
						{
							subLayout.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Show the year heading, line, and text if available
					subLayout = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (subLayout != null)
						{
							subLayout.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (subLayout != null)
						{
							subLayout.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Show the Shoutcast heading, line, and text if available
					subLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (subLayout != null)
						{
							subLayout.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (subLayout != null)
						{
							subLayout.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Show the description heading, line, and text if available
					subLayout = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (subLayout != null)
						{
							subLayout.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the scroll position the dialog had before
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after layout, when the text has its
								// height.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
							// The description is the last section, so preparation ends here.
							return;
						}
					}
					else
					{
						if (subLayout != null)
						{
							subLayout.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case GETTING_TRACK_INFO_DIALOG_ID:
				// Start a task that gets the track info
				final AudioItem infoItem = trackInfoItem;
				// Without a pending item the error task is posted instead.
				if (infoItem != null)
				{
					// A live stream is looked up only when its URI is not the last bad one; for a
					// known bad URI the empty info is shown at once.
					if (infoItem.type.isLiveStream())
					{
						if (isNewHtml(infoItem.uri))
						{
							trackInfoItem = infoItem;
							// The stream task reports back through Radio249190AudioLoadListener.
							StreamInfoTask streamTask = new StreamInfoTask(new Radio249190AudioLoadListener(this, infoItem));
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{infoItem.uri});
							return;
						}
						showStreamInfo(infoItem, TrackInfo2.empty());
						return;
					}

					trackInfoItem = infoItem;
					TrackInfoCallback callback = new Radio249190TrackInfoCallback(this, infoItem);
					// An asset track is read from the asset file's metadata; every other track is
					// read from its remote metadata.
					if (infoItem.isAsset())
					{
						// Get track info from local asset file metadata
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String file = infoItem.uri;
							String assetPath = playlist != null ? playlist.folder : null;
							// The path joins the list folder and the file when the folder is
							// non-empty. Example: folder "audio", file "a.mp3" gives
							// "audio/a.mp3"; an empty folder leaves "a.mp3".
							String path = assetPath != null && !"".equals(assetPath) ? assetPath + "/" + file : file;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						}
						catch (IOException e)
						{
							// An asset that cannot be opened still gets an info dialog: the task
							// and item are cleared and the show task is posted, so it runs after
							// this preparation finishes.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Radio249190ShowTrackInfoTask(this, infoItem));
							}
							return;
						}
					}

					// Get track info from remote metadata
					RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
					// The task is stored before execute so cancelling the dialog can reach it.
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[]{infoItem.uri});
					return;
				}
				if (handler != null)
				{
					// Posted, so the error appears after this preparation returns.
					handler.post(new Radio249190TrackInfoErrorTask(this));
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			// A running lookup is cancelled so its result does not reach a destroyed activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Called when we receive the user's response to a permission request.
	 *
	 * @param requestCode   The request code passed in requestPermissions().
	 * @param permissions   The requested permissions.
	 * @param grantResults  The grant results, which are either PERMISSION_GRANTED or PERMISSION_DENIED.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the menu groups that requestRingtone passes as request codes,
		// and each maps back to its RingtoneManager type.
		switch (requestCode)
		{
			case 1:
				// If request is cancelled, result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// pendingIndex still holds the position, because requestRingtone returned
					// before clearing it.
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Either the request is complete, or it was not ours, so reset the pending action
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// 50 is the request code requestWriteSettings uses for the system settings screen.
			case 50:
				// The user has either approved or denied the WRITE_SETTINGS permission
				if (canWriteSettings())
				{
					// Once write access is granted, the pending action goes on to the storage
					// permission check in requestRingtone.
					if ((pendingType != -1) && (pendingIndex != -1))
					{
						requestRingtone(pendingType, pendingIndex);
					}
				}
				else
				{
					// Without write access the pending action is dropped.
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Construct a "now playing" text message for the given track
	private String buildNowPlayingText(AudioItem item)
	{
		// Example: title "Song", album "LP", artist "Band", year "1999" gives "Song (LP, Band,
		// 1999)". With only artist and year it gives "Song (Band, 1999)". A remote item then adds
		// " " and its URI. The result is wrapped in listening_to; an empty one stays empty, so the
		// caller's station-name fallback applies.
		String nowPlayingText = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				nowPlayingText = item.title;   // Title
				if (haveAlbum || haveArtist || haveYear)
				{
					nowPlayingText += " (";
				}
				if (haveAlbum)
				{
					nowPlayingText += album;
					if (haveArtist)
					{
						nowPlayingText += ", " + artist;
					}
					if (haveYear)
					{
						nowPlayingText += ", " + year;
					}
				}
				else if (haveArtist)
				{
					nowPlayingText += artist;
					if (haveYear)
					{
						nowPlayingText += ", " + year;	// Artist, year
					}
				}
				else if (haveYear)
				{
					nowPlayingText += year;	// Year
				}
				if (haveAlbum || haveArtist || haveYear)
				{
					nowPlayingText += ")";
				}
				if (item.isRemote())
				{
					// Remote item: append the URL after a space
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else
			{
				// No title: show URL, if we have it
				if (item.uri != null && item.uri.length() > 0)
				{
					nowPlayingText = item.uri;
				}
			}
		}
		// An empty text stays empty so the caller's station-name fallback applies.
		String formattedText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
		return formattedText;
	}

	private void requestRingtone(int ringtoneType, int position)
	{
		// Keep this as a pending set ringtone action, so it can be redone if permission is granted
		pendingType = ringtoneType;
		pendingIndex = position;

		// See if permission to write to external storage has been granted
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without storage permission it either explains first or asks right away; the request code
		// is the menu group, and the pending values stay set for onRequestPermissionsResult.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										pendingType = -1;
										pendingIndex = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										// pendingType holds the same group passed in, so the
										// request code still maps to the ringtone type.
										ActivityCompat.requestPermissions(Radio249190.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										return;
									default:
										pendingType = -1;
										pendingIndex = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingType = -1;
								pendingIndex = -1;
							}
						});
				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			return;
		}

		// The menu group maps to the ringtone type: 1 ringtone, 2 notification, 3 alarm (type 4)
		switch (ringtoneType)
		{
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// The ringtone was handled directly, so nothing is pending any more.
		pendingType = -1;
		pendingIndex = -1;
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the playlist manager service to load the saved JSON list if it is no older than
		// maxAgeMillis; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent managerIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio249190.PlaylistManager.action.LOAD", null,
				this, Radio249190_PlaylistManager.class);
		managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio249190_playlist.json");
		managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(managerIntent);
	}

	/**
	 * Receives a stream lookup result, or the empty marker from onPrepareDialog. The task and item
	 * are cleared at once, and the dialog work is posted to the main-thread handler.
	 */
	void showStreamInfo(final AudioItem infoTrack, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info dialog is shown.
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					fillStreamInfo(infoTrack, trackInfo);

					// Start at top of dialog
					trackInfoScrollY = 0;
					// Setting showingTrackInfo before showDialog makes onPrepareDialog fill the
					// view.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					// An empty result for a live stream records its URI, so the next request for
					// the same stream skips the lookup.
					if (isNewHtml(infoTrack.uri) && infoTrack.type.isLiveStream()
							&& (trackInfo == null || trackInfo == TrackInfo2.empty()))
					{
						lastBadHtml = infoTrack.uri;
					}
				}
			});
		}
	}

	private void fillStreamInfo(AudioItem item, TrackInfo2 info)
	{
		String summary;
		// TrackInfo2.empty() is compared by reference, as a marker for no information.
		if (info != null && info != TrackInfo2.empty())
		{
			// Uses the platform line separator.
			String newLine = System.getProperty("line.separator");

			// Track title
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;

			// Track metadata summary
			summary = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
					newLine +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
					newLine +
					getString(R.string.metadata_peak_listeners, info.peakListeners) +
					newLine +
					getString(R.string.metadata_max_listeners, info.maxListeners) +
					newLine +
					getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			// Without info, only the item title and description are shown.
			trackInfoTitle = item.title;
			summary = "";
		}
		// The metadata summary has five lines: online or offline, with any non-zero status
		// counting as online; current and unique listeners; peak; maximum; bitrate. Example: a
		// title "Radio" with song "Tune" gives "Radio", two line breaks, then "Tune".
		trackInfoShoutcast = summary;

		// Not used for Shoutcast metadata
		trackInfoArtist = "";
		// Empty strings hide the artist, album and year sections in onPrepareDialog.
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The item's own description fills the last section.
		trackInfoDescription = item.description;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
	{
		// The mode is applied to this screen's list and to the service's list, which may be the
		// same object.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist list;
		if (audioService != null)
		{
			list = audioService.getPlaylist();
		}
		else
		{
			list = null;
		}
		if (list != null)
		{
			list.shuffleMode = shuffleMode;
		}

		// Persist the shuffle mode
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored as the enum name under PLAYLIST_MODE; getShuffleMode reads it back first.
				// commit writes synchronously.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Inform user what mode is selected
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
	{
		// Set the current mode of the audio service
		if (audioService != null)
		{
			// The service gets the mode through its setter; the list field is set directly.
			audioService.setRepeatMode(repeatMode);
		}

		// Set the mode of the list
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Persist the repeat mode
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored as the enum name under REPEAT_MODE, which getRepeatMode reads back.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Inform user what mode is selected
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	private void showPermissionDialog(String permissionRequest, DialogInterface.OnClickListener clickHandler,
			DialogInterface.OnCancelListener cancelHandler)
	{
		// Both buttons share one click handler, which tells them apart by the which value;
		// dismissing the dialog by cancel calls cancelHandler.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(permissionRequest)
				.setPositiveButton(android.R.string.ok, clickHandler)
				.setNegativeButton(android.R.string.cancel, clickHandler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only when the service plays this screen's list; exactly one of play and
		// pause is visible.
		isPlaying = isPlaying && isPlaylistActive();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Whether the cached file with the given name exists
	private boolean isCachedFileAvailable(String fileName)
	{
		// The field is copied to a local so one value is used for the whole check; CacheSyncTask
		// calls this from its background thread.
		AudioCacheService cache = cacheService;
		// Needs a bound cache service and a non-empty file name; the file must exist at the path
		// the service gives.
		return cache != null && fileName != null && fileName.length() > 0 && new File(cache.getFilePath(fileName)).exists();
	}

	// The track info helpers (Radio249190TrackInfoCallback, Radio249190ShowTrackInfoTask) call these while they fill the info dialog's fields
	void clearTrackInfo()
	{
		// Forget the info task
		trackInfoTask = null;
	}

	void refreshTrackInfoState()
	{
		// No lookup is pending any more
		trackInfoItem = null;
	}

	void updateTrackInfoViews()
	{
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}

	// Runs the cache sync task again, in place of one still running
	private void updateCacheState()
	{
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		// An AsyncTask instance runs only once, so a new one is made each time; activity must be
		// set before execute because doInBackground reads it.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Returns false for a null URI or one equal to lastBadHtml. Example: after stream X gave no
	 * info, isNewHtml(X) is false and any other URI is true.
	 */
	private boolean isNewHtml(String htmlText)
	{
		// Return whether the text is new or known to be bad
		return htmlText != null && !htmlText.equals(lastBadHtml);
	}

	private void requestWriteSettings(int ringtoneType, int position)
	{
		// Keep this as a pending set ringtone action, so it can be redone if permission is granted
		pendingType = ringtoneType;
		pendingIndex = position;

		// Explains the need for write access. OK opens the system screen for this package with
		// request code 50, and refusing or cancelling drops the pending action.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dl, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
								startActivityForResult(intent, 50);
								return;
							default:
								pendingType = -1;
								pendingIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	// Hand a newly loaded list to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			// A service list with other content is left in place and the new list is not handed
			// over.
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.isLoggingEnabled();
				// For the same content in a different instance, the current track is carried over.
				// The service list's index is kept when it still points at the service's current
				// item; otherwise the item is found in the new list, first by equality and then by
				// URI.
				if (serviceList != newList)
				{
					if (!serviceList.isSameAs(newList))
					{
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newList.indexOf(currentItem);
							if (index == -1)
							{
								index = newList.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// Example: the service plays an item that the new list has at index 4, so
					// index 4 becomes current. Not found gives -1, which fails isValidIndex and
					// leaves the new list's index as it was.
					if (newList.isValidIndex(index))
					{
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before it is handed over.
				newList.playbackState = audioService.getState();
			}
			// A service with no list gets the new one directly.
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyIconColor(int iconColor)
	{
		// -1 asks for the toolbar theme's text color. If the theme attribute is missing, iconColor
		// keeps its previous value.
		if (iconColor == -1)
		{
			// Take the icon color from the toolbar theme
			int res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (res != 0)
			{
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, res));
				this.iconColor = iconColor;
			}
		}
		else
		{
			this.iconColor = iconColor;
		}

		// Add blended color
		this.blendedColor = this.iconColor;
		// blendedColor is the theme's accent color, with iconColor passed as the fallback, or
		// iconColor itself when there is no theme.
		int res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (res != 0)
		{
			this.blendedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, res), this.iconColor);
		}

		// player icon
		ImageView playerIconView = (ImageView) findViewById(R.id.play);
		if (playerIconView != null)
		{
			// The color is applied with SRC_IN, so the icon shapes keep their alpha and take the
			// single color.
			playerIconView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		playerIconView = (ImageView) findViewById(R.id.pause);
		if (playerIconView != null)
		{
			playerIconView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		// track title
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(this.iconColor);
		}

		// current time
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(this.iconColor);
		}

		// Stop
		ImageView stopIconView = (ImageView) findViewById(R.id.stop);
		if (stopIconView != null)
		{
			stopIconView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRingtone(int trackIndex, int ringtoneType)
	{
		// Checks in order: external storage mounted, a list, a valid index, not a live stream, and
		// a phone service for a ringtone; each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					// Live streams cannot be used
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The service gets the item, the list folder and the type; its result arrives
					// as a broadcast to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void showCurrentTime(String elapsedTime)
	{
		// The time view is looked up on first use and after onStop nulls it.
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(elapsedTime);
		}
	}

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The list index moves even if nothing is then played.
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at the position and the service is
		// known.
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);   // Set the playlist to use
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Start service
			Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioServiceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
			// The play action carries the position as the track index.
			startService(audioServiceIntent);

			// The track title view is looked up again when the title is shown
			trackTitleView = null;
			// With the service known but not bound, it binds with the same intent, and
			// onServiceConnected then updates the controls.
			if (!playbackBound)
			{
				playbackBinding = true;
				bindService(audioServiceIntent, playbackConnection, BIND_AUTO_CREATE);
				return;
			}
			// Already bound, so the controls update now.
			updatePlaybackUi();
		}
	}

	private void showTrackTitle(String trackTitle)
	{
		// statusText is kept for save and restore and for the Stopped check.
		statusText = trackTitle;

		// Show the track title in the view, looking it up if needed
		if (trackTitleView == null)
		{
			// The title view is looked up again when it was cleared, by onStop or playTrack.
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		String stored = getPlayerPreferences().getString("REPEAT_MODE", null);
		// OFF when nothing is stored. A stored value must be a RepeatMode name, since valueOf
		// throws for any other string.
		return stored != null ? Playlist.RepeatMode.valueOf(stored) : Playlist.RepeatMode.OFF;
	}

	private String ringtoneTypeName(int ringtoneType)
	{
		int resId;
		// Accepts only the ringtone types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM that
		// setRingtone receives. Passing a menu group such as 3 throws IllegalArgumentException.
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Get the fully qualified event name
	 */
	private static String getEventName()
	{
		// Lower-casing "Radio" gives "radio", so the result is "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist()
	{
		// Asks the manager to build the list again from the resource arrays and save it after
		// expanding; PLAYLIST_EXPANDED brings the result back.
		Intent managerIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio249190.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio249190_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio249190/radio_playlist_416339_432666_249190";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The list carrying name, modes and owner is handed to the manager before the intent
		// starts the service.
		Radio249190_PlaylistManager.setCurrentPlaylist(builder.build());
		managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249190_track_files);
		managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249190_track_titles);
		managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249190_track_descriptions);
		managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249190_track_types);
		managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio249190_playlist.json");
		managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// Called with the application context; the animation below shows the refresh while it
		// runs.
		startService(managerIntent);

		// Start refreshing animation
		startRefreshAnimation();
	}

	private void updateList()
	{
		// The recycler is set in onCreate, so this guard covers only calls made before that.
		if (recyclerView == null)
		{
			return;
		}
		// The first call creates the adapter with this activity as its listeners; later calls swap
		// the adapter's list.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249190));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// The cache states are synced for the new list.
		updateCacheState();

		// Restore the list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex is the first fully visible row saved by saveListState, 0 by default.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start the requested track if nothing else of ours is playing
		if (playlist != null && audioService != null)
		{
			// A requested track plays when the service is stopped or paused on another list; the
			// request is then used up either way.
			if (autoPlayTrackIndex >= 0)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else
			{
				// Without a request or autoPlayFirst, autoPlayFirst is left as it is and nothing
				// plays.
				if (!autoPlayFirst)
				{
					return;
				}
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
				{
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	private SharedPreferences getPlayerPreferences()
	{
		// The shuffle and repeat modes live in this named preference file.
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		String stored = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		// A stored value must be a ShuffleMode name, since valueOf throws for any other string.
		Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;   // The stored mode comes first
		// Without a stored mode: this screen's list, then the service, then SEQUENTIAL.
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// Returns -1 when no row is fully visible, which is stored as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						// The playback state and current index are saved next to the scroll
						// position in one commit.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlaylistActive()
	{
		// Compares list content with isSameAs, not identity, so an equal list loaded separately
		// still counts as active.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API level M, writing system settings needs no runtime grant, so this is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE counts as
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation()
	{
		// Without a menu item the request is kept in startProgressWhenReady for
		// onCreateOptionsMenu.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the item if there is one and always drops a deferred start.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void updatePlaybackUi()
	{
		// Acts only while the service plays this screen's list.
		if (audioService != null && isPlaylistActive())
		{
			if (audioService.hasTrack())
			{
				// Set current track title
				if (trackTitleView == null)
				{
					// The title is written only while trackTitleView is null, that is, on first
					// use, after onStop, or after playTrack.
					showTrackTitle(audioService.getNowPlayingText());
				}

				// Set current time
				int elapsedTime = audioService.getPosition();
				// -1 means no position, shown as 0:00.
				showCurrentTime(elapsedTime != -1 ? TimeFormatter.format(elapsedTime) : "0:00");

				// call handler to update elapsed time
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// Starts the progressRunnable chain, in place of one still pending, which ends
					// when playback stops.
					timeCurrentView.removeCallbacks(progressRunnable);
					// Posted on the time view, so onStop's removeCallbacks on the same view ends
					// it.
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				showCurrentTime("0:00");
			}
			// The buttons always follow the service's playing state.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		Intent managerIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio249190.PlaylistManager.action.SAVE", null,
				this, Radio249190_PlaylistManager.class);
		managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio249190_playlist.json");
		// The list goes to the manager before the SAVE intent starts, since the service saves the
		// list it was handed.
		Radio249190_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.seltetra.radios.de.elsalvador.Radio249190.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out against the list before it is replaced: true when the service has no
				// list or one with the same content.
				boolean isPlaylistActive = (audioService != null) &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Carry forward repeat and shuffle mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// getRepeatMode returns the stored mode (OFF when none is stored), so a newly
				// loaded list keeps the chosen repeat mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands over the loaded list through its static holder; a null list
				// changes nothing.
				Playlist newList = Radio249190_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Done before updateList so an auto-play there sees the service's current
					// track carried over.
					syncServicePlaylist(playlist);

					// Notify the list adapter to update the list after loading
					updateList();
					// The loaded list is saved again with the carried-over modes.
					savePlaylist();

					// Update "current track" if playlist is active
					if (isPlaylistActive)
					{
						// The service takes the new list when the old one was active.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// A service paused on this list blinks the position again after the reload.
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						// It's paused, so run blinker
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio249190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The service didn't load the playlist, so expand it again
				expandPlaylist();
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio249190.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, without the save, since the expand request asked the
				// manager to save after expanding.
				boolean isPlaylistActive = (audioService != null) &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Carry forward repeat and shuffle mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList = Radio249190_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();

					// Update "current track" if playlist is active
					if (isPlaylistActive)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Stop the refresh animation
				stopRefreshAnimation();
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio249190.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio249190.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// A missing status ends handling. A present one must be a PlaylistStatus name for
				// valueOf.
				String statusString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
				if (statusString == null)
				{
					return;
				}
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status)
				{
					// Only an expand error changes the screen, by stopping the refresh animation.
					case ERROR_EXPANDING:
						// Stop the refresh animation
						stopRefreshAnimation();
						break;

					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the controls from playback broadcasts, but only while the service plays this
	 * screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// We should only be listening when the playlist is active
			if (!isPlaylistActive())
			{
				return;
			}

			// If the action is for state changed, update the UI to reflect that
			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action))
			{
				// A STATE_CHANGED broadcast must carry a state name; valueOf throws for null or
				// unknown text.
				String stateString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					// Preparing already shows pause and resets the position to 0:00 with no
					// blinking.
					case Preparing:
						// Show the track's title
						if (audioService != null)
						{
							showTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						// Stop blinking the current position
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						showCurrentTime("0:00");
						break;
					case Stopped:
						// Set the seekbar to zero
						if (seekBar == null)
						{
							// Looked up lazily, since onStop cleared it.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						// Set the elapsed time to zero
						showCurrentTime("0:00");

						updatePlayPauseButtons(false);

						// Stop blinking the current position
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Clear the track title unless it already shows "No track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							// A stopped service clears the title unless it already shows the
							// no_track text.
							showTrackTitle("");
						}
						break;
					case Playing:
						// Playing restarts the progress chain through updatePlaybackUi.
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						// Stop blinking the current position
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Paused shows play and blinks the elapsed time.
						updatePlayPauseButtons(false);

						// Paused, so blink the current position
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					default:
						break;
				}

				// Force redraw of icon
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the rows and syncs the cache states, which depend on
				// the current track's state.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				updateCacheState();
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null)
				{
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				// Update playback position
				if (seekBar != null)
				{
					// The service's seek position drives the bar and the time; a missing extra
					// gives 0.
					int seekPos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					showCurrentTime(TimeFormatter.format(seekPos));
				}
				else
				{
					int seekPos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					showCurrentTime(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Update "now playing" text
				String nowPlayingText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text is blanked when the service is stopped
				// and the title shows something else.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					// Service is stopped and the status line shows something else: clear it
					nowPlayingText = "";
				}
				showTrackTitle(nowPlayingText);
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
			{
				String info = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				// A service error message replaces the title.
				if (info != null)
				{
					showTrackTitle(info);
				}
			}
		}
	}

	/**
	 * Reconciles each track's cache entry with the files on storage and with the playback state,
	 * off the main thread. It returns true when any entry changed, so the list is redrawn.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; updateCacheState does so.
		 */
		Radio249190 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			// Synchronize cache status with playlist
			Playlist list = activity.playlist;
			// The services are read once at the start, so later changes on the main thread do not
			// switch them mid-loop.
			AudioCacheService cache = activity.cacheService;
			AudioService audioService = activity.audioService;
			boolean sync = false;
			if (list != null && cache != null)
			{
				// Files count only while external storage is mounted.
				boolean cacheAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				boolean downloadAllowed = NetworkState.isAvailable();
				if (audioService != null)
				{
					boolean isPlaylistActive = list.isSameAs(audioService.getPlaylist());
					// With another list active, the empty item stands in for the active track, so
					// no row of this list counts as active.
					AudioItem activeTrack = isPlaylistActive ? audioService.getCurrentItem() : AudioItem.empty();
					int size = list.size();
					// isCancelled is checked on each pass, so a cancel from updateCacheState or
					// onStop ends the loop early.
					for (int trackIndex = 0; trackIndex < size && !isCancelled(); trackIndex++)
					{
						AudioItem item = list.getItem(trackIndex);
						if (item != null)
						{
							String key = item.uri;
							boolean isActive = item.isSameAs(activeTrack);

							// If item is in the cache, sync its state
							if (cache.contains(key))
							{
								CacheItem cacheItem = cache.getItem(key);
								if (cacheItem.cached)
								{
									// An entry marked cached whose file is gone, or whose storage
									// is unmounted, is marked not downloaded.
									if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										cache.setDownloaded(key, false);
										sync = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An entry in the DOWNLOADED state but not marked cached
									// becomes cached if its file exists, or NONE if it does not.
									if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										cache.setDownloaded(key, true);
									}
									else
									{
										cache.setState(key, CacheItem.CacheState.NONE);
									}
									sync = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// A queued entry starts downloading when the network is up, for
								// downloadable tracks that are not live streams.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										cache.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlaylistActive || !isActive))
								{
									// A playing or streaming mark on any track other than the
									// active one becomes STOPPED.
									cache.setState(key, CacheItem.CacheState.STOPPED);
									sync = true;
								}
							}

							// Sync the cache with the playing/streaming/paused state of the current track
							if (isPlaylistActive && isActive)
							{
								// The active track gets STREAMING or PLAYING while the service
								// plays, and PAUSED while it pauses.
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cache.setState(key, CacheItem.CacheState.STREAMING);
									}
									else
									{
										cache.setState(key, CacheItem.CacheState.PLAYING);
									}
									sync = true;
								}
								else if (audioService.isPaused())
								{
									cache.setState(key, CacheItem.CacheState.PAUSED);
									sync = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service only the file checks run. Example: a cached entry
					// whose file is missing is marked not downloaded and sets sync, so the rows
					// are redrawn.
					int size = list.size();
					for (int trackIndex = 0; trackIndex < size && !isCancelled(); trackIndex++)
					{
						AudioItem item = list.getItem(trackIndex);
						if (item != null)
						{
							String key = item.uri;
							if (cache.contains(key))
							{
								CacheItem cacheItem = cache.getItem(key);
								if (cacheItem.cached)
								{
									if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									cache.setDownloaded(key, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										cache.setDownloaded(key, true);
									}
									else
									{
										cache.setState(key, CacheItem.CacheState.NONE);
									}
								}
								sync = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return Boolean.valueOf(sync);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object arg)
		{
			// Refresh the track list if the sync changed anything
			Boolean refresh = (Boolean) arg;
			// A cancelled task never touches the list, and a sync that changed nothing skips the
			// redraw.
			if (!isCancelled() && refresh && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
