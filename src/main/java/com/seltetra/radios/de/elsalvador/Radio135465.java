/*
 * Shows a radio station's track list and drives playback through a bound audio service, while a
 * bound cache service tracks which tracks are downloaded. onCreate builds the list from resource
 * arrays, or asks a playlist manager service to load or expand it, in which case the list arrives
 * later through a local broadcast. onStart binds both services and registers the receivers, and
 * onStop saves the list, unbinds and unregisters them. The fields currentPlaylist, audioService
 * and cacheService are the shared state that the service callbacks, the receivers, the click
 * handlers and a background CacheSyncTask all read and update. Context menu items show a track
 * info dialog, set sounds after permission prompts, share text or manage downloads.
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
 * Acts as the click listener for the playback buttons and as the row click and context menu
 * listener of its AudioListAdapter, so all list and button input arrives at methods of this class.
 */
public class Radio135465 extends AndromoActivity
	implements
		View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{
	// Intent request codes
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	// Permission request codes
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	/**
	 * These three codes double as the request type held in pendingType and passed to
	 * requestPermissions, so they must stay distinct and match the cases in handleSetRingtone and
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	
	// Dialog ids
	private static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Passed to showDialog and removeDialog, and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
	
	// Context menu group ids
	private static final int RINGTONE_MENU_GROUP_ID = 1;
	/**
	 * Each context menu item carries one of these as its group id and the track index as its item
	 * id, and onContextItemSelected dispatches on the group; groups 11 to 19 are handled there as
	 * literals.
	 */
	private static final int NOTIFICATION_MENU_GROUP_ID = 2;
	private static final int ALARM_MENU_GROUP_ID = 3;
	private static final int SHARE_MENU_GROUP_ID = 4;
	private static final int TRACK_INFO_MENU_GROUP_ID = 6;
	
	// Shared preference keys
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	/**
	 * Stored in the shared audio preferences as enum names and read back with valueOf, so renaming
	 * a key string or an enum constant loses or breaks the stored mode.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * These three keys go into the activity's own getPreferences file, written by saveListState,
	 * not into the shared audio preferences.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	
	private static boolean legacyFlag = true;
	/**
	 * A single static checker shared by every instance, consulted only by isParentReachable.
	 */
	private static AndromoActivity.ActivityChecker activityHelper = new AndromoActivity.ActivityChecker();

	// The color of the toolbar
	private int toolbarColor;
	
	// The most recently requested status text
	private String statusText;

	// The audio service that plays the current station
	private AudioService audioService;
	
	// The local broadcast receivers
	private AudioServiceReceiver audioReceiver;
	
	// True if the cache service is bound
	private boolean cacheBound;
	
	// The cache service
	private AudioCacheService cacheService;
	
	/**
	 * Receivers are created and registered in onStart and unregistered and set to null in onStop,
	 * so null means not registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	// The local broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	// The task that updates the "offline" status of cached tracks
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	
	// The station metadata on which track info is based
	int scrollY;
	/**
	 * scrollY is the info dialog's scroll position. The strings are filled by applyTrackInfo,
	 * saved in onSaveInstanceState and restored in onCreate, and onPrepareDialog hides each
	 * section whose string is null or empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	
	// The item for which track info is currently being loaded,
	// or null, if no track info is being loaded
	AudioItem trackInfoItem;
	
	// The asynchronous task that is loading track info,
	// or null, if no track info is being loaded
	TrackInfoTask trackInfoTask;
	
	/**
	 * URI of the last live stream whose lookup came back without info; isNewHtml compares against
	 * it so that stream is not looked up again. It is saved and restored through the bundle.
	 */
	volatile String lastBadHtml;
	
	// True if the track list can be updated
	private boolean playlistExpandable;
	
	// True if the first track in the list should be played when
	// loading finishes
	private boolean autoPlayFirst;
	
	// Set in onRetainCustomNonConfigurationInstance() and cleared in onPause()
	private boolean configChanging;
	
	// The playlist and the recycler view that shows it
	protected RecyclerView recyclerView;
	/**
	 * Used by updateAdapter to scroll to the saved position and by saveListState to read the first
	 * fully visible row.
	 */
	protected LinearLayoutManager layoutManager;
	
	// The options menu refresh action item
	private MenuItem refreshItem;
	
	// Used to control whether progress should be
	// shown on the refresh menu item when created
	private boolean progressWhenReady;
	
	// True if there is a track list that can be updated
	private boolean needRefresh;
	
	// This is set to true if the user chooses to show track info
	// for the currently selected track
	boolean showingTrackInfo;
	
	// The list of playback items, or null, if not initialized
	private Playlist currentPlaylist;
	
	private CacheSession cacheSession;
	
	// The SeekBar in the music control stub
	private SeekBar seekBar;
	
	// TextView for updating the elapsed time in the current track
	private TextView timeCurrentView;
	
	// The TextView in the music control stub that shows the
	// title of the current track, or other text messages
	private TextView titleView;
	
	// The play, pause and stop buttons
	private ImageButton playButton;
	/**
	 * updatePlayPauseButtons shows either play or pause; the stop button is not changed by it.
	 */
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	// The selected station
	int stationId = -1;
	
	// The request type and the track index of a pending ringtone request,
	// or -1 for no pending request
	private int pendingType = -1;
	/**
	 * Set by requestWriteSettings and handleSetRingtone, and reset to -1 on cancel, refusal or
	 * completion; onActivityResult resumes a request only when both are not -1.
	 */
	private int pendingIndex = -1;
	
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType podcastMode = PlayerType.STREAM;
	
	// The toast for messages
	private Toast toast = null;
	
	// The color of the playback controls
	private int controlColor = -536870913;
	
	// The accent color of the playback controls
	private int controlAccentColor = -536870913;
	
	// True if audio service is bound
	private boolean audioBound = false;
	
	// True if we have sent an intent to bind to
	// the audio service but have not received the callback
	private boolean bindRequested = false;
	
	// Flags that control what the user may set
	private boolean ringtoneAllowed = false;
	/**
	 * These flags gate both the context menu entries and their handlers; shareMenuEnabled
	 * separately controls the share item of the options menu.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	// True if the time indicator blinking is in "visible" phase
	private boolean blinkOn = false;
	
	/**
	 * Created when the activity is constructed, so it posts to the main thread; it carries the
	 * dialog runnables of the track info flow.
	 */
	private final Handler handler = new Handler();

	// The screen rotation
	private int rotation = -1;
	
	// An index into the track list, or -1, indicating a track
	// that should be automatically started when loading finishes
	private int autoPlayIndex = -1;
	
	// Connection used for binding to audio service
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs once a bind completes. It refreshes the controls, syncs the list with the service
		// and then starts a pending track.
		@Override public final void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// The binder holds only a reference to the service, and get() can return null, which
			// is why the steps below check audioService again.
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
			audioBound = true;
			// Runs before the list sync, so the title and time reflect whatever the service was
			// already playing.
			refreshNowPlaying();
			if (audioService != null && isPlayingCurrentPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			
			// Start playing a pending track index, or the top track if autoPlayFirst is true
			if (currentPlaylist != null && audioService != null){
				// Three cases follow: the service holds a matching list, the service has no list
				// or an empty one, or the service holds another non-empty list, which is left
				// alone.
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0){
					// Adopting the service's own instance makes the adapter and the service share
					// one current index and playback state.
					if (currentPlaylist.isSameAs(playlist)){
						// Use the list of the audio service
						currentPlaylist = playlist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						// Have the list adapter use the new track list
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null){
							adapter.setPlaylist(playlist);
						}
					}
				}else {
					// An empty or missing service list is replaced by ours without starting
					// playback.
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				
				// A pending index plays only if the service is stopped, or is paused on another
				// list. For example, with autoPlayIndex 2 and the service paused on this same
				// list, nothing plays, but the index is still reset, and the return skips
				// autoPlayFirst.
				if (autoPlayIndex >= 0){
					if (audioService.isStopped() ||
						(audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist())))
					{
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayFirst = false;
					return;
				}
				if (autoPlayFirst){
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override public final void onServiceDisconnected(ComponentName className)
		{
			audioBound = false;
		}
	};
	
	// Connection used for binding to cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// cacheBound is already set from the bindService result in onStart; it is set again
			// here once the connection exists.
			cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
			cacheBound = true;
			// The service merges the shared "audio_cache.dat" before it is pointed at this
			// activity's own cache file; updateCacheState then starts a sync, now that
			// cacheService is set.
			cacheService.mergeFrom("audio_cache.dat");
			cacheService.setCacheFile("Radio135465_cache.dat");
			updateCacheState();
		}

		@Override public final void onServiceDisconnected(ComponentName className)
		{
			// cacheBound stays true, so onStop still calls unbindService for this connection.
			cacheService = null;
			cacheSession = null;
		}
	};
	
	// Toggles the visibility of the time indicator
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick applies the current phase and then flips it, so the elapsed time alternates
		// between visible and hidden; without the view found yet, the phase does not change.
		@Override public final void run()
		{
			if (timeCurrentView != null){
				int visibility = blinkOn ? View.VISIBLE : View.INVISIBLE;
				timeCurrentView.setVisibility(visibility);
				blinkOn = !blinkOn;
			}
		}
	});

	// A Runnable that updates the track elapsed time and repeats
	private Runnable progressRunnable = new Runnable() {
		// Reschedules itself every second only while the service reports playing, so the updates
		// stop by themselves after a pause or stop.
		@Override public final void run()
		{
			if (audioService != null){
				if (seekBar != null){
					int seekPosition = audioService.getPosition();
					// A position of -1 means the service has none, and the time then reads "0:00".
					if (seekPosition != -1){
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					// The runnable is posted on the seek bar here and on the time view below;
					// onDestroy removes it from both views for this reason.
					if (audioService.isPlaying()){
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				// This path runs when there is no seek bar, and only the time text is updated.
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1){
					setTimeText(TimeFormatter.format(seekPosition));
				}else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()){
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};
	
	
	// ======================================
	// Analytics
	// ======================================
	
	@Override protected String getActivityTypeForAnalytics()
	{
		// Reported to the base class as the activity type for analytics.
		return "Radio";
	}

	@Override protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio135465_activity_title);
	}


	// ======================================
	// Lifecycle methods
	// ======================================

	@Override public void onCreate(Bundle savedInstanceState)
	{
		// Setup order: controls, list view, station, saved state, intent extras, then the
		// playlist, the volume stream, the banner and the colors.
		super.onCreate(savedInstanceState);

		// Create the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set the title
		setToolbarTitle(R.string.Radio135465_activity_title);
		
		// Set only when the list is built synchronously from resources; a loaded or expanded list
		// reaches updateAdapter through PlaylistManagerReceiver.
		boolean adapterNeedsRefresh = false;
		
		// Inflate the music control stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The layout may lack the control stub, in which case no controls are inflated.
		if (stub != null){
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated layout keeps the id its root has in radio_controls.
			stub.setInflatedId(View.NO_ID);
			// A null result hides the stub, so no empty space is left in the layout.
			View stubView = stub.inflate();
			if (stubView == null){
				stub.setVisibility(View.GONE);
			}
		}
		
		// Find the playback control buttons
		if (playButton == null){
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null){
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null){
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null){
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null){
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null){
			stopButton.setOnClickListener(this);
		}
		
		// Create the list view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list view's size does not depend on its contents, so adapter changes skip the
		// relayout of the view itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// stationId starts at -1, so a new instance always takes the default index here.
		if (stationId == -1){
			stationId = StationNames.getDefaultIndex(this);
		}
		
		// Restore the saved state
		if (savedInstanceState != null){
			// The keys must match those written in onSaveInstanceState, including "LastBad7Html".
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null){
				setTitleText(statusText);
			}
			
			// If there is a refresh item, set
			// progress if we were showing it
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Look for a track to play in the intent
		Intent intent = getIntent();
		// The extra is read only on a fresh start, so recreating the activity after rotation does
		// not start the track again.
		if (intent != null && savedInstanceState == null){
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Only a pending index from the intent starts playback here; playing the top track is
		// never requested by onCreate.
		autoPlayFirst = false;
		
		// When the manager is already loading or expanding, no new request is sent and the result
		// comes by broadcast. On a fresh start the expandable flag is computed again, while a
		// restored instance keeps its saved flags.
		if (Radio135465_PlaylistManager.isLoadingOrExpanding(this)){
			if (savedInstanceState == null){
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio135465_track_types, R.array.Radio135465_track_files);
				needRefresh = playlistExpandable;
			}
			
			// An expansion in progress gets the spinner, and showRefreshProgress defers it if the
			// menu does not exist yet.
			if (Radio135465_PlaylistManager.isExpanding(this)){
				showRefreshProgress();
			}
		}else {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio135465_track_types, R.array.Radio135465_track_files);
			if (playlistExpandable){
				needRefresh = true;
				
				// Load the playlist, or re-expand if it is older than a day.
				// Accept any age while restoring track info.
				long recentMilliSecs = 86400000L;	// 1000 * 60 * 60 * 24
				// With a track info dialog showing or pending, a max age of 0 is passed instead of
				// a day.
				if (showingTrackInfo || trackInfoItem != null){
					recentMilliSecs = 0L;
				}
				loadPlaylist(recentMilliSecs);
			}else {
				// Build the playlist from the bundled resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same path is given to the expander in expandPlaylist; the two must stay
				// equal.
				expander.path = "Radio135465/radio_playlist_416339_432666_135465";
				expander = expander.fromResources(this, R.array.Radio135465_track_files,
					R.array.Radio135465_track_titles,
					R.array.Radio135465_track_descriptions,
					R.array.Radio135465_track_types);
				// Shuffle comes from getShuffleMode, which at this point has no list to fall back
				// on, and repeat always starts at OFF.
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				// currentPlaylist is set synchronously here, so updateAdapter below can show it at
				// once.
				currentPlaylist = expander.build();
				adapterNeedsRefresh = true;
			}
		}
		
		// Update the track list
		if (adapterNeedsRefresh){
			updateAdapter();
		}
		
		// Make the hardware media volume keys
		// control the music stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the advertising banner
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// The current screen rotation is stored in the rotation field.
		WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null){
			rotation = display.getRotation();
		}
		// -1 makes applyThemeColor take the text color of the toolbar theme until
		// onToolbarSwatchReady passes a real color.
		applyThemeColor(-1);
	}
	
	@Override protected void onDestroy()
	{
		// Cancelling the lookup stops its callbacks from reaching a destroyed activity's dialogs.
		if (trackInfoTask != null){
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		if (blinkTimer != null){
			blinkTimer.stop();
		}
		if (timeCurrentView != null){
			// The progress runnable may be posted on either view, so it is removed from both.
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null){
			seekBar.removeCallbacks(progressRunnable);
		}
		// Only the reference is dropped; the audio connection was already unbound in onStop.
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override protected void onResume()
	{
		super.onResume();
	}

	@Override protected void setContentView()
	{
		// The base class uses this layout, which holds the music_controls stub, the recycler and
		// the ad container looked up in onCreate.
		setContentView(R.layout.audio_main);
	}

	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override protected boolean isDetailActivity()
	{
		return false;
	}

	@Override protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with "material".
		return activityHelper.isReachable(this, "material");
	}

	@Override protected void onToolbarSwatchReady(int bgcolor, int fgcolor)
	{
		// -1 means no background color was supplied, and the controls keep their background; the
		// foreground color is still applied, falling back to the theme when it is -1.
		if (bgcolor != -1){
			toolbarColor = bgcolor;
			LinearLayout musicControls = (LinearLayout)
				findViewById(R.id.music_controls);
			if (musicControls != null){
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		// Update the color of the playback controls
		applyThemeColor(fgcolor);
	}

	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The banner is loaded again into the same container after the base class handles the
		// delayed load.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	// ======================================
	// Options menu
	// ======================================

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is either shown as an action or removed. The refresh item is kept only
		// when needRefresh is set, and any spinner requested before the menu existed is shown now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// Show or remove the share item in the options menu
		if (shareMenuEnabled){
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null){
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null){
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}else {
			menu.removeItem(R.id.share);
		}
		
		// refreshItem is set to null when the item is removed, so showRefreshProgress only records
		// the request and hideRefreshProgress does nothing.
		if (needRefresh){
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady){
				showRefreshProgress();
			}
		}else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// The base class's overload receives the inflater and the filled menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items that leave handled false are passed to the base class at the end.
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.share){
			// The text comes from the first source that gives one: the service's now playing text
			// plus the URI of a remote current item, then the list's current item, then the
			// station name.
			String nowPlayingText = "";
			if (audioService != null && audioService.isActive()){
				String trackText = audioService.getNowPlayingText();
				if (trackText != null
					&& trackText.length() > 0
					&& !trackText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = getString(R.string.listening_to, trackText);
				}
				
				// With now playing text "listening_to(Song)" and a remote current item, the shared
				// text becomes that string, a space and the item's URI.
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()){
					if (nowPlayingText.length() > 0){
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			}else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1){
				// getNowPlayingText already wraps the result in the listening_to string, or
				// returns an empty string.
				AudioItem audioItem = currentPlaylist.getCurrentItem();
				nowPlayingText = getNowPlayingText(audioItem);
			}
			if (nowPlayingText.length() == 0){
				nowPlayingText = getString(R.string.listening_to,
					StationNames.getName(this, stationId));
			}
			
			// Start implicit intent to share now playing text
			Intent implicitIntent = new Intent(Intent.ACTION_SEND);
			// The text goes out as a plain text ACTION_SEND, and the system offers the apps that
			// accept it.
			implicitIntent.setType("text/plain");
			implicitIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(implicitIntent);
			handled = true;

		}else if (id == R.id.refresh){
			// Start the expansion process
			saveListState();
			// The list position is saved before the expansion starts, so updateAdapter can scroll
			// back to it once the new list arrives.
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;

		}else if (id == R.id.shuffle_mode_on){
			// The shuffle items leave handled false, so after the mode is set the item is also
			// passed to the base class.
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			
		}else if (id == R.id.shuffle_mode_off){
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			
		}else if (id == R.id.repeat_mode_all){
			// The repeat items are applied and marked handled only when a list exists; otherwise
			// the base class receives them.
			if (currentPlaylist != null){
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		
		}else if (id == R.id.repeat_mode_single){
			if (currentPlaylist != null){
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
				
		}else if (id == R.id.repeat_mode_off){
			if (currentPlaylist != null){
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}

		}else if (id == R.id.goto_current_track){
			// Show a Toast indicating that there is no track
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			// This item always reports that there is no current track.
			handled = true;

		}else if (id == R.id.stop){
			if (audioService != null){
				// The stop action is sent as a service start command rather than as a direct call.
				Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		
		if (!handled){
			// Let the base class handle the remaining items
			return super.onOptionsItemSelected(item);
		}
	
		return true;
	}


	// ======================================
	// Dialogs
	// ======================================

	@Override protected Dialog onCreateDialog(int id)
	{
		// Dialogs are created once per id here and filled in onPrepareDialog before each showing.
		Dialog dialog = null;
		switch (id){
			case TRACK_INFO_DIALOG_ID:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields.
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
				int titleResId = R.string.track_info_dialog_title;
				dialog = new AlertDialog.Builder(this)
					.setTitle(titleResId).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override public final void onClick(
								DialogInterface dialogInterface,
								int whichButton)
							{
								// Dismiss the track info dialog
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override public final void onCancel(
								DialogInterface dialogInterface)
							{
								// Cancel the track info dialog
								showingTrackInfo = false;
							}
						}
					).create();
				break;
				
			case TRACK_INFO_PROGRESS_DIALOG_ID:
				// The progress dialog is shown while a lookup runs; its preparation in
				// onPrepareDialog starts the lookup.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(
					getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the task and removes the dialog, so the next showing builds a
				// new one and prepares it again.
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override public final void onCancel(DialogInterface dialogInterface)
						{
							// If the task has already finished, trackInfoTask is null and the
							// cancel does nothing here.
							if (trackInfoTask != null){
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
							}
						}
					});
				dialog = progressDialog;
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// The info dialog is filled only while showingTrackInfo is set, which onTrackInfoLoaded
		// sets before showing it.
		if (id == TRACK_INFO_DIALOG_ID){
			if (showingTrackInfo && trackInfoView != null){
				TextView textView = (TextView)
					trackInfoView.findViewById(R.id.title_text);
				if (textView != null){
					// A null or empty title falls back to the track_has_no_title string.
					String titleString = (trackTitle != null
						&& trackTitle.length() > 0)
						? trackTitle
						: getString(R.string.track_has_no_title);
					textView.setText(titleString);
				}
				View artistHeading = trackInfoView.findViewById(
					R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(
					R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(
					R.id.artist_text);
				// The artist, album, year, status and description sections each show heading,
				// divider and text only for a non-empty string, and all three are set to GONE
				// otherwise.
				String info = trackArtist;
				if (info != null && info.length() > 0){
					if (artistHeading != null){
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null){
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null){
						textView.setText(info);
						textView.setVisibility(View.VISIBLE);
					}
				}else {
					if (artistHeading != null){
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null){
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null){
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(
					R.id.album_heading);
				View albumLine = trackInfoView.findViewById(
					R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(
					R.id.album_text);
				info = trackAlbum;
				if (info != null && info.length() > 0){
					if (albumHeading != null){
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null){
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null){
						textView.setText(info);
						textView.setVisibility(View.VISIBLE);
					}
				}else {
					if (albumHeading != null){
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null){
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null){
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(
					R.id.year_heading);
				View yearLine = trackInfoView.findViewById(
					R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(
					R.id.year_text);
				info = trackYear;
				if (info != null && info.length() > 0){
					if (yearHeading != null){
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null){
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null){
						textView.setText(info);
						textView.setVisibility(View.VISIBLE);
					}
				}else {
					if (yearHeading != null){
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null){
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null){
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(
					R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(
					R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(
					R.id.shoutcast_text);
				info = trackShoutcast;
				if (info != null && info.length() > 0){
					if (shoutcastHeading != null){
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null){
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null){
						textView.setText(info);
						textView.setVisibility(View.VISIBLE);
					}
				}else {
					if (shoutcastHeading != null){
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null){
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null){
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(
					R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(
					R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(
					R.id.description_text);
				info = trackDescription;
				if (info != null && info.length() > 0){
					if (descriptionHeading != null){
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null){
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null){
						textView.setText(info);
						textView.setVisibility(View.VISIBLE);
						
						// Restore the scroll view at the previous scroll position
						final ScrollView scrollView = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null){
							// Posting waits until the text is laid out, so scrolling to scrollY
							// has content to move over.
							scrollView.post(
								new Runnable() {
									@Override public final void run()
									{
										scrollView.scrollTo(0, scrollY);
									}
								}
							);
						}
					}
				}else {
					if (descriptionHeading != null){
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null){
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null){
						textView.setVisibility(View.GONE);
					}
				}
			}
		}else if (id == TRACK_INFO_PROGRESS_DIALOG_ID){
			// Preparing the progress dialog starts the lookup for trackInfoItem. Live streams use
			// StreamInfoTask, assets use AssetInfoTask on a file descriptor, and other URIs use
			// RemoteInfoTask.
			AudioItem item = trackInfoItem;
			if (item != null){
				if (item.type.isLiveStream()){
					// isNewHtml is false for a null URI or for the URI stored in lastBadHtml, and
					// such a stream goes straight to onTrackInfoLoaded with empty info.
					if (isNewHtml(item.uri)){
						trackInfoItem = item;
						TrackInfoListener callback = new TrackInfoListener(this, item);
						
						// Start the loading/parsing task
						StreamInfoTask infoTask = new StreamInfoTask(callback);
						trackInfoTask = infoTask;
						infoTask.execute(new String[]{item.uri});
						
					}else {
						// The stream metadata could not be read last time
						onTrackInfoLoaded(item, TrackInfo2.empty());
					}
						
				}else {
					// Non-live tracks report through a TrackInfoDialogCallback, while live streams
					// use a TrackInfoListener.
					trackInfoItem = item;
					TrackInfoDialogCallback callback = new TrackInfoDialogCallback(this, item);
					
					// Start the loading/parsing task
					if (item.isAsset()){
						// The URI is a local asset
						AssetInfoTask infoTask = new AssetInfoTask(callback);
						trackInfoTask = infoTask;
						try {
							// With folder "audio" and uri "a.mp3", openFd receives "audio/a.mp3";
							// the asset must be stored uncompressed for openFd to return a
							// descriptor.
							String assetName = item.uri;
							// With audioFolder "audio" and uri "a.mp3" the asset "audio/a.mp3"
							// is opened. Without a list, or with a null or empty folder, the uri
							// itself is opened at the asset root.
							String assetFolder = currentPlaylist != null ? currentPlaylist.folder : null;
							String assetPath = assetFolder != null && !"".equals(assetFolder)
								? assetFolder + "/" + assetName : assetName;
							infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}catch (IOException e){
							e.printStackTrace();
							// On failure the lookup state is cleared and the info is shown from
							// the item alone through a posted runnable.
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null){
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					}else {
						// The URI is a file path or an HTTP URL
						RemoteInfoTask infoTask = new RemoteInfoTask(callback);
						// The URI string is the only task parameter, whether it is a file path or
						// a web address.
						trackInfoTask = infoTask;
						infoTask.execute(new String[]{item.uri});
					}
				}
			}else {
				// Without an item there is nothing to look up, and a posted runnable reports the
				// failure.
				if (handler != null){
					handler.post(new UnableToGetTrackInfoRunnable(this));
				}
			}
		}
	}


	// ======================================
	// Context menu
	// ======================================
	
	@Override public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Entries are added only for a valid index; the track index becomes each item's id and the
		// action becomes its group.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(index)){
			AudioItem audioItem = currentPlaylist.getItem(index);
			if (audioItem != null){
				String title = audioItem.title;
				menu.setHeaderTitle(title);
				menu.add(TRACK_INFO_MENU_GROUP_ID, index, 0,
					R.string.audio_context_menu_track_info);
			}else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
				
			// The ringtone entry additionally needs a phone radio, checked by hasCellular.
			if (ringtoneAllowed && hasCellular()){
				menu.add(RINGTONE_MENU_GROUP_ID, index, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed){
				menu.add(NOTIFICATION_MENU_GROUP_ID, index, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed){
				menu.add(ALARM_MENU_GROUP_ID, index, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed){
				menu.add(SHARE_MENU_GROUP_ID, index, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 does not carry a track index, so it goes to the base class.
		int index = item.getItemId();
		if (index == -1){
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		switch (groupId){
			case TRACK_INFO_MENU_GROUP_ID:
				if (currentPlaylist != null){
					AudioItem audioItem = currentPlaylist.getItem(index);
					if (audioItem != null){
						audioItem.type.isLiveStream();
						
						// Load the track info while showing the progress dialog
						trackInfoItem = audioItem;
						// Setting trackInfoItem before showDialog matters, because onPrepareDialog
						// reads it to start the lookup.
						showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				}
				break;
				
			case RINGTONE_MENU_GROUP_ID:
				if (ringtoneAllowed){
					// Without permission to change system settings, the request is stored and the
					// user is sent to the settings screen first.
					if (canWriteSettings()){
						handleSetRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
					}else {
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
					}
				}
				break;
				
			case NOTIFICATION_MENU_GROUP_ID:
				if (notificationAllowed){
					if (canWriteSettings()){
						handleSetRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
					}else {
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
					}
				}
				break;
				
			case ALARM_MENU_GROUP_ID:
				if (alarmAllowed){
					if (canWriteSettings()){
						handleSetRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
					}else {
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
					}
				}
				break;
				
			case SHARE_MENU_GROUP_ID:
				if (shareAllowed){
					// The intent stays null whenever a toast reports the error, so nothing is
					// started then.
					Intent implicitIntent = null;
					if (currentPlaylist != null){
						AudioItem audioItem = currentPlaylist.getItem(index);
						if (audioItem != null){
							// An item with neither title nor URI gives empty text, and the station
							// name is used instead.
							String nowPlayingText = getNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0){
								nowPlayingText = getString(R.string.listening_to,
									StationNames.getName(this, stationId));
							}
							
							// Implicit intent to share now playing text
							implicitIntent = new Intent(Intent.ACTION_SEND);
							implicitIntent.setType("text/plain");
							implicitIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}else {
						Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (implicitIntent != null){
						startActivity(implicitIntent);
					}
				}
				break;
			
			// Group 11 downloads a track and plays it when the download finishes. The play intent
			// carries the index, player type 3, the list id, the manager prefix, the title and a
			// pending intent that reloads the saved list file.
			case 11:
				// Download the item and play it when it is downloaded
				if (currentPlaylist != null){
					AudioItem track = currentPlaylist.getItem(index);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()){
						// A fresh request code keeps this pending intent from matching an earlier
						// one, whose extras would otherwise be reused because flag 0 returns an
						// existing match.
						int requestId = IdGenerator.next();
						Playlist playlist = currentPlaylist;
						String title = track.title;
						Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
						if (playlist != null){
							playIntent.putExtra(
								"com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
							Radio135465_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()){
							playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
						}
						Intent loadIntent = Radio135465_PlaylistManager.createLoadIntent(this,
							"Radio135465_playlist.json");
						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// A null pending intent is treated as failure, and the error toast below
						// is shown.
						PendingIntent autoPlayIntent = PendingIntent.getService(
							this, requestId, playIntent, 0);
						if (autoPlayIntent != null){
							// Without a bound cache service, the download is sent to the service
							// as a start command carrying the same URI and pending intent.
							if (cacheService != null){
								cacheService.download(track.uri, false, true, autoPlayIntent);
							}else {
								// The cache service is not bound, so start it with an intent
								Intent downloadIntent = new Intent(
									"com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
									track.uri);
								downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY",
									true);
								downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
								startService(downloadIntent);
							}
							getEventPrefix();
							getActivityTitleForAnalytics();
						}else {
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				
			case 12:
				// Download the item
				if (currentPlaylist != null){
					AudioItem track = currentPlaylist.getItem(index);
					// Live streams and tracks that are not downloadable are ignored.
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()){
						if (cacheService != null){
							cacheService.download(track.uri);
						}else {
							Intent downloadIntent = new Intent(
								"com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
								track.uri);
							downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
				
			case 13:
				// Cancel the download of this item
				if (currentPlaylist != null && cacheService != null){
					AudioItem track = currentPlaylist.getItem(index);
					if (track != null){
						// Cancelling needs the bound service; there is no intent fallback here.
						cacheService.cancelDownload(track.uri);
					}
				}
				break;
				
			case 14:
			case 15:
				// Groups 14 and 15 both play the track.
				playTrack(index);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
				
			case 16:
				// Pause the item that is currently playing
				if (audioService != null && currentPlaylist != null
					&& currentPlaylist.isSameAs(audioService.getPlaylist())
					&& currentPlaylist.isCurrentIndex(index))
				{
					// Pause applies only when the service plays this list and the index is its
					// current track.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				break;
				
			case 17:
				// Stop the item that is currently playing
				if (audioService != null && currentPlaylist != null
					&& currentPlaylist.isSameAs(audioService.getPlaylist())
					&& currentPlaylist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				break;
			
			case 18:
				// Remove this track from the cache, stopping it first if it is current
				if (audioService != null && currentPlaylist != null){
					// Group 18 sets the track's cache count to 0, first stopping playback if it is
					// the service's current track of this list.
					boolean removed = false;
					if (currentPlaylist.isSameAs(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null){
							cacheService.setCount(currentPlaylist.getUri(index), 0);
						}
						removed = true;
					}else if (cacheService != null){
						// A track that is not current has its count reset only when the cache
						// service is bound.
						cacheService.setCount(currentPlaylist.getUri(index), 0);
						removed = true;
					}
					if (removed){
						// The rows are redrawn only when a count was actually reset.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null){
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case 19:
				// Delete the cached file of this item
				if (currentPlaylist != null){
					AudioItem track = currentPlaylist.getItem(index);
					if (track != null){
						// Like the download cases, a delete without a bound service is sent as a
						// start command.
						if (cacheService != null){
							cacheService.delete(track.uri);
						}else {
							Intent deleteIntent = new Intent(
								"com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
								track.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
				
			default:
				// Groups that are not listed, including cancelled ones, go to the base class.
				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	
	// ======================================
	// Lifecycle methods
	// ======================================

	@Override protected void onPause()
	{
		// The list position and playback info are saved on every pause, not only when the activity
		// stops.
		super.onPause();

		// Save the list position
		saveListState();
		
		// Cleared here after onRetainCustomNonConfigurationInstance set it during a configuration
		// change.
		configChanging = false;
	}

	@Override protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are checked again when the activity returns from being stopped.
		if (playlistExpandable){
			// The ad state is reset before the playlist status is read.
			AdManager.reset();
			// EXPANDED starts a new expansion, while SAVED loads the file with a maximum age of a
			// day; other statuses do nothing.
			PlaylistStatus status = Radio135465_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED){
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED){
				loadPlaylist(86400000L);
			}
		}
	}

	@Override protected void onStart()
	{
		super.onStart();
		
		// Read before binding, on every start.
		podcastMode = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service
		if (!audioBound && !bindRequested){
			// bindRequested stops a second bind request before the first connection callback
			// arrives; onStop unbinds in either state.
			bindRequested = true;
			Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!cacheBound){
			// bindService returns false when the service cannot be bound, and the flag then stays
			// false.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register the local broadcast receivers
		if (audioReceiver == null){
			// Each receiver is registered once per start and only for the actions its onReceive
			// handles.
			IntentFilter filter = new IntentFilter(
				"com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null){
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null){
			IntentFilter filter = new IntentFilter(
				"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null){
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null){
			IntentFilter filter = new IntentFilter(
				"com.seltetra.radios.de.elsalvador.Radio135465.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio135465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio135465.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio135465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio135465.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null){
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Refreshes the controls on start for the audioService already set, if any.
		refreshNowPlaying();
	}

	@Override protected void onStop()
	{
		super.onStop();
		
		// Save the playlist unless the playlist manager has already saved it
		if (playlistExpandable && !Radio135465_PlaylistManager.isSavingOrExpanding(this)){
			// An expansion saves the list itself because expandPlaylist asks for saving after
			// expanding, so a second save is skipped.
			savePlaylistFile();
		}
		
		// The sync task reads the cache service, which is unbound just below.
		if (cacheSyncTask != null){
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding also covers a bind whose callback never arrived.
		if (audioBound || bindRequested){
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}
		
		// cacheService is dropped with the unbind, so isFileCached and the download handlers see
		// it as unbound.
		if (cacheBound){
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		
		// Unregister the local broadcast receivers
		if (audioReceiver != null){
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null){
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null){
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Clearing these makes the next use look the views up again; refreshNowPlaying sets the
		// title only when titleView is null.
		titleView = null;
		seekBar = null;
		
		// Also clears progressWhenReady, so a new menu does not show a spinner left from before.
		hideRefreshProgress();
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		// Every key written here is read back in onCreate; a changed key loses that value on
		// recreation.
		super.onSaveInstanceState(outState);
		
		// Save the audio item for which track
		// info is being retrieved
		if (trackInfoItem != null){
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		// Written even when null, so a restored activity keeps an unset value.
		outState.putString("LastBad7Html", lastBadHtml);
		
		// The flag tells onCreate to load the list with any age, so the dialog can be restored.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Save the scroll position of the track info view
		if (showingTrackInfo && trackInfoView != null){
			// The scroll position is read from the live view only while the dialog shows;
			// otherwise the stored scrollY keeps its last value.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null){
				scrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		
		// Save the track info strings
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		
		// Make sure we restore the state of the progress
		// indicator and the refresh item after rotation
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// Remember the most recently requested status
		outState.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults)
	{
		// The index comes from the stored request, because the permission callback carries only
		// the request code.
		int index = pendingIndex;
		switch (requestCode){
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Each request code maps to the RingtoneManager type for the same kind of
					// sound, and an empty result array counts as a refusal.
					int ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(index, ringtoneType);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					int notificationType = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(index, notificationType);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					int alarmType = RingtoneManager.TYPE_ALARM;
					setAsRingtone(index, alarmType);
				}
				break;
			default:
				super.onRequestPermissionsResult(
					requestCode, permissions, grantResults);
				break;
		}
		
		// Cleared for every request code, so a new request must store its type and index again.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override protected void onActivityResult(
		int requestCode, int resultCode, Intent data)
	{
		// Set the ringtone if one is pending and has now been allowed
		if (requestCode == REQUEST_WRITE_SETTINGS){
			// The settings screen may be left without granting, so the permission is checked again
			// here.
			if (canWriteSettings()){
				// A pending request is repeated through handleSetRingtone, which then checks the
				// storage permission.
				if (pendingType != -1 && pendingIndex != -1){
					handleSetRingtone(pendingType, pendingIndex);
				}
			}else {
				// Without the permission the pending request is dropped.
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		// Tell onPause() that the activity is being recreated
		configChanging = true;
		// The flag is set before the base class builds the retained object.
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override protected void onUserLeaveHint()
	{
	}


	// ======================================
	// Click handlers
	// ======================================

	@Override public void onClick(View v)
	{
		if (v != null){
			final int viewId = v.getId();
			// Play hands the current list to the service and asks it to play the list's current
			// index, or index 0 when there is no list.
			if (viewId == R.id.play){
				if (audioService != null){
					// The list is handed over before the play command, so the service plays the
					// index from this list.
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					// The current index may be -1 when no track is selected.
					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
						currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
				
			}else if (viewId == R.id.pause){
				if (audioService != null){
					Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				
			}else if (viewId == R.id.stop){
				if (audioService != null){
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				
			}else if (viewId == R.id.prev){
				// When the service plays this list, the service moves to the previous track and
				// plays it.
				if (isPlayingCurrentPlaylist()){
					Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(intent);
					return;
				}
				
				// Select the previous track without playing it
				if (currentPlaylist != null){
					// Otherwise only the selection moves and the rows are redrawn; playback does
					// not start.
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null){
						adapter.notifyDataSetChanged();
					}
				}else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			
			}else if (viewId == R.id.next){
				if (isPlayingCurrentPlaylist()){
					Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(intent);
					return;
				}
				
				// Select the next track without playing it
				if (currentPlaylist != null){
					// Moves the selection with the MANUAL reason; the list decides how shuffle and
					// repeat affect the step.
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null){
						adapter.notifyDataSetChanged();
					}
				}else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				
			}else if (viewId == R.id.indicator_shuffle){
				// Toggle shuffle mode
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL){
					// Any mode other than SEQUENTIAL counts as shuffled, so the toggle turns
					// shuffle off.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
				
			}else if (viewId == R.id.indicator_repeat){
				// Cycles between OFF, ONE_TRACK and ALL_TRACKS
				Playlist.RepeatMode repeatMode = currentPlaylist != null
					? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
				// A missing list counts as OFF, so the first tap asks for ONE_TRACK.
				switch (repeatMode){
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

	@Override public void onItemClick(int index)
	{
		// Negative indexes are ignored and never reach playTrack.
		if (index < 0){
			return;
		}
		// playTrack binds to the service itself when no bind is active.
		playTrack(index);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}


	// ======================================
	// Private helper methods
	// ======================================
	
	private static String getEventPrefix()
	{
		// Always gives "radio_event".
		String name = "Radio".toLowerCase();
		return name + "_event";
	}
	
	// Returns the shuffle mode to use for the playlist
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Order of sources: the stored preference, the current list, the service, then SEQUENTIAL
		// as the default.
		Playlist.ShuffleMode shuffleMode = null;
		String savedMode = getAudioPrefs().getString(PREF_SHUFFLE_MODE, null);
		if (savedMode != null){
			// valueOf throws IllegalArgumentException if the stored name is not a constant of
			// ShuffleMode.
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null){
			if (currentPlaylist != null){
				return currentPlaylist.shuffleMode;
			}
			if (audioService != null){
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	// Returns the shared preferences of the audio activities
	private SharedPreferences getAudioPrefs()
	{
		// One preference file named for the audio activities holds the shuffle and repeat modes
		// for all of them.
		SharedPreferences prefs = getSharedPreferences(
			"com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	private void expandPlaylist()
	{
		// The manager is given a seed list and the resource array ids, and it reports back with
		// PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent intent = new Intent(
			"com.seltetra.radios.de.elsalvador.Radio135465.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
			Radio135465_PlaylistManager.class);
		// The seed has the same path, source, modes and owner as the list built in onCreate, but
		// no tracks.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio135465/radio_playlist_416339_432666_135465";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The seed is passed through a static slot of the manager, not inside the intent.
		Radio135465_PlaylistManager.setCurrentPlaylist(
			expander.build());
		intent.putExtra(
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio135465_track_files);
		intent.putExtra(
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio135465_track_titles);
		intent.putExtra(
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio135465_track_descriptions);
		intent.putExtra(
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio135465_track_types);
		String filename = "Radio135465_playlist.json";
		intent.putExtra(
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
		// The manager saves the expanded list to the same file that loadPlaylist reads.
		boolean saveAfterExpanding = true;
		intent.putExtra(
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			saveAfterExpanding);
		startService(intent);
		
		// The spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an expansion
		// error.
		showRefreshProgress();
	}

	// Creates or updates the list adapter and starts a pending track
	private void updateAdapter()
	{
		// The adapter depends on the list view, which is set up in onCreate.
		if (recyclerView == null){
			return;
		}
		
		// The first call creates the adapter, and later calls only swap its list, so the rows keep
		// their listeners.
		if (recyclerView.getAdapter() == null){
			AudioListAdapter adapter = new AudioListAdapter(this,
				this, this, currentPlaylist,
				R.layout.audio_list_row_radio135465);
			recyclerView.setAdapter(adapter);
		}else {
			// Update the playlist used by the adapter
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null){
				adapter.setPlaylist(currentPlaylist);
			}
		}
		
		// A new list means new cache states, so the sync runs again.
		updateCacheState();
		
		// Scroll to the last saved position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// Scrolls to the index that saveListState stored, or to row 0 when nothing is stored.
		if (prefs != null){
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null){
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Without a bound service, any autoplay request stays pending until onServiceConnected
		// handles it.
		if (currentPlaylist != null && audioService != null){
			// Same rule as in onServiceConnected: play only if the service is stopped or paused on
			// another list; the index is then cleared.
			if (autoPlayIndex >= 0){
				boolean isSyncTrack = currentPlaylist.isSameAs(audioService.getPlaylist());
				boolean needPlay = audioService.isStopped() ||
					(audioService.isPaused() && !isSyncTrack);
				if (needPlay){
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			}else if (!autoPlayFirst){
				// Nothing was requested, so autoPlayFirst stays false and is not reset.
				return;
			}else {
				// Play the top track in the list
				boolean isSyncTrack = currentPlaylist.isSameAs(audioService.getPlaylist());
				boolean needPlay = audioService.isStopped() ||
					(audioService.isPaused() && !isSyncTrack);
				if (needPlay){
					int index = 0;
					playTrack(index);
				}
			}
			// Reached after either autoplay case, so playing the top track is requested at most
			// once.
			autoPlayFirst = false;
		}
	}

	private void hideRefreshProgress()
	{
		// Collapsing the action view ends the spinner on the refresh item.
		if (refreshItem != null){
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// A spinner still waiting for the menu is cancelled as well.
		progressWhenReady = false;
	}

	private void showRefreshProgress()
	{
		// Without the menu item, the request is kept in progressWhenReady and shown by
		// onCreateOptionsMenu.
		if (refreshItem != null){
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}else {
			progressWhenReady = true;
		}
	}
	
	private boolean isPlayingCurrentPlaylist()
	{
		// Uses isSameAs, not identity, so an equal list loaded anew still counts as the one
		// playing.
		return audioService != null && currentPlaylist != null
			&& currentPlaylist.isSameAs(audioService.getPlaylist());
	}
	
	// Stops the blinking and shows the elapsed time
	private void stopBlinking()
	{
		// Does nothing until the time view has been found; the time is then left visible.
		if (blinkTimer != null && timeCurrentView != null){
			blinkTimer.stop();
			// The timer may have stopped in the hidden phase, so visibility is restored
			// explicitly.
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	// Makes the elapsed time blink
	private void startBlinking()
	{
		// The timer's runnable does nothing until the time view is found.
		if (blinkTimer != null){
			blinkTimer.start();
		}
	}

	private void savePlaylistFile()
	{
		// The manager writes the list it holds in its static slot to the named file.
		String action = "com.seltetra.radios.de.elsalvador.Radio135465.PlaylistManager.action.SAVE";
		Intent intent = new Intent(action, null, this, Radio135465_PlaylistManager.class);
		String filename = "Radio135465_playlist.json";
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
		
		// Save the playlist
		Radio135465_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		// The slot is filled before the service starts, so the save sees this list.
		startService(intent);
	}

	private void loadPlaylist(long recentMilliSecs)
	{
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand the list.
		Intent intent = new Intent(
			"com.seltetra.radios.de.elsalvador.Radio135465.PlaylistManager.action.LOAD",
			null, this,
			Radio135465_PlaylistManager.class);
		String filename = "Radio135465_playlist.json";
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
		// Tells the manager the maximum accepted age of the saved file; onCreate passes 0 while
		// track info is being restored.
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS",
			recentMilliSecs);
		// Loading runs in the manager service, and the list arrives by broadcast.
		startService(intent);
	}

	private void setAsRingtone(int index, int ringtoneType)
	{
		// Checks run in order: storage mounted, a list, a valid index, not a live stream, and for
		// ringtones a phone radio. The first failure shows a toast and nothing is set.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			// The external storage is not available
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		// An invalid index leaves the item null, and the could-not-get-item toast follows.
		AudioItem audioItem = null;
		if (currentPlaylist != null){
			if (currentPlaylist.isValidIndex(index)){
				audioItem = currentPlaylist.getItem(index);
			}
			if (audioItem != null){
				// Live streams cannot be set as sounds.
				if (audioItem.type.isLiveStream()){
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						getRingtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
					return;
				}
				// The ringtone type alone needs a phone radio; notifications and alarms do not.
				if (!hasCellular() 
					&& ringtoneType == RingtoneManager.TYPE_RINGTONE){
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}

				// The item, the list's folder and the type are all passed, and the service reports
				// back with RINGTONE_SET or ERROR broadcasts.
				Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM",
					audioItem);
				serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER",
					currentPlaylist.folder);
				serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE",
					ringtoneType);
				startService(serviceIntent);
			}else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		}else {
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings()
	{
		// Writing system settings became a user-granted permission on API 23; earlier versions
		// always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettings(int type, int index)
	{
		// Stored before the dialog is shown, so onActivityResult can resume the request when the
		// user returns.
		pendingType = type;
		pendingIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener validateListener =
			new DialogInterface.OnClickListener() {
				@Override public final void onClick(
					DialogInterface dialog, int which)
				{
					// OK opens the system screen for this package, and any other choice drops the
					// request.
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The data URI names this app's package, so the settings screen opens
							// on its entry.
							Uri dataUri = Uri.parse("package:com.seltetra.radios.de.elsalvador");
							intent.setData(dataUri);
							// The result arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel and any other button clear the pending request.
							pendingType = -1;
							pendingIndex = -1;
							break;
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener() {
				@Override public final void onCancel(DialogInterface dialog)
				{
					// Dismissing the dialog also clears the pending request.
					pendingType = -1;
					pendingIndex = -1;
				}
			};
		// The same listener receives both buttons and tells them apart by which.
		showConfirmDialog(message, validateListener, cancelListener);
	}

	private void handleSetRingtone(int type, int index)
	{
		// Save the request if we need external storage permission
		pendingType = type;
		// Stored first, because a permission answer comes back later through
		// onRequestPermissionsResult.
		pendingIndex = index;
		// Without storage permission, either a rationale dialog is shown first or the permission
		// is requested directly, using the type as the request code.
		if (ContextCompat.checkSelfPermission(
			this, "android.permission.WRITE_EXTERNAL_STORAGE")
			!= PackageManager.PERMISSION_GRANTED)
		{
			// Shown when the system says an explanation is due, usually after an earlier refusal.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				"android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				// Show an explanation to the user, and request
				// the permission if the user agrees
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener validateListener =
					new DialogInterface.OnClickListener() {
						@Override public final void onClick(
							DialogInterface dialog, int which)
						{
							switch (which){
								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingIndex = -1;
									return;

								case DialogInterface.BUTTON_POSITIVE:
									// Uses pendingType, which still holds type here, as the
									// request code so the answer maps back to the sound type.
									ActivityCompat.requestPermissions(
										Radio135465.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingType);
									return;
									
								default:
									pendingType = -1;
									pendingIndex = -1;
									return;
							}
						}
					};
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
						@Override public final void onCancel(DialogInterface dialogInterface)
						{
							pendingType = -1;
							pendingIndex = -1;
						}
					};
				showConfirmDialog(message, validateListener, cancelListener);
				return;
			}
			
			// Request the permission directly
			ActivityCompat.requestPermissions(this,
				new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			// Setting the sound waits for onRequestPermissionsResult.
			return;
		}
		
		// We already have the write external storage permission
		switch (type){
			// With the permission granted, each request code maps to the matching RingtoneManager
			// type; an unknown type sets nothing.
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				break;
		}
		// The request is complete, so nothing stays pending.
		pendingType = -1;
		pendingIndex = -1;
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener, and cancellation goes to a separate listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	// Makes the playlist of the audio service match the given playlist
	private void syncPlaylist(Playlist destList)
	{
		// Nothing happens without a service and a list. If the service already holds this very
		// list, only the playback state is copied. If it is a different list, the service
		// keeps it and this method returns. Otherwise the service's current track is located in
		// the new list: first by the service's index, while that index still holds the same item,
		// then by the item, then by its URI. A track that is not found leaves the new list's
		// current index as it was.
		if (audioService != null && destList != null){
			// A service without a list simply receives destList below.
			Playlist srcList = audioService.getPlaylist();
			if (srcList != null){
				Playlist.isLoggingEnabled();
				// The index search runs only when the service holds a different instance.
				if (srcList != destList){
					if (!srcList.isSameAs(destList)){
						return;
					}
					
					// Find the current track of the service in the new list
					int trackIndex = srcList.getCurrentIndex();
					// The service index is trusted only while it still points at the service's
					// current item, since the service list may have changed.
					if (trackIndex == -1 || !AudioItem.areSame(srcList.getItem(trackIndex),
						audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null){
							trackIndex = destList.indexOf(audioItem);
							if (trackIndex == -1){
								trackIndex = destList.indexOfUri(audioItem.uri);
							}
						}else {
							trackIndex = -1;
						}
					}
					// A track that was not found leaves -1, which is not a valid index, so the
					// current index stays as it was.
					if (destList.isValidIndex(trackIndex)){
						destList.setCurrentIndex(trackIndex);
					}
				}
				destList.playbackState = audioService.getState();
			}
			
			// Replace the old list with the new one
			audioService.setPlaylist(destList);
			audioService.playerType = 3;
		}
	}

	private boolean isNewHtml(String path)
	{
		// Null counts as not new, so a live stream without a URI skips the lookup.
		return path != null && !path.equals(lastBadHtml);
	}

	// The track info helpers (TrackInfoDialogCallback, ShowTrackInfoRunnable) call these while
	// they fill the info dialog's fields
	void clearTrackInfo()
	{
		// Forget the info task
		trackInfoTask = null;
	}

	/**
	 * Clears trackInfoItem, which onSaveInstanceState writes and onPrepareDialog reads to start a
	 * lookup.
	 */
	void refreshTrackInfoState()
	{
		// No lookup is pending any more
		trackInfoItem = null;
	}

	/**
	 * Resetting to 0 makes the next onPrepareDialog scroll the new info to the top.
	 */
	void updateTrackInfoViews()
	{
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		scrollY = 0;
	}

	// Runs the cache sync task again, in place of one still running
	private void updateCacheState()
	{
		// Cancelling the old task makes it stop its loop and skip its list refresh.
		if (cacheSyncTask != null){
			cacheSyncTask.cancel(true);
		}
		// A task can run only once, so a new instance is made for each sync.
		cacheSyncTask = new CacheSyncTask();
		// The task reads the list and both services through this reference on its background
		// thread.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private boolean isFileCached(String path)
	{
		// The field is copied once, so the null check and the path lookup use the same service
		// even if the main thread clears the field meanwhile.
		AudioCacheService cache = cacheService;
		// Null or empty paths count as not cached, without asking the service.
		return cache != null && path != null && path.length() > 0
			&& new File(cache.getFilePath(path)).exists();
	}

	// Returns the name of the specified ringtone type
	private String getRingtoneTypeName(int type)
	{
		// Only the three RingtoneManager types have names, and any other value throws
		// IllegalArgumentException.
		int resId = 0;
		switch (type){
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
		}
		return getString(resId);
	}

	private boolean hasCellular()
	{
		// The phone type is used as the test for a cellular radio.
		boolean hasCellular = false;

		// We check the phone's primary radio type
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service counts as having a radio, so the ringtone option is not
		// hidden then.
		if (telephonyManager == null){
			hasCellular = true;
		}else {
			// There is a telephony service,
			// but it may or may not be a cell radio
			int phoneType = telephonyManager.getPhoneType();
			// PHONE_TYPE_NONE means no voice radio, for example a tablet that has only Wi-Fi.
			hasCellular = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		
		return hasCellular;
	}

	private void saveListState()
	{
		if (layoutManager != null){
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and 0
			// is stored instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1){
				index = 0;
			}
			// Stored in the activity's own preferences, where updateAdapter reads PREF_LIST_INDEX.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null){
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null){
					editor.putInt(PREF_LIST_INDEX, index);
					
					// The state is stored as an enum name, and the current index may be -1 when no
					// track is selected.
					if (currentPlaylist != null){
						// Save the player state
						editor.putString(PREF_PLAYER_STATE, currentPlaylist.playbackState.name());
						
						// Save current track index
						index = currentPlaylist.getCurrentIndex();
						editor.putInt(PREF_CURRENT_TRACK, index);
					}
					// commit writes synchronously, so the values are on disk before the activity
					// pauses further.
					editor.commit();
				}
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// The mode is set on both lists, since the service may hold a different instance.
		if (currentPlaylist != null){
			currentPlaylist.shuffleMode = shuffleMode;
		}
		
		// Set the shuffle mode of the playlist of the audio service too
		Playlist audioplaylist = audioService != null ?
			audioService.getPlaylist() : null;
		if (audioplaylist != null){
			audioplaylist.shuffleMode = shuffleMode;
		}
		
		// Save the shuffle mode in preferences
		SharedPreferences prefs = getAudioPrefs();
		// Stored as the enum name, which getShuffleMode reads back with valueOf.
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		
		// Menu items pass null, and then no toast appears; the toggle buttons pass a message.
		if (message != null && message.length() > 0){
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service receives the mode through its own setter, while the local list's field is
		// set directly.
		if (audioService != null){
			// Tell the audio service to set repeat mode
			audioService.setRepeatMode(repeatMode);
		}
		
		// Update the local copy of the playlist, if present
		if (currentPlaylist != null){
			// The stored name is applied again to any list that PlaylistManagerReceiver receives
			// later.
			currentPlaylist.repeatMode = repeatMode;
		}
		
		// Save the repeat mode in preferences
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0){
			showToast(message);
		}
	}

	// Makes the track current and starts playing it
	private void playTrack(int index)
	{
		// The index is made current before the item is looked up, so the adapter and the service
		// agree on the track.
		if (currentPlaylist != null){
			currentPlaylist.setCurrentIndex(index);
		}
		// Items come from the adapter, so nothing plays before updateAdapter has created it.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ?
			adapter.getItem(index) : null;
		// Without an item or a service the track is only selected, and nothing is sent.
		if (audioItem != null && audioService != null){
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
			// The same intent is reused for the bind below.
			startService(intent);
			
			// Clear old status text, which might have been replaced by an error
			titleView = null;
			
			// Without a bound service, the play intent is also used to bind, and the refresh waits
			// for onServiceConnected.
			if (!audioBound){
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// The title view was cleared above, so this refresh sets the new now playing text.
			refreshNowPlaying();
		}
	}
	
	// Sets the text of the elapsed time
	private void setTimeText(String timeText)
	{
		// The view is looked up lazily because the controls may be inflated later or cleared in
		// onStop.
		if (timeCurrentView == null){
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null){
			timeCurrentView.setText(timeText);
		}
	}

	private void resetSeekBar()
	{
		// Sets the seek bar to 0 and the time text to "0:00".
		if (seekBar == null){
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null){
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	// Sets the text that describes the currently playing track, or status, such as an error message
	private void setTitleText(String message)
	{
		// Save the most recent status text so that it can be restored
		statusText = message;
		
		// statusText is saved even when the view cannot be found, so the text can still be
		// restored.
		if (titleView == null){
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null){
			titleView.setText(message);
		}
	}

	// Updates the title, elapsed time and buttons to match the playback state
	private void refreshNowPlaying()
	{
		// Only acts when the service plays this list; otherwise the controls stay as they are.
		if (audioService != null && isPlayingCurrentPlaylist()){
			if (audioService.isActive()){
				// The title is set only when titleView is null, meaning it was cleared by onStop
				// or playTrack.
				if (titleView == null){
					setTitleText(audioService.getNowPlayingText());
				}
				// -1 means no position, shown as "0:00".
				int seekPosition = audioService.getPosition();
				setTimeText(
					seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
					
				// Start monitoring the progress of playback
				if (audioService.isPlaying() && timeCurrentView != null){
					// Removing before posting keeps a single pending update loop.
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}else {
				setTimeText("0:00");
			}

			// Runs for both the active and the inactive service.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Returns the text for sharing the given track
	private String getNowPlayingText(AudioItem item)
	{
		// The title is followed by the non-empty metadata in parentheses, and remote items also
		// get a space and their URI. Title "Song" with artist "Band" gives "Song (Band)". Adding
		// album "Best" gives "Song (Best, Band)". Without a title, the URI is used. A non-empty
		// result is wrapped in the listening_to string; with neither, it is empty.
		String name = "";
		// A null item gives an empty string.
		if (item != null){
			String titleText = item.title;
			if (titleText != null && titleText.length() > 0){
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				// Add the metadata in parentheses
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear){
					String metadata = titleText + " (";
					if (hasAlbum){
						metadata += album;
						if (hasArtist){
							metadata += ", " + artist;
						}
						if (hasYear){
							metadata += ", " + year;
						}
					}else if (hasArtist){
						metadata += artist;
						if (hasYear){
							metadata += ", " + year;
						}
					}else if (hasYear){
						// With only year "1999" this gives "Song (1999)", and with all three it
						// gives "Song (Best, Band, 1999)".
						metadata += year;
					}
					titleText = metadata + ")";
				}
				
				// Append the URI of remote tracks
				if (item.isRemote()){
					// titleText is never empty here, so the space is always added before the URI.
					if (titleText.length() > 0){
						titleText += " ";
					}
					titleText += item.uri;
				}
				name = titleText;
			}else {
				// Use the URI if there is no title
				String uri = item.uri;
				if (uri != null && uri.length() > 0){
					name = item.uri;
				}
			}
		}
		
		// Wraps a non-empty name in the listening_to string; empty stays empty, so callers can
		// test length().
		name = name.length() > 0 ? getString(R.string.listening_to, name) : "";
		return name;
	}

	// Fills the track info fields from the track and its stream metadata
	private void applyTrackInfo(AudioItem item, TrackInfo2 info)
	{
		// Used only for live streams; artist, album and year are always cleared, so the dialog
		// hides those sections.
		String shoutcastText;
		// Info counts as real only when it is not null and not the same object that
		// TrackInfo2.empty() returns.
		if (info != null && info != TrackInfo2.empty()){
			// The platform line separator, taken from System.getProperty, is used to break lines
			// in the dialog text.
			String lineSeparator = System.getProperty("line.separator");
			// With item title "Station" and song "Tune", the title is "Station", two line breaks,
			// then "Tune".
			trackTitle = info.getSongTitle().length() > 0
				? item.title + lineSeparator + lineSeparator + info.getSongTitle()
				: item.title;
			// Five lines: online or offline depending on whether status is non-zero, current and
			// unique listeners, peak, maximum and bitrate.
			shoutcastText = new StringBuilder()
				.append(getString(info.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		}else {
			// Without info only the item title is shown, and the status section is hidden because
			// its text is empty.
			trackTitle = item.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		// The description always comes from the item itself.
		trackDescription = item.description;
	}

	// Replaces the progress dialog by the track info dialog
	void onTrackInfoLoaded(final AudioItem item, final TrackInfo2 info)
	{
		// Cleared at once, so a save while the runnable is still queued does not write a lookup
		// that has already ended.
		trackInfoTask = null;
		trackInfoItem = null;
		// Dialog work is posted to the handler, which keeps it on the main thread in the order the
		// results arrive.
		if (handler != null){
			handler.post(new Runnable() {
				@Override public final void run()
				{
					// The progress dialog is removed, not dismissed, so a later lookup creates and
					// prepares it again.
					removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					// The fields are filled before showDialog, because onPrepareDialog reads them.
					applyTrackInfo(item, info);
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					// A live stream that returned no info is recorded, so the next request skips
					// its lookup; isNewHtml is checked first so a URI is never recorded twice.
					if (isNewHtml(item.uri) && item.type.isLiveStream()
							&& (info == null || info == TrackInfo2.empty()))
					{
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Show either the play or the pause button
		boolean showPauseBtn = isPlaying && isPlayingCurrentPlaylist();
		// Play and pause are exclusive: pause shows only when the service plays this list.
		if (playButton == null){
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null){
			if (showPauseBtn){
				playButton.setVisibility(View.GONE);
			}else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null){
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null){
			if (showPauseBtn){
				pauseButton.setVisibility(View.VISIBLE);
			}else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	// Applies the foreground color, or the toolbar theme color for -1, to the playback controls
	private void applyThemeColor(int fgColor)
	{
		// -1 asks for the toolbar theme's text color; if no theme is found, controlColor keeps its
		// previous value.
		if (fgColor == -1){
			// A theme id of 0 means the attribute is not set.
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0){
				this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}else {
			// Any other value, including colors from onToolbarSwatchReady, is used directly.
			this.controlColor = fgColor;
		}
		// The accent starts as the control color and is replaced with the theme accent when a
		// theme exists.
		controlAccentColor = this.controlColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0){
			controlAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId),
				this.controlColor);
		}
		
		// Apply colors to controls
		ImageView playBtn = (ImageView) findViewById(R.id.play);
		// SRC_IN tints the button icons with the control color while keeping their shapes.
		if (playBtn != null){
			playBtn.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
		if (pauseBtn != null){
			pauseBtn.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null){
			titleView.setTextColor(this.controlColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null){
			timeCurrentView.setTextColor(this.controlColor);
		}
		ImageView stopBtn = (ImageView) findViewById(R.id.stop);
		if (stopBtn != null){
			stopBtn.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0){
			// A single Toast is reused, so each new message replaces the previous one instead of
			// queuing behind it.
			if (toast == null){
				// Created with empty text; setText supplies the message before every show.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			// makeText returns a Toast, so this branch runs whenever a message is given.
			if (toast != null){
				toast.setText(message);
				toast.show();
			}
		}
	}


	// ======================================
	// Broadcast receivers
	// ======================================

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			// Receives the RINGTONE_SET and ERROR broadcasts of the ringtone service; only the
			// action is read.
			String action = intent.getAction();
			if (!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)){
				"com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			// Handles the manager's results: a loaded list, no saved list, an expanded list and
			// errors.
			String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.Radio135465.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// Worked out before currentPlaylist is replaced: true when the service has no list
				// or one that matches the old list.
				boolean isPlaying = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(currentPlaylist));
				// The stored repeat name, or OFF when none is stored; valueOf throws on an unknown
				// name.
				String savedRepeatMode = getAudioPrefs().getString(PREF_REPEAT_MODE, null);
				Playlist.RepeatMode repeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
				// Called before currentPlaylist changes, so a missing preference falls back to the
				// old list's mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager delivers the list through its static slot; a null list is ignored.
				Playlist playlist = Radio135465_PlaylistManager.getCurrentPlaylist();
				if (playlist != null){
					currentPlaylist = playlist;
					// A newly delivered list takes the stored repeat mode (OFF when none is stored)
					// and the shuffle mode from getShuffleMode.
					currentPlaylist.repeatMode = repeatMode;
					// The modes are set before syncing, so the service receives them with the new
					// list.
					currentPlaylist.shuffleMode = shuffleMode;
					// syncPlaylist carries the service's current track and playback state into the
					// new list.
					syncPlaylist(currentPlaylist);
					// Also handles a pending autoplay request now that the list exists.
					updateAdapter();
					// The loaded list is saved back with its stored modes.
					savePlaylistFile();
					// A service that was playing the old list receives the new instance.
					if (isPlaying){
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
					refreshNowPlaying();
					// A paused track of this list starts the time blinking, as in
					// onServiceConnected.
					if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			
			}else if ("com.seltetra.radios.de.elsalvador.Radio135465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// Expand the playlist
				expandPlaylist();
				
			}else if ("com.seltetra.radios.de.elsalvador.Radio135465.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Same handling as PLAYLIST_LOADED, without saving or refreshing, since the
				// expansion saves the list itself.
				boolean isPlaying = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(currentPlaylist));
				String savedRepeatMode = getAudioPrefs().getString(PREF_REPEAT_MODE, null);
				Playlist.RepeatMode repeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Radio135465_PlaylistManager.getCurrentPlaylist();
				if (playlist != null){
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncPlaylist(currentPlaylist);
					updateAdapter();
					if (isPlaying){
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
				}
				// Ends the spinner even when no list was delivered.
				hideRefreshProgress();
				
			}else if (!"com.seltetra.radios.de.elsalvador.Radio135465.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.seltetra.radios.de.elsalvador.Radio135465.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra names a PlaylistStatus constant, and valueOf throws on any
				// other name.
				String errorVal = intent.getStringExtra(
					"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
				if (errorVal != null){
					// Only an expansion error changes the screen; loading and saving errors are
					// ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(errorVal);
					switch (status){
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Expansion errors end the spinner that expandPlaylist started.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			// Handles the service's state, position, now playing text and error broadcasts.
			String action = intent.getAction();
			// Broadcasts about another list are ignored, so its state never shows on these
			// controls.
			if (!isPlayingCurrentPlaylist()){
				return;
			}
			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)){
				// The state extra must name a PlaybackState constant, since valueOf below throws
				// on any other name.
				String stateName = intent.getStringExtra(
					"com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
				// Each state sets the title, buttons, blinking and seek bar to match.
				switch (AudioService.PlaybackState.valueOf(stateName)){
					// Preparing shows the new title, the pause button and a zero position before
					// playback starts.
					case Preparing:
						if (audioService != null){
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null){
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Stopped resets the position, shows play and stops blinking.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared unless it shows the no_track placeholder.
						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;
					// Playing refreshes the title and time and starts the progress updates.
					case Playing:
						refreshNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows play and makes the time blink until playback resumes.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn so each one shows its track's new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null){
					adapter.notifyDataSetChanged();
				}
				// Playback state changes the cache states of the tracks, so a new sync runs.
				updateCacheState();
			
			}else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)){
				// The seek bar is looked up lazily, because onStop clears the field.
				if (seekBar == null){
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null){
					// A missing extra counts as position 0.
					int seekPosition = intent.getIntExtra(
						"com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(
						TimeFormatter.format(seekPosition));
				}else {
					int seekPosition = intent.getIntExtra(
						"com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					setTimeText(
						TimeFormatter.format(seekPosition));
				}
				
			}else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
				// Empty or missing text falls back to the no_track placeholder.
				String nowPlayingText = intent.getStringExtra(
					"com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				// When stopped with another status already shown, the title is cleared so the
				// status is not overwritten with stale text.
				if (nowPlayingText == null || nowPlayingText.length() == 0){
					nowPlayingText = getString(R.string.no_track);
				}else if (audioService != null
					&& audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null
					&& !statusText.equals(getString(R.string.no_track)))
				{
					// Cleared only when stopped with a status other than the placeholder showing.
					nowPlayingText = "";
				}
				setTitleText(nowPlayingText);
				
			}else if (!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)
				&& "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
			{
				// Shows the service's error message in the title area; a null message leaves the
				// title unchanged.
				String errorMessage = intent.getStringExtra(
					"com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				// setTitleText stores it in statusText, so it survives recreation.
				if (errorMessage != null){
					setTitleText(errorMessage);
				}
			}
		}
	}


	// ======================================
	// CacheSyncTask class
	// ======================================

	// Brings the cache states of the tracks up to date with the files and the playback state
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute by updateCacheState; every read of the activity goes through this
		 * field.
		 */
		Radio135465 activity;

		/**
		 * Needs a list and a bound cache service, and stops early once cancelled. The offline flag
		 * is kept only with storage mounted and the cached file present. A DOWNLOADED entry becomes
		 * offline-available under the same conditions, and NONE otherwise. With a service, QUEUED
		 * entries are queued again on a mobile connection if downloadable and not live. PLAYING or
		 * STREAMING entries drop to STOPPED unless they hold the service's current track of this
		 * list, and that track gets STREAMING, PLAYING or PAUSED. The result tells whether
		 * anything changed.
		 */
		@Override protected final Object doInBackground(Object[] params)
		{
			// The fields are read once into locals, so a field cleared meanwhile on the main
			// thread does not affect this run.
			Playlist playlist = activity.currentPlaylist;
			AudioService service = activity.audioService;
			AudioCacheService cache = activity.cacheService;
			boolean changed = false;
			// Without a list or a bound cache service the result is false, and the rows are not
			// redrawn.
			if (playlist != null && cache != null){
				// Storage is checked once per run and used for every track.
				boolean isStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				// Whether queued downloads are restarted depends on NetworkState.isAvailable().
				boolean isCellularConnectionActive = NetworkState.isAvailable();
				if (service != null){
					// When the service plays another list, the empty item stands in, so no track
					// counts as current.
					boolean isSyncTrack = playlist.isSameAs(service.getPlaylist());
					AudioItem audioPlaying = isSyncTrack ? service.getCurrentItem()
						: AudioItem.empty();
					
					// The loop checks isCancelled on each pass, so a newer sync stops this one
					// early.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++){
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null){
							String uri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(audioPlaying);
							// Only tracks the cache service knows about have their state checked.
							if (cache.contains(uri)){
								CacheItem cacheItem = cache.getItem(uri);
								// A cached entry whose file is gone, or whose storage is not
								// mounted, loses its offline flag.
								if (cacheItem.cached){
									// Does the cached file still exist?
									if (!(isStorageMounted
										&& activity.isFileCached(cacheItem.fileName)))
									{
										// Each change sets changed, so the rows are redrawn after
										// the run.
										cache.setDownloaded(uri, false);
										changed = true;
									}
								}else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
									// A finished download becomes available offline if its file is
									// present, and goes back to NONE otherwise.
									if (isStorageMounted && activity.isFileCached(cacheItem.fileName)){
										cache.setDownloaded(uri, true);
									}else {
										cache.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								// Read from the cache item fetched before the updates above.
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are only downloaded again when the track is
								// downloadable and not a live stream, and this does not set
								// changed.
								if (isCellularConnectionActive && state == CacheItem.CacheState.QUEUED){
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()){
										cache.download(audioItem.uri);
									}
								}else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!isSyncTrack || !isCurrentTrack))
								{
									// Only the service's current track of this list keeps a
									// playing or streaming state.
									cache.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// Update the state of the current track
							if (isSyncTrack && isCurrentTrack){
								// The current track's state follows the service: streaming or
								// playing while it plays, paused while paused; otherwise it is
								// left alone.
								if (service.isPlaying()){
									cache.setState(uri, service.isStreaming()
										? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}else if (service.isPaused()){
									cache.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}else {
					// Without a service, only the file checks run, and no playback state is
					// changed.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++){
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null){
							String uri = audioItem.uri;
							if (cache.contains(uri)){
								CacheItem cacheItem = cache.getItem(uri);
								// A file that is still present needs no change.
								if (cacheItem.cached){
									if (isStorageMounted
										&& activity.isFileCached(cacheItem.fileName))
									{
										// Skips the changed flag for entries that are unchanged.
										continue;
									}
									cache.setDownloaded(uri, false);
								}else {
									// Only finished downloads are checked; other states stay as
									// they are.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED){
										continue;
									}
									if (isStorageMounted && activity.isFileCached(cacheItem.fileName)){
										cache.setDownloaded(uri, true);
									}else {
										cache.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								// Reached only after one of the updates above.
								changed = true;
							}
						}
					}
				}
			}
			// The result is boxed because the task is declared with raw types.
			return new Boolean(changed);
		}

		@Override protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread once doInBackground returns.
		 */
		@Override protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// A cancelled or unchanged run leaves the rows as they are.
			if (!isCancelled() && changed && activity.recyclerView != null){
				// Refresh the list view
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
