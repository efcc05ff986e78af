package com.seltetra.radios.de.elsalvador;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Serves as its own click listener for the play, pause and stop buttons and as the adapter's
 * row-click and context-menu listener, so every playlist row action ends up in onItemClick,
 * onCreateItemContextMenu or onContextItemSelected below.
 */
public class Radio197023 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable is
	 * its only use here, asking about the "material" target.
	 */
	private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Data
////////////////////////////////////////////////////////////////////////////////////////////////////

	private String statusText;
	/**
	 * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and
	 * the share actions use it for the station-name fallback text.
	 */
	int stationId = -1;
	/**
	 * Set only in audioConnection.onServiceConnected and cleared in onDestroy, so it can still
	 * point at the service after onStop unbinds; its uses check it for null first, directly or
	 * through isPlayingThisPlaylist.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects and cleared on disconnect or in onStop; the context menu
	 * cases fall back to startService intents when it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * Sound kind and playlist row waiting on a permission answer: kinds 1, 2 and 3 are the context
	 * menu groups for ringtone, notification and alarm. -1 in either field means nothing is
	 * pending, and onActivityResult only resumes when both are set.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType streamSource = PlayerType.STREAM;
	/**
	 * Created on first use by showToast and reused after that.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Start values in ARGB; applyThemeColors replaces them from the toolbar theme or the swatch
	 * before the controls are tinted.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int secondaryIconColor = 0xDFFFFFFF;
	/**
	 * Holds the bindService result, so a failed bind leaves it false and the next onStart tries
	 * again; onStop only unbinds when it is true.
	 */
	private boolean cacheBound;

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Media data

	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop, so onStart does not bind a second time while
	 * the connection is still on its way; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean serviceStarting = false;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and set back to null in onStop, so a start without a stop cannot register
	 * twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These flags gate the context menu entries and the matching onContextItemSelected groups; the
	 * ringtone entry additionally needs telephony.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * At most one sync task is kept; updateCacheState cancels the old one before starting the
	 * next.
	 */
	private CacheSyncTask cacheTask;

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Playlist UI data

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track list has to come from Radio197023_PlaylistManager rather than straight
	 * from the resource arrays; saved across recreation and consulted in onRestart and onStop.
	 */
	private boolean playlistExpandable;

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Media controls UI data

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Flipped on every blink tick so the elapsed time alternates between visible and invisible
	 * while paused.
	 */
	private boolean toggleFlag = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; used to move dialog
	 * changes out of onPrepareDialog.
	 */
	private final Handler handler = new Handler();

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Playing data

	private Playlist playlist;
	private CacheSession cacheSession;
	/**
	 * autoPlayTrack is the row from the AutoPlayTrack extra, -1 for none; it and autoPlayPending
	 * are consumed once by whichever of onServiceConnected and refreshPlaylistView first has both
	 * a playlist and the service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Track info data

	private MenuItem refreshMenuItem;
	/**
	 * Set when startRefreshing runs before the menu exists; onCreateOptionsMenu then starts the
	 * indicator, and the flag is saved across recreation.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog, id 2, is meant to be showing; its OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Text for the track info dialog: showTrackInfo fills these and onPrepareDialog copies them
	 * into the views, hiding any section whose string is null or empty. They are saved in
	 * onSaveInstanceState so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; set before showDialog(3) and cleared once
	 * showTrackInfo or a failure path takes over.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose info came back empty; isNewHtml compares against it so
	 * that stream is not queried again.
	 */
	volatile String lastBadHtml;
	/**
	 * Root view of the track info dialog, used by onPrepareDialog to fill fields and by
	 * onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description; restored by a post in onPrepareDialog and reset to 0 for
	 * new info.
	 */
	int trackInfoScrollY;
	/**
	 * True after onRetainCustomNonConfigurationInstance, reset in the next onPause.
	 */
	private boolean retainedInstance;

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Activity methods
////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Set up broadcast manager

		broadcastManager = LocalBroadcastManager.getInstance(this);

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Set title

		setToolbarTitle(R.string.Radio197023_activity_title);

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Set up radio controls UI

		ViewStub stub = (ViewStub) Radio197023.this.findViewById(R.id.music_controls);
		// findViewById returns the stub only until it is inflated, because inflating replaces the
		// stub in the view tree; afterwards this block is skipped.
		if (stub != null)
		{
			// Inflate the view stub, so the view will be visible
			//
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id declared in radio_controls instead of
			// taking one from the stub.
			stub.setInflatedId(View.NO_ID);

			// If it doesn't work, hide it
			//
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Set up button event handlers

		if (Radio197023.this.playButton == null)
		{
			// Buttons are looked up only while still null, because updatePlayPauseButtons may
			// already have found them; each found button is then wired to onClick.
			Radio197023.this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (Radio197023.this.playButton != null)
		{
			Radio197023.this.playButton.setOnClickListener(this);
		}

		if (Radio197023.this.pauseButton == null)
		{
			Radio197023.this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (Radio197023.this.pauseButton != null)
		{
			Radio197023.this.pauseButton.setOnClickListener(this);
		}

		if (Radio197023.this.stopButton == null)
		{
			Radio197023.this.stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (Radio197023.this.stopButton != null)
		{
			Radio197023.this.stopButton.setOnClickListener(this);
		}

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Set up playlist UI

		// Use a recycler view for playlist data

		Radio197023.this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list rows do not change the RecyclerView's own size, which lets it skip a relayout
		// of itself when items change.
		Radio197023.this.recyclerView.setHasFixedSize(true);

		// Use a linear layout manager

		Radio197023.this.layoutManager = new LinearLayoutManager(this);
		// savePlaybackState and refreshPlaylistView read and set the scroll row through this same
		// layout manager.
		Radio197023.this.recyclerView.setLayoutManager(Radio197023.this.layoutManager);

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Get theme id

		if (Radio197023.this.stationId == -1)
		{
			// Without a chosen station the default index is taken; here it only feeds the share
			// fallback text.
			Radio197023.this.stationId = StationNames.getDefaultIndex(this);
		}

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Restore non-persistent data for a case like new theme being selected

		boolean restoredHasCurrentItem = false;

		// A bundle is present only on recreation; the keys read here are the ones written in
		// onSaveInstanceState and must stay in step with them.
		if (savedInstanceState != null)
		{
			// Restore pending item, if any

			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key spelling matches the write in onSaveInstanceState exactly.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (this.pendingItem != null)
			{
				// A restored pending item means the info lookup must resume, which makes the saved
				// playlist load below use max age 0.
				restoredHasCurrentItem = true;

			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring statusText through setTitleText also puts it back in the title view.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				setTitleText(this.statusText);
			}

			// These three flags drive the refresh menu item and the playlist-manager path below,
			// so they are restored before the playlist is set up.
			this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Set autoplay first in case expanding playlist will be asynchronous

		Intent intent = getIntent();
		// Autoplay extras are read only on first creation, so a rotation does not start the
		// requested track again.
		if (intent != null && savedInstanceState == null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Only a requested track index triggers autoplay from here; playback of row 0 through
		// autoPlayPending starts off disabled.
		this.autoPlayPending = false;

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Initialize playlist

		if (!Radio197023_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Check whether the playlist needs expanding

			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio197023_track_types, R.array.Radio197023_track_files);

			// An expandable list is not built here: loadPlaylist asks the manager service for the
			// saved copy, and the answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
			// broadcast handled by PlaylistManagerReceiver.
			if (this.playlistExpandable)
			{
				// Show refresh icon

				this.needRefreshAction = true;

				// Load saved playlist in place of expanding it

				long maxAge = 24l * 60l * 60l * 1000l;

				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; with the info
				// dialog open or an info lookup restored, 0 is passed instead.
				if (this.showingTrackInfo || restoredHasCurrentItem)
				{
					// Try to load playlist quickly to update track info

					maxAge = 0;
				}

				loadPlaylist(maxAge);
			}

			// If playlist is not expandable, build it now

			else
			{
				// A fixed list is built at once from the four parallel resource arrays; the name
				// must match the one expandPlaylist gives its expander.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio197023/radio_playlist_416339_432666_197023";
				Playlist.PlaylistExpander runningExpander = expander.fromResources(this,
						R.array.Radio197023_track_files, R.array.Radio197023_track_titles,
						R.array.Radio197023_track_descriptions,
						R.array.Radio197023_track_types);

				runningExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle comes from the stored preference through getShuffleMode; repeat always
				// starts OFF here.
				runningExpander.shuffleMode = this.getShuffleMode();
				runningExpander.repeatMode =
						Playlist.RepeatMode.OFF;
				runningExpander.ownerClassName = this.getClass().getName();

				// Load result

				this.playlist = runningExpander.build();
				// Creates or updates the adapter, resyncs cache states and restores the saved
				// scroll row.
				refreshPlaylistView();
			}
		}

		// Playlist manager already has a playlist

		else
		{
			// The manager is busy with a load or expansion, so the list will arrive by broadcast.
			// Only on first creation are the flags worked out again, since a restored bundle
			// already carried them.
			if (savedInstanceState == null)
			{
				this.playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio197023_track_types, R.array.Radio197023_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Radio197023_PlaylistManager.isLoadingOrExpanding(this))
			{
				// If the menu is not built yet this only sets refreshPending, and
				// onCreateOptionsMenu starts the indicator later.
				startRefreshing();
			}
		}

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Finish initializing UI

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The banner goes into contentAdLayout; onDelayedAdLoad loads into the same layout.
		AdManager.loadBanner(this, layout);

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Keep track of screen orientation

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			// Rotation of the default display at creation, kept in lastRotation.
			this.lastRotation = display.getRotation();
		}

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Set default colors before swatches are set

		applyThemeColors(-1);
	}

	@Override

	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@SuppressWarnings("ConstantConditions")
	@Override

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio197023_activity_title);
	}

	@Override

	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override

	protected boolean isParentReachable()
	{
		return Radio197023.activityChecker.isReachable(this, "material");
	}

	@Override

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override

	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override

	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Load ads

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	@Override

	protected void onActivityResult(int requestType, int resultCode, Intent data)
	{
		// 50 is the request code requestWriteSettingsPermission uses for the system write-settings
		// screen. The result code is not read; canWriteSettings is asked directly instead.
		if (requestType == 50)
		{
			if (canWriteSettings())
			{
				if ((this.pendingType != -1) && (this.pendingPosition != -1))
				{
					// Resumes the sound chosen before the settings screen;
					// saveAsRingtoneWithPermission then checks the storage permission.
					saveAsRingtoneWithPermission(this.pendingType, this.pendingPosition);
				}
			}

			else
			{
				// Permission still missing, so the pending choice is dropped.
				this.pendingType = -1;
				this.pendingPosition = -1;
			}
		}

		super.onActivityResult(requestType, resultCode, data);
	}

	@Override

	protected void onUserLeaveHint()
	{
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Back key
////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override

	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override

	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable list depends on the manager's stored state; a fixed list built in
		// onCreate is left as it is.
		if (this.playlistExpandable)
		{
			// AdManager.reset runs before the playlist is reloaded or re-expanded.
			AdManager.reset();

			// Reload or re-expand the playlist depending on the playlist manager state

			PlaylistStatus status = Radio197023_PlaylistManager.readStatus(this);

			// EXPANDED leads to a fresh expansion and returns; SAVED reloads with a one-day max
			// age; any other status does nothing here.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24l * 60l * 60l * 1000l);
			}
		}
	}

	@Override

	protected void onStart()
	{
		super.onStart();

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Get stream source preference

		this.streamSource = PodcastPreferences.getPlayerType(this);

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Bind to service to show current playback position in current track

		if (!this.serviceBound && !this.serviceStarting)
		{
			// The flag is set before binding so a second onStart, or playTrack, does not bind
			// again before onServiceConnected runs.
			this.serviceStarting = true;

			// bindService does not deliver this START action as a start command; with
			// BIND_AUTO_CREATE the service is created if needed and the intent only reaches it
			// through its bind call.
			Intent serviceIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

			bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!this.cacheBound)
		{
			// Binds again on every onStart after onStop has unbound.
			this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Register receivers

		if (this.audioReceiver == null)
		{
			// Playback broadcasts go through LocalBroadcastManager, so only intents sent within
			// this app's process with these actions reach AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioReceiver = new Radio197023.AudioServiceReceiver();

			if (this.audioReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null)
		{
			// Results from SetRingtoneService, success or error.
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new Radio197023.SetRingtoneReceiver();

			if (this.ringtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null)
		{
			// Answers from Radio197023_PlaylistManager for load, save and expand requests, plus
			// its ERROR status.
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio197023.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197023.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197023.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new Radio197023.PlaylistManagerReceiver();

			if (this.playlistReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Update play state

		updatePlaybackUi();
	}

	@Override

	protected void onResume()
	{
		super.onResume();
	}

	@Override

	protected void onPause()
	{
		// Saves the first fully visible row and the playlist's playback state through
		// savePlaybackState each time the activity pauses.
		super.onPause();

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Save list position and playback state to preferences

		savePlaybackState();

		// Cleared here, so it stays true only between a configuration-change retain and the next
		// pause.
		this.retainedInstance = false;
	}

	@Override

	protected void onStop()
	{
		super.onStop();

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Save playlist

		if (this.playlistExpandable && !Radio197023_PlaylistManager.isSavingOrExpanding(this))
		{
			// Expandable lists are written back to the manager's JSON file, unless it is already
			// saving or expanding one.
			savePlaylist();
		}

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Cancel cache synchronization and unbind from service

		if (this.cacheTask != null)
		{
			// cancel(true) may interrupt the running scan, and a cancelled AsyncTask gets
			// onCancelled instead of onPostExecute, so no redraw follows.
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound || this.serviceStarting)
		{
			// The audio connection is unbound while it is still only starting too, because the
			// bindService call already registered it.
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}

		if (this.cacheBound)
		{
			unbindService(this.cacheConnection);
			this.cacheBound = false;
			// Cleared by hand because onServiceDisconnected is not called for a normal unbind.
			this.cacheService = null;
		}

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Unregister receivers

		if (this.audioReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Stop updating title

		this.trackTitleView = null;
		// Dropping these references makes setTitleText and the seek bar updates look the views up
		// again, and lets updatePlaybackUi rewrite the title on the next start.
		this.seekBar = null;

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Stop refreshing

		stopRefreshing();
	}

	@Override

	protected void onDestroy()
	{
////////////////////////////////////////////////////////////////////////////////////////////////////
		// Clean up track info task

		if (this.infoTask != null)
		{
			// A running info task would otherwise still call back into this activity.
			this.infoTask.cancel(true);
			this.infoTask = null;
		}

		// onSaveInstanceState has already run before onDestroy on a recreation, so clearing this
		// does not lose the item from the saved bundle.
		this.pendingItem = null;

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Stop blinking and progress updates

		if (this.blinkTimer != null)
		{
			this.blinkTimer.stop();
		}

		if (this.timeCurrentView != null)
		{
			// progressRunnable reposts itself on the seek bar when one exists and on the time view
			// otherwise, so callbacks are removed from both.
			this.timeCurrentView.removeCallbacks(this.progressRunnable);
		}

		if (this.seekBar != null)
		{
			this.seekBar.removeCallbacks(this.progressRunnable);
		}

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Drop reference to service

		this.audioService = null;

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Destroy everything else

		super.onDestroy();
	}

	@SuppressLint("AlwaysShowAction")
	@Override

	public boolean onCreateOptionsMenu(Menu menu)
	{
////////////////////////////////////////////////////////////////////////////////////////////////////
		// Set main menu and share item

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// showShareAction either pins the share item to the toolbar with its icon or removes it
		// from the menu.
		if (this.showShareAction)
		{
			// Flag share action as always showing

			MenuItem itemShare = menu.findItem(R.id.share);

			if (itemShare != null)
			{
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (itemShare != null)
				{
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		else
		{
			menu.removeItem(R.id.share);
		}

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Handle refresh action

		if (this.needRefreshAction)
		{
			// The item is kept so the refresh indicator can be started later; a refresh requested
			// before the menu existed starts here.
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.refreshPending)
			{
				startRefreshing();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			// Fixed playlists have nothing to refresh, so the item is removed.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override

	protected Dialog onCreateDialog(int id)
	{
////////////////////////////////////////////////////////////////////////////////////////////////////
		// Show View in a dialog box

		switch (id)
		{

////////////////////////////////////////////////////////////////////////////////////////////////////
			// Track info dialog

			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// Inflated with no parent and kept in trackInfoView so onPrepareDialog can fill it
				// and onSaveInstanceState can read its scroll offset.
				this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override

							public void onClick(DialogInterface dialog, int whichButton)
							{
								// However the dialog closes, showingTrackInfo goes false so it is
								// not shown again after recreation.
								Radio197023.this.showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override

					public void onCancel(DialogInterface dialog)
					{
						Radio197023.this.showingTrackInfo = false;
					}
				}).create();
			}

			// Dialog 3 is the progress dialog shown while info is fetched; onPrepareDialog starts
			// the fetch for pendingItem each time it is shown.
			case 3:
			{
////////////////////////////////////////////////////////////////////////////////////////////////////
				// Make a dialog for telling the user that we are working

				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));

				dialog.setIndeterminate(true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override

					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and forgets the item; removeDialog drops the
						// managed dialog so it is not restored later.
						if (Radio197023.this.infoTask != null)
						{
							Radio197023.this.infoTask.cancel(true);
							Radio197023.this.infoTask = null;
							Radio197023.this.pendingItem = null;

							removeDialog(3);
						}
					}
				});

				return dialog;
			}

			default:
			{
				break;
			}
		}

		// Ids other than 2 and 3 go to the superclass.
		return super.onCreateDialog(id);
	}

	@Override

	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Prepare dialog to be shown: update displayed values

		switch (id)
		{
////////////////////////////////////////////////////////////////////////////////////////////////////
			// Track info dialog

			case 2:
			{
				// Nothing is filled when the dialog was not requested by showTrackInfo or the view
				// is not inflated yet.
				if (this.showingTrackInfo && (this.trackInfoView != null))
				{
					// Title

					TextView view = (TextView) this.trackInfoView.findViewById(R.id.title_text);

					if (view != null)
					{
						// A null or empty title shows the track_has_no_title string instead.
						view.setText(((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) ?
								this.trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Artist

					View headerView = this.trackInfoView.findViewById(R.id.artist_heading);
					View separatorView = this.trackInfoView.findViewById(R.id.artist_line);
					view = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

					// Every section below follows the same rule: a non-empty string shows heading,
					// separator line and text, while null or empty hides all three with GONE so no
					// blank gap remains.
					if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}

						if (separatorView != null)
						{
							separatorView.setVisibility(View.VISIBLE);
						}

						if (view != null)
						{
							view.setText(this.trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}

					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}

						if (separatorView != null)
						{
							separatorView.setVisibility(View.GONE);
						}

						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					// Album

					headerView = this.trackInfoView.findViewById(R.id.album_heading);
					separatorView = this.trackInfoView.findViewById(R.id.album_line);
					view = (TextView) this.trackInfoView.findViewById(R.id.album_text);

					if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}

						if (separatorView != null)
						{
							separatorView.setVisibility(View.VISIBLE);
						}

						if (view != null)
						{
							view.setText(this.trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}

					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}

						if (separatorView != null)
						{
							separatorView.setVisibility(View.GONE);
						}

						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					// Year

					headerView = this.trackInfoView.findViewById(R.id.year_heading);
					separatorView = this.trackInfoView.findViewById(R.id.year_line);
					view = (TextView) this.trackInfoView.findViewById(R.id.year_text);

					if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}

						if (separatorView != null)
						{
							separatorView.setVisibility(View.VISIBLE);
						}

						if (view != null)
						{
							view.setText(this.trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}

					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}

						if (separatorView != null)
						{
							separatorView.setVisibility(View.GONE);
						}

						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					// Shoutcast information

					headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					separatorView = this.trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

					if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}

						if (separatorView != null)
						{
							separatorView.setVisibility(View.VISIBLE);
						}

						if (view != null)
						{
							view.setText(this.trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}

					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}

						if (separatorView != null)
						{
							separatorView.setVisibility(View.GONE);
						}

						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					// Description

					headerView = this.trackInfoView.findViewById(R.id.description_heading);
					separatorView = this.trackInfoView.findViewById(R.id.description_line);
					view = (TextView) this.trackInfoView.findViewById(R.id.description_text);

					if ((this.trackInfoDescription != null) &&
							(this.trackInfoDescription.length() > 0))
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}

						if (separatorView != null)
						{
							separatorView.setVisibility(View.VISIBLE);
						}

						if (view != null)
						{
							view.setText(this.trackInfoDescription);
							view.setVisibility(View.VISIBLE);

							// Restore scroll position

							final ScrollView scrollView = (ScrollView) this.trackInfoView.
									findViewById(R.id.scrollview);

							// The saved offset is applied by a post because the dialog's content
							// may not be laid out yet, and scrollTo before layout would have
							// nothing to scroll.
							if (scrollView != null)
							{
								// Delay restoring scroll position in case new dialog is not
								// fully visible yet

								scrollView.post(new Runnable()
								{
									@Override

									public void run()
									{
										scrollView.scrollTo(0, Radio197023.this.trackInfoScrollY);
									}
								});
							}
						}
					}

					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}

						if (separatorView != null)
						{
							separatorView.setVisibility(View.GONE);
						}

						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}
				}

				break;
			}

			case 3:
			{
				// The pending item is read here because showDialog(3) is called right after it is
				// set.
				AudioItem item = this.pendingItem;

				if (item != null)
				{
////////////////////////////////////////////////////////////////////////////////////////////////////
					// Start task getting the track info

					if (item.type.isStream())
					{
						// A stream whose uri matches lastBadHtml gets empty info at once rather
						// than a new network query.
						if (isNewHtml(item.uri))
						{
							this.pendingItem = item;
							// Stream info comes back through TrackInfoLoadListener; infoTask keeps
							// the task so cancel and onDestroy can stop it.
							StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoLoadListener(this, item));

							this.infoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						}

						else
						{
							// showTrackInfo posts its work, so the progress dialog is removed only
							// after this prepare call returns.
							showTrackInfo(item, TrackInfo2.empty());
						}
					}

					else
					{
						// Non-stream items use the asset or remote task. Both report through the
						// same TrackInfoReadyListener.
						this.pendingItem = item;
						TrackInfoCallback response = new TrackInfoReadyListener(this, item);

						if (item.isAsset())
						{
////////////////////////////////////////////////////////////////////////////////////////////////////
							// Start asset task

							AssetInfoTask assetInfoTask = new AssetInfoTask(response);

							this.infoTask = assetInfoTask;

							try
							{
								String fileName = item.uri;
								// Asset names are relative to the playlist folder: folder "audio"
								// and uri "a.mp3" open "audio/a.mp3"; a null or empty folder
								// leaves the uri as is.
								String folder = (this.playlist != null) ? this.playlist.folder : null;

								if ((folder != null) && !"".equals(folder))
								{
									fileName = folder + "/" + fileName;
								}

								// openFd throws IOException when the asset is missing or stored
								// compressed, which leads to the catch below.
								AssetFileDescriptor afd = getAssets().openFd(fileName);

								assetInfoTask.execute(new AssetFileDescriptor[]{afd});
							}

							catch (IOException e)
							{
								// Clean up

								e.printStackTrace();
								this.infoTask = null;
								this.pendingItem = null;

								// Removal is posted rather than done at once, because this runs
								// inside onPrepareDialog for that same dialog. What the item itself
								// says is shown.
								if (this.handler != null)
								{
									this.handler.post(new ShowDefaultTrackInfoRunnable(this, item));
								}
							}
						}

						else
						{
////////////////////////////////////////////////////////////////////////////////////////////////////
							// Start remote task

							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(response);

							this.infoTask = remoteInfoTask;
							// Other non-stream items are fetched remotely by uri.
							remoteInfoTask.execute(new String[]{item.uri});
						}
					}
				}

				else
				{
					// Don't know the item anymore; remove dialog and say so

					if (this.handler != null)
					{
						// Posted rather than run here, as for the asset failure, because this is
						// still inside onPrepareDialog for dialog 3.
						this.handler.post(new TrackInfoFailedRunnable(this));
					}
				}

				break;
			}

			default:
			{
				break;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
////////////////////////////////////////////////////////////////////////////////////////////////////
		// Save track info data

		if (this.pendingItem != null)
		{
			// The item is written only when present; getParcelable in onCreate then gives null.
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		// Same key spelling as the read in onCreate.
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Save scroll position

		if (this.showingTrackInfo && (this.trackInfoView != null))
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				// The offset is read from the live scroll view; when the dialog is not showing
				// nothing is written and onCreate's default of 0 applies.
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		// These flags are read back in onCreate before the playlist is set up.
		outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		// statusText is restored through setTitleText in onCreate.
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change; onPause clears it again.
		this.retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Menu handling
////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override

	public boolean onOptionsItemSelected(MenuItem item)
	{
		// true means the item was handled here; false passes it to the superclass below, whose
		// answer then decides.
		boolean ok = true;

		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
			{
				// Repeat changes need a playlist; without one the item falls through to the
				// superclass.
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}

				else
				{
					ok = false;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}

				else
				{
					ok = false;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}

				else
				{
					ok = false;
				}

				break;
			}

			case R.id.shuffle_mode_off:
			{
				// Shuffle is stored even without a playlist, and ok stays false so the superclass
				// also gets the item.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				ok = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				ok = false;
				break;
			}

			case R.id.refresh:
			{
				// Scroll position and state are saved first, then the manager re-expands the list
				// and the refresh indicator runs until PLAYLIST_EXPANDED or an expansion error.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				break;
			}

			case R.id.stop:
			{
				if (this.audioService != null)
				{
					// Stop reaches the service as a start command carrying its stop action, not as
					// a direct call.
					Intent serviceIntent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
					startService(serviceIntent);
				}

				break;
			}

			case R.id.share:
			{
				// The share text is built in order of preference: the service's now-playing text
				// plus a shareable uri, else describeTrack of this playlist's current item, else
				// the station name.
				String description = "";

////////////////////////////////////////////////////////////////////////////////////////////////////
				// Use the service's current track if there is one

				if ((this.audioService != null) && this.audioService.hasTrack())
				{
					String title = this.audioService.getNowPlayingText();

					// The no_track placeholder is never shared as a title; now-playing "Song A"
					// gives listening_to with "Song A", and a shareable uri is appended after one
					// space.
					if ((title != null) && (title.length() > 0) &&
							!title.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasShareableUri())
					{
						if (description.length() > 0)
						{
							description += " ";
						}

						description += currentItem.uri;
					}
				}

				else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
				{
					AudioItem currentItem = this.playlist.getCurrentItem();

					description = describeTrack(currentItem);
				}

				if (description.length() == 0)
				{
					// Fallback when nothing else gave text: listening_to with the name for
					// stationId.
					description = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
				}

////////////////////////////////////////////////////////////////////////////////////////////////////
				// Set up share action

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);

				startActivity(intent);

				break;
			}

			case R.id.goto_current_track:
			{
				// This entry only shows the no_current_track message; it never scrolls the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			default:
			{
				ok = false;
				break;
			}
		}

		if (!ok)
		{
			// Pass to superclass for common operation

			if (super.onOptionsItemSelected(item))
			{
				ok = true;
			}
		}

		return ok;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Context menu
////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override

	public void onCreateItemContextMenu(ContextMenu menu, final int position)
	{
////////////////////////////////////////////////////////////////////////////////////////////////////
		// Set up ringtone and audio item sharing for selected audio item

		if (this.playlist != null && this.playlist.isValidIndex(position))
		{
			// Set context menu title

			AudioItem item = this.playlist.getItem(position);
			// The group id picks the action in onContextItemSelected and the item id carries the
			// row, so the row comes back through getItemId.
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Only a real item offers the info entry, group 6.
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			}

			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone needs both the flag and a phone radio, as hasTelephony reports.
			if (this.ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (this.notificationAllowed)
			{
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmAllowed)
			{
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareAllowed)
			{
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override

	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;
		// The item id is the playlist row set in onCreateItemContextMenu; -1 means no row and goes
		// to the superclass.
		int listRow = item.getItemId();

		if (listRow != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
				{
					// When ringtone is allowed, write-settings permission is checked first: with
					// it the storage permission flow starts, without it the system settings screen
					// is offered and the choice stays pending for onActivityResult. When not
					// allowed the item is still reported as handled.
					if (this.ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							saveAsRingtoneWithPermission(1, listRow);
						}

						else
						{
							requestWriteSettingsPermission(1, listRow);
						}

						break;
					}

					return true;
				}

				case 2:
				{
					// Same flow as group 1 for notification sounds, sound kind 2.
					if (this.notificationAllowed)
					{
						if (canWriteSettings())
						{
							saveAsRingtoneWithPermission(2, listRow);
						}

						else
						{
							requestWriteSettingsPermission(2, listRow);
						}

						break;
					}

					return true;
				}

				case 3:
				{
					// Same flow for alarms; kind 3 later maps to ringtone type 4 in
					// saveAsRingtoneWithPermission.
					if (this.alarmAllowed)
					{
						if (canWriteSettings())
						{
							saveAsRingtoneWithPermission(3, listRow);
						}

						else
						{
							requestWriteSettingsPermission(3, listRow);
						}

						break;
					}

					return true;
				}

				case 4:
				{
					// A disabled share still reaches the final return true.
					if (!this.shareAllowed)
					{
						break;
					}

					if (this.playlist == null)
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					else
					{
						AudioItem nextItem = this.playlist.getItem(listRow);
						if (nextItem != null)
						{
							// A row with no title and no uri gives an empty description, so the
							// station-name text is used.
							String description = describeTrack(nextItem);
							if (description.length() == 0)
							{
								description = getString(R.string.listening_to,
										StationNames.getName(this, this.stationId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						}

						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}

					return true;
				}

				case 6:
				{
					if (this.playlist != null)
					{
						AudioItem selectedItem = this.playlist.getItem(listRow);

						if (selectedItem != null)
						{
							selectedItem.type.isStream();
							// pendingItem must be set before showDialog(3), because
							// onPrepareDialog reads it to start the fetch.
							this.pendingItem = selectedItem;
							showDialog(3);
						}
					}

					return true;
				}

				case 14:
				case 15:
				{
					// Groups 14 and 15 both start playback of the row, the same as tapping it.
					playTrack(listRow);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();

					break;
				}

				case 16:
				{
					// Pause and stop act only when the service holds this same playlist and the
					// row is its current track; otherwise nothing is sent.
					if ((this.audioService != null) && (this.playlist != null) &&
							(this.playlist.isSameAs(this.audioService.getPlaylist()) &&
									this.playlist.isCurrentIndex(listRow)))
					{
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(this.audioService.getPauseAction(),
								null, Radio197023.this, this.audioService.getClass());
						startService(serviceIntent);
					}

					break;
				}

				case 17:
				{
					if ((this.audioService != null) && (this.playlist != null) &&
							(this.playlist.isSameAs(this.audioService.getPlaylist()) &&
									this.playlist.isCurrentIndex(listRow)))
					{
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(this.audioService.getStopAction(),
								null, Radio197023.this, this.audioService.getClass());
						startService(serviceIntent);
					}

					break;
				}

				case 18:
				{
					if ((this.audioService != null) && (this.playlist != null))
					{
						boolean changed = false;

						// A row that is playing is stopped first, then its cache count is set to
						// 0; any other row only needs the cache service.
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
								this.playlist.isCurrentIndex(listRow))
						{
							// Stop playback of the item before removing it from the cache

							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							this.audioService.stopPlayback();

							if (this.cacheService != null)
							{
								this.cacheService.setCount(this.playlist.getUri(listRow), 0);
							}

							changed = true;
						}

						else if (this.cacheService != null)
						{
							this.cacheService.setCount(this.playlist.getUri(listRow), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
							{
								// The adapter is refreshed only when a count was actually reset.
								adapter.notifyDataSetChanged();
								break;
							}
						}
					}

					break;
				}

				case 13:
				{
					if (this.playlist != null && this.cacheService != null)
					{
						AudioItem selectedItem = this.playlist.getItem(listRow);
						if (selectedItem != null)
						{
							// Needs both a playlist and the bound cache service; otherwise nothing
							// happens.
							this.cacheService.cancelDownload(selectedItem.uri);
						}
					}

					break;
				}

				case 12:
				{
					if (this.playlist != null)
					{
						AudioItem selectedItem = this.playlist.getItem(listRow);

						// Only downloadable, non-stream items can be cached.
						if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isStream())
						{
							if (this.cacheService != null)
							{
								// Bound service gets a direct call; otherwise the cache service is
								// started with a DOWNLOAD intent carrying the uri and autoplay
								// false.
								this.cacheService.download(selectedItem.uri);
							}

							else
							{
								// Start cache service with a download request

								intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}

					break;
				}

				case 11:
				{
					if (this.playlist != null)
					{
						AudioItem selectedItem = this.playlist.getItem(listRow);

						if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isStream())
						{
////////////////////////////////////////////////////////////////////////////////////////////////////
							// Make pending intent for auto play

							int requestCode = IdGenerator.next();
							// requestCode comes from IdGenerator.next() so each PendingIntent gets
							// its own code; with flags 0, a second PendingIntent whose code and
							// intent matched an earlier one would reuse that one and its extras,
							// such as an older TRACK_INDEX.
							Playlist playlist = this.playlist;

							// Start playing if download is successful

							String itemTitle = selectedItem.title;
							intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this,
									AudioService.class);

							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", listRow);
							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

							if (playlist != null)
							{
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", playlist.id);
							}

							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
									Radio197023_PlaylistManager.getActionPrefix());

							if ((itemTitle != null) && !itemTitle.isEmpty())
							{
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", itemTitle);
							}

							// The playlist load request is attached as a PendingIntent too, naming
							// the same JSON file loadPlaylist uses, with its own fresh request
							// code.
							Intent loadIntent = Radio197023_PlaylistManager.createLoadIntent(this,
									"Radio197023_playlist.json");

							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent autoplayPendingIntent =
									PendingIntent.getService(this, requestCode,
											intent, 0);

////////////////////////////////////////////////////////////////////////////////////////////////////
							// Download item for playback

							if (autoplayPendingIntent != null)
							{
								if (this.cacheService != null)
								{
									// Bound: passed straight to download with the pending intent;
									// unbound: the same request goes by intent with AUTOPLAY true
									// and the pending intent as an extra.
									this.cacheService.download(selectedItem.uri, false, true,
											autoplayPendingIntent);
								}

								else
								{
									// Start cache service with a download request

									intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
									intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", autoplayPendingIntent);

									startService(intent);
								}

								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}

							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}

				case 19:
				{
					if (this.playlist != null)
					{
						AudioItem selectedItem = this.playlist.getItem(listRow);

						if (selectedItem != null)
						{
							if (this.cacheService != null)
							{
								// Delete uses the bound service when it is there, otherwise a
								// DELETE intent with the uri.
								this.cacheService.delete(selectedItem.uri);
							}

							else
							{
								intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", selectedItem.uri);

								startService(intent);
							}
						}
					}

					break;
				}

				default:
				{
					// Unknown groups go to the superclass.
					return super.onContextItemSelected(item);
				}
			}
		}

		else
		{
			return super.onContextItemSelected(item);
		}

		// Every group that breaks out of the switch counts as handled.
		return true;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Event handlers
////////////////////////////////////////////////////////////////////////////////////////////////////

	@SuppressWarnings("ConstantConditions")
	@Override

	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				if (this.audioService != null)
				{
					// The service is given this playlist before the play action, and the track
					// index is the playlist's current one, or 0 without a playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					Intent serviceIntent =
							new Intent(this.audioService.getPlayAction(),
									null, Radio197023.this,
									this.audioService.getClass());

					serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);

					serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

					startService(serviceIntent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}

			else if (viewId == R.id.pause)
			{
				if (this.audioService != null)
				{
					Intent serviceIntent = new Intent(this.audioService.getPauseAction(),
							null, Radio197023.this, this.audioService.getClass());
					startService(serviceIntent);
				}
			}

			else if (viewId == R.id.stop)
			{
				if (this.audioService != null)
				{
					Intent serviceIntent = new Intent(this.audioService.getStopAction(),
							null, Radio197023.this, this.audioService.getClass());
					startService(serviceIntent);
				}
			}

			else if (viewId == R.id.prev)
			{
				// When the service plays this list it moves to the previous track itself;
				// otherwise only the local current index moves and the rows are redrawn, without
				// playing.
				if (isPlayingThisPlaylist())
				{
					Intent serviceIntent = new Intent(this.audioService.getPreviousAction(),
							null, this, this.audioService.getClass());
					startService(serviceIntent);
				}

				else if (this.playlist != null)
				{
					this.playlist.previous();

					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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

			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent serviceIntent = new Intent(this.audioService.getNextAction(),
							null, Radio197023.this, this.audioService.getClass());
					startService(serviceIntent);
				}

				else if (this.playlist != null)
				{
					// MANUAL is the advance reason passed for a user tap.
					this.playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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

			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}

				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}

			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
				// counts as OFF, so the first tap asks for ONE_TRACK.
				switch ((this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
					{
						break;
					}
				}
			}
		}
	}

	@Override

	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
		// ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Handle screen orientation
////////////////////////////////////////////////////////////////////////////////////////////////////

	private int lastRotation = -1;

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Audio cache
////////////////////////////////////////////////////////////////////////////////////////////////////

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override

		public void onServiceConnected(ComponentName className, IBinder baseBinder)
		{
			// The binder is the app's ServiceBinder; its serviceReference yields the service
			// object.
			Radio197023.this.cacheService = (AudioCacheService) ((ServiceBinder)
					baseBinder).serviceReference.get();
			Radio197023.this.cacheBound = true;

////////////////////////////////////////////////////////////////////////////////////////////////////
			// Access cache data

			AudioCacheService svc = Radio197023.this.cacheService;

			// The merge from audio_cache.dat runs before setCacheFile names this activity's own
			// file; updateCacheState then rescans the list now that the service is reachable.
			svc.mergeFrom("audio_cache.dat");
			svc.setCacheFile("Radio197023_cache.dat");
			updateCacheState();
		}

		@Override

		public void onServiceDisconnected(ComponentName className)
		{
			Radio197023.this.cacheService = null;
			// The cache session goes with the service.
			Radio197023.this.cacheSession = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override

		public void onReceive(Context context, Intent intent)
		{
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Cache synchronization
////////////////////////////////////////////////////////////////////////////////////////////////////

	// Runs the cache sync task again, in place of one still running
	private void updateCacheState()
	{
		// An AsyncTask runs only once, so a new task is made for each scan; the old one is
		// cancelled so its result is dropped.
		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
		}
		this.cacheTask = new CacheSyncTask();
		// The activity reference must be set before execute, since doInBackground reads the
		// playlist and services through it.
		this.cacheTask.activity = this;
		this.cacheTask.execute();
	}

	/**
	 * Walks every playlist item against the cache service's record and corrects states; returns
	 * Boolean true when anything changed so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio197023 activity;

		@Override

		protected final void onCancelled()
		{
		}

		@Override

		protected final Object doInBackground(Object[] params)
		{
			// Fields are copied once at the start, so the scan works with the playlist and
			// services as they were when it began.
			Playlist playlist = this.activity.playlist;
			AudioCacheService cache = this.activity.cacheService;
			AudioService audioService = this.activity.audioService;
			boolean changed = false;

			if ((playlist != null) && (cache != null))
			{
				// Storage and network checks run once per scan, not per item.
				boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				boolean online = NetworkState.isAvailable();

				if (audioService != null)
				{
////////////////////////////////////////////////////////////////////////////////////////////////////
					// Service is up; sync cache states with playback

					boolean playingThisPlaylist = playlist.
							isSameAs(audioService.getPlaylist());

					// Find current item

					AudioItem currentItem;

					// For another playlist AudioItem.empty() stands in as the current item, so no
					// row is treated as current.
					if (playingThisPlaylist)
					{
						currentItem = audioService.getCurrentItem();
					}

					else
					{
						currentItem = AudioItem.empty();
					}

					// Scan playlist

					final int n = playlist.size();

					// The loop stops early once the task is cancelled.
					for (int i = 0; (i < n) && !this.isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String fileName = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							if (cache.contains(fileName))
							{
								// Get cache state

								CacheItem status = cache.getItem(fileName);

								// A cached entry whose file is gone, or whose storage is
								// unmounted, loses its downloaded flag.
								if (status.cached)
								{
									if (!(storageMounted && this.activity.cachedFileExists(status.fileName)))
									{
////////////////////////////////////////////////////////////////////////////////////////////////////
										// Item claims to be on external storage, but it isn't

										cache.setDownloaded(fileName, false);
										changed = true;
									}
								}

								else if (status.state == CacheItem.
										CacheState.DOWNLOADED)
								{
									// A DOWNLOADED entry not flagged as cached is checked against
									// the file: present sets it cached, missing drops it to NONE;
									// changed is set in both cases.
									if (storageMounted && this.activity.cachedFileExists(status.fileName))
									{
////////////////////////////////////////////////////////////////////////////////////////////////////
										// Downloaded item is actually on external storage

										cache.setDownloaded(fileName,
												true);
									}

									else
									{
										cache.setState(fileName,
												CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								final CacheItem.CacheState cacheState = status.state;

								// Queued downloads are handed to the cache again only when online,
								// and only for downloadable non-stream items.
								if (online && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isStream())
									{
										// Put the download on the queue

										cache.download(item.uri);
									}
								}

								else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING mark on a row that is not the
									// service's current track of this list becomes STOPPED.
									if (!playingThisPlaylist || !isCurrent)
									{
										cache.setState(fileName,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current row takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped service leaves
							// it alone. This runs even when the item had no cache entry.
							if (playingThisPlaylist && isCurrent)
							{
								// Show correct state for active item

								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cache.setState(fileName,
												CacheItem.CacheState.STREAMING);
									}

									else
									{
										cache.setState(fileName,
												CacheItem.CacheState.PLAYING);
									}

									changed = true;
								}

								else if (audioService.isPaused())
								{
									cache.setState(fileName,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}

				else
				{
////////////////////////////////////////////////////////////////////////////////////////////////////
					// No service; only check storage locations

					final int n = playlist.size();

					// Without the audio service only the storage checks are repeated; play states
					// are left untouched.
					for (int i = 0; (i < n) && !this.isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String fileName = item.uri;

							if (cache.contains(fileName))
							{
								// Get cache state

								CacheItem status = cache.getItem(fileName);

								if (status.cached)
								{
									if (!(storageMounted && this.activity.cachedFileExists(status.fileName)))
									{
////////////////////////////////////////////////////////////////////////////////////////////////////
										// Item claims to be on external storage, but it isn't

										cache.setDownloaded(fileName, false);
										changed = true;
									}
								}

								else if (status.state == CacheItem.
										CacheState.DOWNLOADED)
								{
									if (storageMounted && this.activity.cachedFileExists(status.fileName))
									{
										// Downloaded item is actually on external storage

										cache.setDownloaded(fileName,
												true);
									}

									else
									{
										cache.setState(fileName,
												CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}

			else if (playlist != null)
			{
				AudioCacheService svc = this.activity.cacheService;
			}

			// Boxed so onPostExecute can cast it back.
			return new Boolean(changed);
		}

		@Override

		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			// Redraws only for an uncancelled scan that changed something.
			if (!this.isCancelled() && changed)
			{
				if (this.activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private boolean cachedFileExists(String path)
	{
		AudioCacheService cache = this.cacheService;
		// False for a null or empty path or with no cache service; otherwise the path is resolved
		// by getFilePath and checked on disk.
		return (cache != null) && (path != null) && (path.length() > 0) &&
				new File(cache.getFilePath(path)).exists();
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Set playlist or player options
////////////////////////////////////////////////////////////////////////////////////////////////////

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Apply to playlist, present and past

		if (this.playlist != null)
		{
			// Shuffle goes to this playlist and to the service's playlist, which may be the same
			// object, then is stored as the enum name under PLAYLIST_MODE for getShuffleMode to
			// read back with valueOf.
			this.playlist.shuffleMode = shuffleMode;
		}

		Playlist lastPlaylist;

		if (this.audioService != null)
		{
			lastPlaylist = this.audioService.getPlaylist();
		}

		else
		{
			lastPlaylist = null;
		}

		if (lastPlaylist != null)
		{
			lastPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences sharedPreferences = getPrefs();

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the stored mode is in place before any later
				// read.
				prefsEditor.commit();
			}
		}

		// Menu items pass null and show no toast; the indicator taps pass a message.
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Apply to playlist, present and past

		if (this.audioService != null)
		{
			// The service is told first through setRepeatMode, then this playlist; the stored
			// REPEAT_MODE is what PlaylistManagerReceiver applies to a newly loaded list.
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}

		SharedPreferences sharedPreferences = getPrefs();

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// Reuse one toast so messages replace each other

			if (this.toast == null)
			{
				// A single toast is reused, so quick taps replace the shown text instead of
				// queueing several toasts.
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Playing
////////////////////////////////////////////////////////////////////////////////////////////////////

	private void playTrack(int position)
	{
////////////////////////////////////////////////////////////////////////////////////////////////////
		// Set current track to desired position

		if (this.playlist != null)
		{
			// The current index is set first so the adapter and later saves see the new row.
			this.playlist.setCurrentIndex(position);
		}

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Get selected item

		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		AudioItem selectedItem = null;

		if (adapter != null)
		{
			// The item comes from the adapter, so nothing plays before refreshPlaylistView has
			// created it.
			selectedItem = adapter.getItem(position);
		}

		if (selectedItem != null)
		{
			// Without a bound service nothing is started; the index change above still stands.
			if (this.audioService != null)
			{
////////////////////////////////////////////////////////////////////////////////////////////////////
				// Update audio service playlist

				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);

////////////////////////////////////////////////////////////////////////////////////////////////////
				// Start playing desired item

				Intent serviceIntent = new Intent(this.audioService.getPlayAction(),
						null, Radio197023.this, this.audioService.getClass());

				// The play action carries only the row; the service already has this playlist from
				// setPlaylist.
				serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
				startService(serviceIntent);
				// Clearing the view reference makes the next updatePlaybackUi rewrite the title.
				this.trackTitleView = null;

////////////////////////////////////////////////////////////////////////////////////////////////////
				// Update UI

				if (!this.serviceBound)
				{
					// Not bound yet: the same intent binds, and onServiceConnected updates the UI
					// once it arrives.
					this.serviceStarting = true;
					bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
				}

				else
				{
					updatePlaybackUi();
				}

			}

		}
	}

	private void setAsRingtone(int position, int type)
	{
		// External storage must be mounted; otherwise a toast names the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				AudioItem selectedItem;

				if (this.playlist.isValidIndex(position))
				{
					selectedItem = this.playlist.getItem(position);
				}

				else
				{
					selectedItem = null;
				}

				if (selectedItem != null)
				{
					// Live streams are refused as sounds.
					if (selectedItem.type.isStream())
					{
						// Streams can't be used as sounds

						String unableToSet = getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(type));

						Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
					}

					else
					{
						// Type 1, ringtone, is refused on devices without telephony.
						if (!hasTelephony() && (type == 1))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}

						else
						{
							// Send item to service to set as desired sound

							Intent intent = new Intent(this, SetRingtoneService.class);
							// SetRingtoneService gets the item, the playlist folder and the type;
							// its result comes back as a local broadcast to SetRingtoneReceiver.
							intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
					}
				}

				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}

			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else
		{
			String unableToSet = getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(type));

			Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps 1, 2 and 4 to string resources for toasts; any other value throws.
	 * saveAsRingtoneWithPermission and onRequestPermissionsResult turn sound kind 3 into type 4
	 * before calling setAsRingtone.
	 */
	private String ringtoneTypeName(int type)
	{
		int resourceId;

		switch (type)
		{
			case 1:
			{
				resourceId = R.string.ringtone;
				break;
			}

			case 2:
			{
				resourceId = R.string.notification_sound;
				break;
			}

			case 4:
			{
				resourceId = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(resourceId);
	}

	private String describeTrack(AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			String title = item.title;

			// A titled item becomes title plus details in parentheses: title "Song", artist "A",
			// no album, year "1999" gives "Song (A, 1999)".
			if ((title != null) && (title.length() > 0))
			{
				boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
				boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
				boolean hasYear = (item.year != null) && (item.year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					// Append available details in parentheses, separated by commas

					String details = "";

					if (hasArtist)
					{
						details = item.artist;
					}

					if (hasAlbum)
					{
						// Each detail is preceded by ", " only when an earlier one was added.
						details = hasArtist ? details + ", " + item.album : item.album;
					}

					if (hasYear)
					{
						details = (hasArtist || hasAlbum) ? details + ", " + item.year : item.year;
					}

					title = title + " (" + details + ")";
				}

				if (item.hasShareableUri())
				{
					// title is non-empty in this branch, so a space always separates it from the
					// uri, as in "Song (A, 1999) u".
					description = ((title.length() > 0) ? title + " " : title) + item.uri;
				}

				else
				{
					description = title;
				}
			}

			else if ((item.uri != null) && (item.uri.length() > 0))
			{
				// Untitled items are described by their uri alone; with neither, the result is
				// empty.
				description = item.uri;
			}
		}

		// A non-empty description is wrapped in the listening_to string. An empty one is returned
		// as is.
		return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Analytics
////////////////////////////////////////////////////////////////////////////////////////////////////

	private static String getAnalyticsEvent()
	{
		// Always "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Audio service binding
////////////////////////////////////////////////////////////////////////////////////////////////////

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override

		public void onServiceConnected(ComponentName className, IBinder baseBinder)
		{
			// Binding completed; serviceStarting stays set until onStop clears it together with
			// serviceBound.
			Radio197023.this.audioService = (AudioService) ((ServiceBinder) baseBinder).serviceReference.get();
			Radio197023.this.serviceBound = true;

			updatePlaybackUi();

////////////////////////////////////////////////////////////////////////////////////////////////////
			// Make sure blink timer knows what state we are in

			if ((Radio197023.this.audioService != null) && isPlayingThisPlaylist() &&
					(Radio197023.this.audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (Radio197023.this.blinkTimer != null)
				{
					// A service paused on this playlist restarts the blinking elapsed time.
					Radio197023.this.blinkTimer.start();
				}
			}

////////////////////////////////////////////////////////////////////////////////////////////////////
			// Sync playlist with service playlist

			if ((Radio197023.this.playlist != null) && (Radio197023.this.audioService != null))
			{
				Playlist runningList = Radio197023.this.audioService.getPlaylist();

				// A service with a non-empty list that is the same as this one takes over: the
				// activity and adapter use the service's instance so index and state are shared. A
				// different non-empty list is left alone; an empty or missing one is replaced with
				// this playlist.
				if ((runningList != null) && (runningList.size() != 0))
				{
					if (Radio197023.this.playlist.isSameAs(runningList))
					{
						// Use service playlist in this activity

						Radio197023.this.playlist = runningList;
						Radio197023.this.audioService.playerType = 3;
						Radio197023.this.audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter)
								Radio197023.this.recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(runningList);
						}
					}
				}

				else
				{
					// No service playlist; set it

					Radio197023.this.audioService.setPlaylist(Radio197023.this.playlist);
					Radio197023.this.audioService.playerType = 3;
					Radio197023.this.audioService.setAutoPlay(false);
				}

				// A requested track plays only if the service is stopped, or paused on another
				// playlist, so playback already going on here is not restarted; the request is
				// consumed either way and the return skips autoPlayPending.
				if (Radio197023.this.autoPlayTrack >= 0)
				{
					if (Radio197023.this.audioService.isStopped() ||
							(Radio197023.this.audioService.isPaused() && !Radio197023.this.playlist.isSameAs(Radio197023.this.audioService.getPlaylist())))
					{
						Radio197023.this.playTrack(Radio197023.this.autoPlayTrack);
					}
					Radio197023.this.autoPlayTrack = -1;
					Radio197023.this.autoPlayPending = false;
					return;
				}

				if (Radio197023.this.autoPlayPending)
				{
					// Otherwise a pending autoplay starts row 0.
					Radio197023.this.playTrack(0);
					Radio197023.this.autoPlayPending = false;
				}
			}
		}

		@Override

		public void onServiceDisconnected(ComponentName className)
		{
			// audioService is not cleared here; it is kept until onDestroy.
			Radio197023.this.serviceBound = false;
		}
	};

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Audio service receiver
////////////////////////////////////////////////////////////////////////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override

		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are acted on only while the service holds this playlist; with no service
			// or playlist everything is ignored.
			String action = intent.getAction();

////////////////////////////////////////////////////////////////////////////////////////////////////
			// Ignore broadcasts about other playlists

			if (!isPlayingThisPlaylist())
			{
				return;
			}

////////////////////////////////////////////////////////////////////////////////////////////////////
			// Handle broadcast from AudioService

			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action))
			{
				AudioService.PlaybackState playbackState;

				String stateName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

				// valueOf throws for a null or unknown state name, so the service must send one of
				// the enum names.
				playbackState = AudioService.PlaybackState.valueOf(stateName);

				switch (playbackState)
				{
					case Preparing:
					{
						// Initialize UI to show track but no progress for new item

						if (Radio197023.this.audioService != null)
						{
							// Preparing shows the new title and the pause button, and resets the
							// seek bar and time to 0:00.
							setTitleText(Radio197023.this.audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

////////////////////////////////////////////////////////////////////////////////////////////////////
						// Stop blinking

						if ((Radio197023.this.blinkTimer != null) &&
								(Radio197023.this.timeCurrentView != null))
						{
							Radio197023.this.blinkTimer.stop();
							Radio197023.this.timeCurrentView.setVisibility(View.VISIBLE);
						}

////////////////////////////////////////////////////////////////////////////////////////////////////
						// Reset progress

						if (Radio197023.this.seekBar != null)
						{
							Radio197023.this.seekBar.setProgress(0);
						}

						setElapsedText("0:00");
						break;
					}

					case Stopped:
					{
////////////////////////////////////////////////////////////////////////////////////////////////////
						// Reset SeekBar

						if (Radio197023.this.seekBar == null)
						{
							Radio197023.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (Radio197023.this.seekBar != null)
						{
							Radio197023.this.seekBar.setProgress(0);
						}

						setElapsedText("0:00");
						// Stopped resets progress and shows the play button.
						updatePlayPauseButtons(false);

////////////////////////////////////////////////////////////////////////////////////////////////////
						// Stop blinking

						if ((Radio197023.this.blinkTimer != null) &&
								(Radio197023.this.timeCurrentView != null))
						{
							Radio197023.this.blinkTimer.stop();
							Radio197023.this.timeCurrentView.setVisibility(View.VISIBLE);
						}

						// The title is blanked unless it already reads no_track.
						if (Radio197023.this.statusText != null && !Radio197023.this.statusText.
								equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}

						break;
					}

					case Playing:
					{
						// Playing also restarts the progress loop through updatePlaybackUi.
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						// Stop blinking

						if ((Radio197023.this.blinkTimer != null) &&
								(Radio197023.this.timeCurrentView != null))
						{
							Radio197023.this.blinkTimer.stop();
							Radio197023.this.timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;
					}

					case Paused:
					{
						// Paused shows the play button and starts blinking the elapsed time.
						updatePlayPauseButtons(false);

						if (Radio197023.this.blinkTimer != null)
						{
							Radio197023.this.blinkTimer.start();
						}

						break;
					}

					default:
					{
						break;
					}
				}

////////////////////////////////////////////////////////////////////////////////////////////////////
				// Update data in adapter

				RecyclerView.Adapter adapter = Radio197023.this.recyclerView.getAdapter();
				// After any state change the rows are redrawn and the cache states resynced.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				updateCacheState();
			}

			else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action))
			{
////////////////////////////////////////////////////////////////////////////////////////////////////
				// Update seek bar and elapsed time display with latest progress

				if (Radio197023.this.seekBar == null)
				{
					Radio197023.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
				}

				if (Radio197023.this.seekBar != null)
				{
					// The position extra moves the seek bar and the elapsed text; without a seek
					// bar only the text is updated.
					int progress = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					Radio197023.this.seekBar.setProgress(progress);
					setElapsedText(TimeFormatter.format(progress));
				}

				else
				{
					int progress = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					setElapsedText(TimeFormatter.format(progress));
				}
			}

			else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped a real text is
				// replaced by a blank title, unless the title currently reads no_track.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}

				else if ((Radio197023.this.audioService != null) &&
						(Radio197023.this.audioService.getState() == AudioService.
								PlaybackState.Stopped))
				{
					if ((Radio197023.this.statusText != null) && !Radio197023.
							this.statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}

				setTitleText(text);
			}

			else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action))
			{

			}

			else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
			{
////////////////////////////////////////////////////////////////////////////////////////////////////
				// Show the error message

				String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					// An error message, when present, replaces the title text.
					setTitleText(errorMessage);
				}
			}
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	// SetRingtoneService receiver
////////////////////////////////////////////////////////////////////////////////////////////////////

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

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Playlist
////////////////////////////////////////////////////////////////////////////////////////////////////

	private void loadPlaylist(long maxMillisecs)
	{
		// Asks the manager to load Radio197023_playlist.json if it is not older than maxMillisecs;
		// the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED leads to
		// expandPlaylist.
		Intent expandIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio197023.PlaylistManager.action.LOAD",
				null, this,
				Radio197023_PlaylistManager.class);

		expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
				"Radio197023_playlist.json");
		expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisecs);
		startService(expandIntent);
	}

	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio197023.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio197023_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio197023/radio_playlist_416339_432666_197023";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		// setLoadedPlaylist gets a playlist built from the expander's name, source, modes and
		// owner before the EXPAND intent is sent; the resource ids of the four track arrays travel
		// as extras.
		Radio197023_PlaylistManager.setLoadedPlaylist(expander.build());

		expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio197023_track_files);

		expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio197023_track_titles);

		expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio197023_track_descriptions);

		expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio197023_track_types);

		expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
				"Radio197023_playlist.json");
		// The expanded list is saved to the same JSON file that loadPlaylist reads.
		expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The indicator stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
		startRefreshing();
	}

	private void savePlaylist()
	{
		Intent expandIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio197023.PlaylistManager.action.SAVE",
				null, this,
				Radio197023_PlaylistManager.class);

		expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
				"Radio197023_playlist.json");

		// The current list is handed over before the SAVE intent is sent.
		Radio197023_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(expandIntent);
	}

	@SuppressWarnings("all")

	private void refreshPlaylistView()
	{
		if (this.recyclerView == null)
		{
			return;
		}

		if (this.recyclerView.getAdapter() == null)
		{
			// The adapter is created once, with this activity as click and context-menu listener
			// and the row layout for this station; later calls only swap the playlist.
			this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist,
					R.layout.audio_list_row_radio197023));
		}

		else
		{
			AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		// Each new list gets a fresh cache scan.
		updateCacheState();

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Scroll to same position as last time

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null)
		{
			// listIndex is the row savePlaybackState stored; 0 when none was saved.
			int listIndex = preferences.getInt("listIndex", 0);

			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Start autoplay if requested

		if ((this.playlist != null) && (this.audioService != null))
		{
			boolean playingThisPlaylist;

			// Same autoplay rules as onServiceConnected; whichever runs first with both a list and
			// the service consumes the request.
			if (this.autoPlayTrack >= 0)
			{
				playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !playingThisPlaylist))
				{
					playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
				this.autoPlayPending = false;
			}

			else if (this.autoPlayPending)
			{
				playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !playingThisPlaylist))
				{
					playTrack(0);
				}

				this.autoPlayPending = false;
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		boolean playingThisPlaylist;

		// False when either side is missing; otherwise isSameAs decides.
		if ((this.audioService == null) || (this.playlist == null))
		{
			playingThisPlaylist = false;
		}

		else
		{
			Playlist runningPlaylist = this.audioService.getPlaylist();
			playingThisPlaylist = this.playlist.isSameAs(runningPlaylist);
		}

		return playingThisPlaylist;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Preferences access
////////////////////////////////////////////////////////////////////////////////////////////////////

	private SharedPreferences getPrefs()
	{
		// A named file, so these modes are shared beyond this activity; listIndex and playback
		// state go to getPreferences, which is per activity.
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences sharedPreferences = getPrefs();
		String savedMode = (sharedPreferences != null) ? sharedPreferences.getString("PLAYLIST_MODE", null) : null;

		if (savedMode != null)
		{
			// A stored name is turned back with valueOf; with none, the mode comes from this
			// playlist, then the service, then SEQUENTIAL.
			playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (playlistMode == null)
		{
			if (this.playlist != null)
			{
				playlistMode = this.playlist.shuffleMode;
			}

			else if (this.audioService != null)
			{
				playlistMode = this.audioService.getShuffleMode();
			}

			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	private void savePlaybackState()
	{
////////////////////////////////////////////////////////////////////////////////////////////////////
		// Save list position and playback state to preferences

		if (this.layoutManager != null)
		{
			// First completely visible row; NO_POSITION, when no row is fully visible or the list
			// is empty, is stored as 0.
			int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();

			if (pos == RecyclerView.NO_POSITION)
			{
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", pos);

					if (this.playlist != null)
					{
						// State name and current index are stored only with a playlist.
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Utility methods
////////////////////////////////////////////////////////////////////////////////////////////////////

	private void applyThemeColors(int swatchColor)
	{
////////////////////////////////////////////////////////////////////////////////////////////////////
		// Get color for icons

		if (swatchColor == -1)
		{
			int themeId;
			// With no swatch (-1), the icon color is the text color of the toolbar theme when the
			// theme attribute resolves; otherwise the previous color stays.
			themeId = ThemeUtils.getThemeResId(Radio197023.this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				// Swatch not available from app bar; use color from theme instead

				Context color = ThemeUtils.getThemedContext(this, themeId);
				this.iconColor = ThemeUtils.getTextColor(color);
			}
		}

		else
		{
			// A swatch color, such as the titleTextId passed from onToolbarSwatchReady, is used
			// directly.
			this.iconColor = swatchColor;
		}

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Choose matching color for secondary icons

		this.secondaryIconColor = this.iconColor;

		int themeId = ThemeUtils.getThemeResId(Radio197023.this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			Context color = ThemeUtils.getThemedContext(this, themeId);
			// secondaryIconColor takes the theme's accent, with iconColor passed along to
			// getAccentColor.
			this.secondaryIconColor = ThemeUtils.getAccentColor(color, this.iconColor);
		}

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Color icons

		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null)
		{
			// SRC_IN paints the icon's opaque pixels in iconColor, keeping its shape.
			imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(this.iconColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(this.iconColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);

		if (imageView != null)
		{
			imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlaybackUi()
	{
		// Nothing is changed unless the service is bound and holds this playlist.
		if ((this.audioService != null) && isPlayingThisPlaylist())
		{
			if (this.audioService.hasTrack())
			{
				// The title is only set when the view reference was dropped, as after onStop or
				// playTrack.
				if (this.trackTitleView == null)
				{
					setTitleText(this.audioService.getNowPlayingText());
				}

				int progress = this.audioService.getPosition();

				// Position -1 shows 0:00.
				if (progress != -1)
				{
					setElapsedText(TimeFormatter.format(progress));
				}

				else
				{
					setElapsedText("0:00");
				}

				if (this.audioService.isPlaying())
				{
					if (this.timeCurrentView != null)
					{
						// Starts the once-per-second progress loop. progressRunnable keeps posting
						// itself while playing. A pending tick is dropped first.
						this.timeCurrentView.removeCallbacks(this.progressRunnable);
						this.timeCurrentView.postDelayed(this.progressRunnable, 1000l);
					}
				}
			}

			else
			{
				setElapsedText("0:00");
			}

			// Buttons follow isPlaying even when the service has no track.
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	private void setElapsedText(String elapsedText)
	{
		if (this.timeCurrentView == null)
		{
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (this.timeCurrentView != null)
		{
			this.timeCurrentView.setText(elapsedText);
		}
	}

	private void setTitleText(String title)
	{
		// statusText is kept even if the view is missing, so it is saved and restored with the
		// instance.
		Radio197023.this.statusText = title;

		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(title);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while playing this playlist; any other case shows play.
		boolean playingThisPlaylist = (playing && isPlayingThisPlaylist());

		if (this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			if (playingThisPlaylist)
			{
				this.playButton.setVisibility(View.GONE);
			}

			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			if (playingThisPlaylist)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}

			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Timers and alarms
////////////////////////////////////////////////////////////////////////////////////////////////////

	// Blinker

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override

		public void run()
		{
			// Each blink tick flips the elapsed time between VISIBLE and INVISIBLE; the places
			// that stop blinking set it back to VISIBLE.
			if (Radio197023.this.timeCurrentView != null)
			{
				Radio197023.this.timeCurrentView.setVisibility(Radio197023.this.toggleFlag ?
						View.VISIBLE : View.INVISIBLE);

				Radio197023.this.toggleFlag = !Radio197023.this.toggleFlag;
			}
		}
	});

	// Progress indicator

	private Runnable progressRunnable = new Runnable()
	{
		@Override

		public void run()
		{
			int progress;

			// Does nothing without a service, which also ends the loop.
			if (Radio197023.this.audioService != null)
			{
////////////////////////////////////////////////////////////////////////////////////////////////////
				// Update progress bar

				final boolean hasSeekBar;

				if (Radio197023.this.seekBar != null)
				{
					hasSeekBar = true;
				}

				else
				{
					hasSeekBar = false;
				}

				// Position -1 shows 0:00 and is passed to the seek bar as is.
				progress = Radio197023.this.audioService.getPosition();

				if (progress != -1)
				{
					if (hasSeekBar)
					{
						Radio197023.this.seekBar.setProgress(progress);
					}

					setElapsedText(TimeFormatter.format(progress));
				}

				else
				{
					if (hasSeekBar)
					{
						Radio197023.this.seekBar.setProgress(progress);
					}

					setElapsedText("0:00");
				}

				// Reschedules itself after 1000 ms only while playing, on the seek bar if there is
				// one, else on the time view, so a pause or stop ends the loop.
				if (Radio197023.this.audioService.isPlaying())
				{
					if (hasSeekBar)
					{
						Radio197023.this.seekBar.postDelayed(Radio197023.this.progressRunnable, 1000l);
					}

					else
					{
						Radio197023.this.timeCurrentView.postDelayed(Radio197023.this.progressRunnable, 1000l);
					}
				}
			}
		}
	};

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Show track info
////////////////////////////////////////////////////////////////////////////////////////////////////

	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// Task state is cleared at once; the dialog work is posted to the main handler because
		// this can be called from inside onPrepareDialog.
		this.infoTask = null;
		this.pendingItem = null;

		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override

				public void run()
				{
					// The progress dialog is removed before the info dialog is shown.
					removeDialog(3);

////////////////////////////////////////////////////////////////////////////////////////////////////
					// Fill in track information

					if ((info != null) && (info != TrackInfo2.empty()))
					{
						// With info, the title gains the song title after a blank line, as
						// "Station" plus two line separators plus "Song"; a non-zero status reads
						// online, and the listener and bitrate lines follow.
						String nl = System.getProperty("line.separator");
						Radio197023.this.trackInfoTitle = (info.getSongTitle().length() > 0) ?
								item.title + nl + nl + info.getSongTitle() : item.title;
						// status not 0 reads as online. Listener counts and bitrate follow,
						// one per line.
						Radio197023.this.
								trackInfoShoutcast = getString((info.status != 0) ?
								R.string.metadata_status_online : R.string.metadata_status_offline) +
								nl + getString(R.string.metadata_current_listeners, info.currentListeners,
								info.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners,
								info.peakListeners) + nl + getString(R.string.metadata_max_listeners,
								info.maxListeners) + nl + getString(R.string.metadata_bitrate,
								info.bitrate);
					}

					else
					{
						Radio197023.this.trackInfoTitle = item.title;
						Radio197023.this.trackInfoShoutcast = "";
					}

					// Artist, album and year are always blank on this path, so those sections are
					// hidden; the description is the item's own.
					Radio197023.this.trackInfoArtist = "";
					Radio197023.this.trackInfoAlbum = "";
					Radio197023.this.trackInfoYear = "";
					Radio197023.this.trackInfoDescription = item.description;

////////////////////////////////////////////////////////////////////////////////////////////////////
					// Make sure we start showing info from the start

					Radio197023.this.trackInfoScrollY = 0;
					// showingTrackInfo must be true before showDialog(2), because onPrepareDialog
					// fills the views only when it is set.
					Radio197023.this.showingTrackInfo = true;
					showDialog(2);

					// A live stream that gave no info is remembered in lastBadHtml, so the next
					// request for that uri skips the query through isNewHtml.
					if (Radio197023.this.isNewHtml(item.uri) && item.type.isLiveStream()
							&& (info == null || info == TrackInfo2.empty()))
					{
						Radio197023.this.lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	// The track info helpers (TrackInfoReadyListener, ShowDefaultTrackInfoRunnable) call these
	// while they fill the info dialog's fields
	void clearTrackInfoState()
	{
		// Drops the task reference once it has reported.
		this.infoTask = null;
	}

	void refreshTrackInfoView()
	{
		// Forgets the item whose info was asked for.
		this.pendingItem = null;
	}

	void updateTrackInfoFields()
	{
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		this.trackInfoScrollY = 0;
	}

	/**
	 * Null never counts as new; any uri other than the recorded one does.
	 */
	private boolean isNewHtml(String html)
	{
		// A stream is worth querying unless it failed last time

		return (html != null) && !html.equals(Radio197023.this.lastBadHtml);
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Ringtone storage access
////////////////////////////////////////////////////////////////////////////////////////////////////

	private boolean hasTelephony()
	{
		// Assumed available when no TelephonyManager is returned; only PHONE_TYPE_NONE reports no
		// telephony.
		boolean telephonyAvailable = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null)
		{
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				telephonyAvailable = false;
			}
		}

		return telephonyAvailable;
	}

	private void saveAsRingtoneWithPermission(int sound, int position)
	{
		// The choice is stored first so the permission answer, which arrives later, knows what to
		// set.
		this.pendingType = sound;
		this.pendingPosition = position;

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Check for write permission

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
////////////////////////////////////////////////////////////////////////////////////////////////////
			// Decide how to request permission

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Cancelling the explanation dialog forgets the choice.
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface dialog)
					{
						Radio197023.this.pendingType = -1;
						Radio197023.this.pendingPosition = -1;
					}
				};

				DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// pendingType, 1, 2 or 3, is the request code, which
							// onRequestPermissionsResult switches on.
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Ask for permission

								ActivityCompat.requestPermissions(Radio197023.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Radio197023.this.pendingType);

								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								Radio197023.this.pendingType = -1;
								Radio197023.this.pendingPosition = -1;

								break;
							}
						}
					}
				};

////////////////////////////////////////////////////////////////////////////////////////////////////
				// Show dialog explaining why permission to write to storage is needed

				showConfirmDialog(getString(R.string.file_save_permission_request),
						click, cancel);
			}

			else
			{
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						sound);
			}
		}

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Have permission, just use it

		else
		{
			// Sound kinds 1 and 2 pass through as types 1 and 2; kind 3 becomes type 4, the alarm
			// type ringtoneTypeName names. The pending choice is cleared afterwards.
			switch (sound)
			{
				case 1:
				{
					setAsRingtone(position, 1);
					break;
				}

				case 2:
				{
					setAsRingtone(position, 2);
					break;
				}

				case 3:
				{
					setAsRingtone(position, 4);
					break;
				}

				default:break;
			}

			this.pendingType = -1;
			this.pendingPosition = -1;
		}
	}

	@Override

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound kind; a grant sets the pending row, a denial does nothing.
		// The choice is cleared in every case, including codes passed to the superclass.
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(this.pendingPosition, 1);
				}
				break;
			}

			case 2:
			{
				// Handle notification permission request

				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(this.pendingPosition, 2);
				}
				break;
			}

			case 3:
			{
				// Handle alarm permission request

				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(this.pendingPosition, 4);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		this.pendingType = -1;
		this.pendingPosition = -1;
	}

	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		// Below Android M no write-settings grant is checked, so this returns true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	@SuppressLint("InlinedApi")

	private void requestWriteSettingsPermission(int sound, int position)
	{
////////////////////////////////////////////////////////////////////////////////////////////////////
		// Save sound choice

		this.pendingType = sound;
		this.pendingPosition = position;

		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
		{
			@Override public void onCancel(DialogInterface dialog)
			{
				Radio197023.this.pendingType = -1;
				Radio197023.this.pendingPosition = -1;
			}
		};

		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
////////////////////////////////////////////////////////////////////////////////////////////////////
						// Ask for permission

						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system write-settings screen for this app's package; code 50
						// brings the return to onActivityResult.
						intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));

						startActivityForResult(intent, 50);

						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						Radio197023.this.pendingType = -1;
						Radio197023.this.pendingPosition = -1;

						break;
					}
				}
			}
		};

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Show dialog explaining why permission to write settings is needed

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				click, cancel);
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okClick,
			DialogInterface.OnCancelListener cancel)
	{
		android.support.v7.app.AlertDialog.Builder dialog =
				new android.support.v7.app.AlertDialog.Builder(this);

		// Both buttons get the same listener, which tells them apart by its which argument; the
		// cancel listener covers back presses and outside taps.
		dialog.setMessage(message).setPositiveButton(android.R.string.ok, okClick).setNegativeButton(android.R.string.cancel, okClick).setOnCancelListener(cancel).create().show();
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Set up background color
////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override

	protected void onToolbarSwatchReady(int bodyTextId, int titleTextId)
	{
////////////////////////////////////////////////////////////////////////////////////////////////////
		// Set up toolbar colors

		if (bodyTextId != -1)
		{
			// -1 means no body color; otherwise the controls bar gets it as background.
			this.toolbarColor = bodyTextId;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

////////////////////////////////////////////////////////////////////////////////////////////////////
		// Set up UI colors

		applyThemeColors(titleTextId);
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Playlist manager broadcast receiver
////////////////////////////////////////////////////////////////////////////////////////////////////

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override

		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// wasPlayingThis is worked out before this.playlist is replaced: true when the service
			// has no playlist or holds the old one.
			if ("com.seltetra.radios.de.elsalvador.Radio197023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
////////////////////////////////////////////////////////////////////////////////////////////////////
				// Playlist has been loaded; make this activity use it

				boolean wasPlayingThis = (Radio197023.this.audioService != null) &&
						((Radio197023.this.audioService.getPlaylist() == null) ||
						Radio197023.this.audioService.getPlaylist().isSameAs(
								Radio197023.this.playlist));

				SharedPreferences sharedPreferences = getPrefs();
				String savedRepeatMode = (sharedPreferences != null) ? sharedPreferences.getString("REPEAT_MODE", null) : null;
				// Stored REPEAT_MODE name, OFF when none is stored; valueOf throws on an unknown
				// name.
				Playlist.RepeatMode repeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio197023_PlaylistManager.getLoadedPlaylist();

				if (expandedPlaylist != null)
				{
					// The loaded list replaces the activity's list. Repeat mode is the stored one (OFF
					// when none is stored) and shuffle comes from getShuffleMode, whatever the saved
					// file held.
					Radio197023.this.playlist = expandedPlaylist;
					Radio197023.this.playlist.repeatMode = repeatMode;
					Radio197023.this.playlist.shuffleMode = shuffleMode;

					// setAudioPlaylist carries the service's current track into the new list
					// before the view refresh and save.
					setAudioPlaylist(Radio197023.this.playlist);

					refreshPlaylistView();
					// The loaded list is written back to the manager's file.
					savePlaylist();

					if (wasPlayingThis)
					{
						// A service that had no list, or held the old one, is given the new
						// instance.
						Radio197023.this.audioService.setPlaylist(Radio197023.this.playlist);
						Radio197023.this.audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Blink when paused

					if ((Radio197023.this.audioService != null) && isPlayingThisPlaylist() &&
							(Radio197023.this.audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (Radio197023.this.blinkTimer != null)
						{
							Radio197023.this.blinkTimer.start();
						}
					}
				}
			}

			else if ("com.seltetra.radios.de.elsalvador.Radio197023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
////////////////////////////////////////////////////////////////////////////////////////////////////
				// No saved playlist; expand it

				Radio197023.this.expandPlaylist();
			}

			else if ("com.seltetra.radios.de.elsalvador.Radio197023.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
////////////////////////////////////////////////////////////////////////////////////////////////////
				// Playlist has been expanded; make this activity use it

				boolean wasPlayingThis = (Radio197023.this.audioService != null) &&
						((Radio197023.this.audioService.getPlaylist() == null) ||
								Radio197023.this.audioService.getPlaylist().isSameAs(
										Radio197023.this.playlist));

				SharedPreferences sharedPreferences = getPrefs();
				String savedRepeatMode = (sharedPreferences != null) ? sharedPreferences.getString("REPEAT_MODE", null) : null;
				Playlist.RepeatMode repeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio197023_PlaylistManager.getLoadedPlaylist();

				if (expandedPlaylist != null)
				{
					// Same adoption as for a loaded list, without the save, since the expansion
					// request already asked the manager to save.
					Radio197023.this.playlist = expandedPlaylist;
					Radio197023.this.playlist.repeatMode = repeatMode;
					Radio197023.this.playlist.shuffleMode = shuffleMode;

					setAudioPlaylist(Radio197023.this.playlist);

					refreshPlaylistView();

					if (wasPlayingThis)
					{
						Radio197023.this.audioService.setPlaylist(Radio197023.this.playlist);
						Radio197023.this.audioService.playerType = 3;
					}
				}

				// The refresh indicator stops even when getLoadedPlaylist returns null.
				stopRefreshing();
			}

			else if ("com.seltetra.radios.de.elsalvador.Radio197023.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}

			else if ("com.seltetra.radios.de.elsalvador.Radio197023.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// The status extra names a PlaylistStatus; only ERROR_EXPANDING changes
					// anything, stopping the refresh indicator.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshing();
							break;
						}

						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_LOADING:
						{
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	private void setAudioPlaylist(Playlist playlist)
	{
		// Gives the service this playlist. When the service already holds a different instance of
		// the same list, its current track is carried over first; a list that is not the same
		// makes the method return without handing anything over.
		if ((Radio197023.this.audioService != null) && (playlist != null))
		{
			// Sync shared playlist with desired state

			Playlist sharedList = Radio197023.this.audioService.getPlaylist();

			if (sharedList != null)
			{
				Playlist.isLoggingEnabled();

////////////////////////////////////////////////////////////////////////////////////////////////////
				// Carry the current track over to the new playlist

				if (sharedList != playlist)
				{
					if (!sharedList.isSameAs(playlist))
					{
						return;
					}

					// The service list's current index is used only if its item matches the
					// service's current item; otherwise that item is looked up in the new list by
					// item, then by uri, giving -1 when not found.
					int shuffledTrack = sharedList.getCurrentIndex();

					// Current track doesn't match the service's current item

					if ((shuffledTrack == -1) ||
							!AudioItem.areSame(sharedList.getItem(shuffledTrack),
									Radio197023.this.audioService.getCurrentItem()))
					{
						// Look for the service's current item in the new playlist

						AudioItem currentItem =
								Radio197023.this.audioService.getCurrentItem();

						if (currentItem != null)
						{
							shuffledTrack = playlist.indexOf(currentItem);

							if (shuffledTrack == -1)
							{
								shuffledTrack = playlist.indexOfUri(currentItem.uri);
							}
						}

						else
						{
							shuffledTrack = -1;
						}
					}

					// An index that is not valid in the new list leaves its current index
					// untouched.
					if (playlist.isValidIndex(shuffledTrack))
					{
						playlist.setCurrentIndex(shuffledTrack);
					}
				}

				// Use existing state
				playlist.playbackState = Radio197023.this.audioService.getState();
			}

			// Also reached with no service list, or when the service already holds this same
			// instance.
			Radio197023.this.audioService.setPlaylist(playlist);
			Radio197023.this.audioService.playerType = 3;
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Refresh action display
////////////////////////////////////////////////////////////////////////////////////////////////////

	private void startRefreshing()
	{
		// Without the menu item yet, refreshPending asks onCreateOptionsMenu to start the
		// indicator later.
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshPending = false;
		}

		else
		{
			this.refreshPending = true;
		}
	}

	private void stopRefreshing()
	{
		if (this.refreshMenuItem != null)
		{
			// Collapses the indicator if present; any deferred start is cancelled either way.
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.refreshPending = false;
	}
}
