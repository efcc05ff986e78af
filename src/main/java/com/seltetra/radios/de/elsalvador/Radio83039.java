/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with play, pause and stop buttons and per-row context actions. onCreate builds the playlist in
 * one of two ways. When the playlist is not expandable, it is built straight from resource arrays.
 * Otherwise Radio83039_PlaylistManager loads or expands it and answers with local broadcasts,
 * which PlaylistManagerReceiver turns into a new playlist. onStart binds the player and cache
 * services and registers three local receivers, and onStop undoes all of it. The fields playlist,
 * audioService and audioCacheService are shared by the receivers, the service connections,
 * PlaylistCacheSyncTask and the track info and ringtone permission flows.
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

public class Radio83039 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

	/**
	 * Dialog ids for showDialog. The progress dialog GET_TRACK_INFO starts the lookup in
	 * onPrepareDialog, and TRACK_INFO then shows the result.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GET_TRACK_INFO = 3;

	/**
	 * Passed to startActivityForResult for the system write-settings screen; onActivityResult
	 * matches on it.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * These request codes also name the pending sound kind. saveRingtoneWithPermission and
	 * onRequestPermissionsResult map each one to a RingtoneManager type. They share the values 1
	 * to 3 with the context menu groups below, but onContextItemSelected passes them explicitly.
	 */
	private static final int REQUEST_CODE_WRITE_RINGTONE = 1;
	private static final int REQUEST_CODE_WRITE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_WRITE_ALARM = 3;

	/**
	 * Context menu group ids choose the branch in onContextItemSelected. The menu item id carries
	 * the playlist position of the row.
	 */
	private static final int CONTEXT_MENU_GROUP_PLAY_CACHED = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_STOP_CACHING = 13;
	private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 19;

	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	private static final int CONTEXT_MENU_GROUP_STOP_PLAYER = 17;
	private static final int CONTEXT_MENU_GROUP_PAUSE_PLAYER = 16;
	private static final int CONTEXT_MENU_GROUP_RESET = 18;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

	private int toolbarColor;

	private AudioServiceReceiver audioServiceReceiver;

	private String statusText;

	private AudioService audioService;

	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;

	private LocalBroadcastManager localBroadcastManager;

	private Playlist playlist;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private PlaylistCacheSyncTask cacheSyncTask;

	private View trackInfoView;

	/**
	 * Scroll offset of the track info dialog. It is saved in onSaveInstanceState, reapplied by a
	 * posted scrollTo in onPrepareDialog, and reset to 0 whenever new info arrives.
	 */
	int trackInfoScrollY;

	/**
	 * Texts shown by the track info dialog. showTrackInfo fills them, and the bundle carries them
	 * across recreation. A null or empty value hides that section of the dialog.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Track whose info is being looked up. It is saved as a parcelable so that a recreated
	 * activity sees a lookup was in flight, and is set back to null once a result is shown or the
	 * lookup is cancelled.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Lookup task that is running, if any. onDestroy cancels it, and so does cancelling the
	 * progress dialog.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * URI of the last live stream whose lookup produced no info. differsFromLastBadHtml uses it to
	 * skip asking that stream again and to show empty info at once instead.
	 */
	volatile String lastBadHtml;

	private CacheSession trackInfoLoader;

	/**
	 * True when the playlist comes from the manager service (load or expand) rather than directly
	 * from resources. It decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	private boolean configRetained;

	/**
	 * Stays -1 until onCreate sets the default station index. The share actions use it for their
	 * fallback text.
	 */
	int stationId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * progressWhenReady remembers that refresh progress must be shown once the menu item exists.
	 * needRefreshAction decides whether the refresh item stays in the options menu at all.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	boolean showingTrackInfo;
	/**
	 * Both are -1 when no sound-setting request is pending. The second one holds the playlist
	 * position of the chosen track, not a sound type.
	 */
	private int pendingPermissionRequestCode = -1;
	private int pendingPermissionType = -1;

	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;

	private int primaryColor = 0xDfffffff, accentColor = 0xDfffffff;

	/**
	 * When true, the next refreshList or service connection plays track 0. onCreate clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * serviceBound turns true only in onServiceConnected. serviceBindRequested covers the gap
	 * between bindService and the connection, so onStart does not bind twice and onStop still
	 * unbinds a bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches for context menu entries. onContextItemSelected checks them again before
	 * acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;

	private boolean shareMenuVisible = true;

	private TextView timeCurrentView, trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton, stopButton;
	private boolean timeVisible = false;

	/**
	 * Created during construction on the main thread, so runnables posted from lookup callbacks
	 * run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	private int displayRotation = -1;

	/**
	 * Row requested by the AutoPlayTrack extra, or -1. Whichever of refreshList or
	 * onServiceConnected first sees both a playlist and a service uses it once and resets it to
	 * -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Each tick flips the time text between visible and invisible, so the time blinks while
	 * paused. Paused broadcasts start it. Preparing, Playing, Stopped and onStop stop it and force
	 * the view back to visible.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Reads the service position, updates the seek bar and time text, and reposts itself after
	 * 1000 ms for as long as the service reports playing. It posts through the seek bar when there
	 * is one, otherwise through the time view, which is why onStop removes it from both.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the text then falls back to
					// 0:00, for example before any track is prepared.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Private preference file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
	 * getPreferences, which holds listIndex, playerState and currentTrack for this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio83039_activity_title);

		// The controls are inflated into the stub's place. With NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout.
		ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only after inflation because they come from the inflated
		// controls layout. Each stays null if that layout lacks it.
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null) {
			stopButton = (ImageButton)this.findViewById(R.id.stop);
		}
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

		// True when a track info lookup was in flight at save time; it forces a zero max age
		// below.
		boolean fetchedTrackInfo = false;
		if (savedInstanceState != null) {
			// Restores what onSaveInstanceState wrote, under the same keys. A saved status text is
			// put back into the title view at once.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			fetchedTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The autoplay extra is read only on a fresh start, so a recreated activity does not play
		// the requested track again.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// There are three paths. If the manager is idle and the playlist is expandable, the saved
		// playlist is loaded. If the playlist is not expandable, it is built from resources here
		// and shown. If the manager is busy, only the flags are worked out and refresh progress is
		// shown while it expands.
		if (!Radio83039_PlaylistManager.isLoadingOrExpanding(Radio83039.this)) {
			playlistExpandable = Playlist.isExpandable(Radio83039.this, R.array.Radio83039_track_types,
					R.array.Radio83039_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It becomes 0 when track info was
				// showing or being fetched.
				long maxAge = 24 * 60 * 60 * 1000L;
				if (showingTrackInfo || fetchedTrackInfo)
					maxAge = 0;
				loadPlaylist(maxAge);
			} else {
				// Built from four parallel resource arrays, with the same path, source and modes
				// that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio83039.this);
				expander.path = "Radio83039/radio_playlist_416339_432666_83039";
				Playlist.PlaylistExpander resources = expander.fromResources(Radio83039.this,
						R.array.Radio83039_track_files, R.array.Radio83039_track_titles,
						R.array.Radio83039_track_descriptions, R.array.Radio83039_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getPlaylistMode();
				resources.repeatMode = Playlist.RepeatMode.OFF;
				resources.ownerClassName = getClass().getName();
				playlist = resources.build();

				refreshList();
			}
		} else {
			// While the manager is busy, the flags are worked out only on a fresh start; after
			// recreation they were restored from the bundle above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Radio83039.this, R.array.Radio83039_track_types,
						R.array.Radio83039_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio83039_PlaylistManager.isExpanding(Radio83039.this)) {
				updateRefreshMenu();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adView);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Passing -1 makes applyToolbarTheme take the colours from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adView);
	}

	/**
	 * Cancels an in-flight lookup and drops the service reference. The bindings themselves are
	 * released in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configRetained = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the mark
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this,
					AudioService.class);
			// Player type 3 is the same value this activity assigns to audioService.playerType
			// everywhere.
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!audioCacheBound) {
			// Holds the result of bindService, so a failed bind leaves it false and onStop skips
			// the unbind.
			audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and sets the field back to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Changes nothing until the player service is connected; onServiceConnected calls it
		// again.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves only an expandable playlist, and only when the manager is not already saving or
		// expanding.
		if (playlistExpandable && !Radio83039_PlaylistManager.isSavingOrExpanding(Radio83039.this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when only a bind was requested, since bindService was already called for
		// it.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioCacheBound) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The blinker and the progress ticker stop here; onStart and the service
		// connection start them again.
		if (blinkHandler != null && timeCurrentView != null) {
			blinkHandler.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressRunnable);
		if (seekBar != null)
			seekBar.removeCallbacks(progressRunnable);

		// These two views are cleared so they are looked up again; updateNowPlaying sets the title
		// from the service only while trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		hideRefresh();
	}

	// Runs the cache sync task again, in place of one still running
	private void updateCacheState() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		// A fresh task is made each time because an AsyncTask can execute only once. The task
		// reads the playlist and both services from the activity fields.
		cacheSyncTask = new PlaylistCacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Installs the adapter on first use or hands it the new playlist, starts a cache sync, scrolls
	 * to the saved listIndex, then deals with any pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio83039));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		updateCacheState();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// An explicit autoPlayTrack wins over autoPlayPending. Either plays only when the service
		// is stopped, or paused on a different playlist. For example, if the service is playing
		// another playlist, nothing starts, but autoPlayTrack is still reset to -1.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
					playTrack(0);
				}
			} else {
				// With nothing to autoplay, returns here and leaves autoPlayPending untouched.
				return;
			}
			autoPlayPending = false;
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected in it.
	private void switchPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service's index is trusted only if it points at the service's current
					// item. Otherwise the current item is searched in the new playlist, first as
					// an item and then by URI. For example, service index 4 holding the current
					// item makes the new playlist's index 4, while an item not found gives -1,
					// which is not valid, so the index stays as it was.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copies the service state so savePlaybackState records it with this playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * -1 means take the primary colour from the toolbar theme's text colour; any other value is
	 * used as given. If there is no toolbar theme and -1 is passed, primaryColor keeps its
	 * previous value. The result tints the play, pause and stop buttons and the title and time
	 * texts.
	 */
	private void applyToolbarTheme(int swatchAccent) {
		if (swatchAccent == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				swatchAccent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = swatchAccent;
			}
		} else {
			primaryColor = swatchAccent;
		}
		// The accent starts equal to the primary colour and is replaced only when a toolbar theme
		// exists.
		accentColor = primaryColor;

		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(primaryColor);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(primaryColor);

		iv = (ImageView)findViewById(R.id.stop);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio83039_PlaylistManager.readStatus(Radio83039.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000L;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int swatchPrimary, int swatchAccent) {
		if (swatchPrimary != -1) {
			toolbarColor = swatchPrimary;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(swatchAccent);
	}

	/**
	 * Selects the row, then starts the service's play action for that index. If there is no
	 * service or no adapter item, only the playlist index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item comes from the adapter, so the index is an adapter position, the same one that
		// onItemClick and the context menu pass.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so that updateNowPlaying takes the new title from the service.
			trackTitleView = null;

			// Without a connection, the play intent is also used to bind, and onServiceConnected
			// refreshes the display once it is connected.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Stores the first fully visible row. -1, meaning no row is fully visible, becomes 0. The
	 * current playlist state and index are stored only when a playlist exists, and commit writes
	 * them synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int savedListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (savedListIndex == -1) {
				savedListIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", savedListIndex);

					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					if (hasPhone()) {
						menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationSoundEnabled) {
					menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled) {
					menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// An id of -1 is not a row position, so the base class handles it.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case CONTEXT_MENU_GROUP_RINGTONE:
			// The write-settings grant is needed first. Without it the system settings screen is
			// requested, and the storage step continues from onActivityResult.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					saveRingtoneWithPermission(REQUEST_CODE_WRITE_RINGTONE, index);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE_WRITE_RINGTONE, index);
				}
				return true;
			}
			break;

		case CONTEXT_MENU_GROUP_NOTIFICATION:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					saveRingtoneWithPermission(REQUEST_CODE_WRITE_NOTIFICATION, index);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE_WRITE_NOTIFICATION, index);
				}
				return true;
			}
			break;

		case CONTEXT_MENU_GROUP_ALARM:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					saveRingtoneWithPermission(REQUEST_CODE_WRITE_ALARM, index);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE_WRITE_ALARM, index);
				}
				return true;
			}
			break;

		// The text comes from describeItem, or from the station name when that is empty. A toast
		// reports a missing playlist or item, and then nothing is shared.
		case CONTEXT_MENU_GROUP_SHARE: {
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String body = describeItem(audioItem);
						if (body.length() == 0) {
							body = getString(R.string.listening_to, StationNames.getName(this, stationId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, body);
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
		}

		// Stores the item and shows the progress dialog; onPrepareDialog starts the actual lookup.
		// Returns true even when there is no playlist.
		case CONTEXT_MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					trackItem.type.isLiveStream();
					pendingTrackItem = trackItem;
					showDialog(DIALOG_ID_GET_TRACK_INFO);
				}
			}
			return true;

		case CONTEXT_MENU_GROUP_PLAY_TRACK:
		case CONTEXT_MENU_GROUP_PLAY:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause and stop act only when this row is the current track of the playlist the service
		// is playing. Otherwise control reaches the final return true.
		case CONTEXT_MENU_GROUP_PAUSE_PLAYER:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent served = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(served);
				return true;
			}
			break;

		case CONTEXT_MENU_GROUP_STOP_PLAYER:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent served = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(served);
				return true;
			}
			break;

		// Builds a play intent for this track, wrapped in a PendingIntent, plus a second
		// PendingIntent that reloads the playlist file, and hands the first to the cache download
		// with autoplay on. Each IdGenerator.next() gives a new request code, so these
		// PendingIntents are not matched with earlier ones.
		case CONTEXT_MENU_GROUP_PLAY_CACHED:
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(index);
				if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
					int reqCode = IdGenerator.next();

					Playlist p = this.playlist;
					String title = cacheItem.title;
					Intent sIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
					sIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
					sIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
					if (p != null)
						sIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", p.id);
					sIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
							Radio83039_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						sIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
					Intent loadPlaylistIntent = Radio83039_PlaylistManager
							.createLoadIntent(this, "Radio83039_playlist.json");
					sIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, sIntent, 0);
					if (pendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
						return true;
					}

					// A bound cache service is called directly. Otherwise the download is started
					// through an intent that carries the same URI and PendingIntent.
					if (audioCacheService != null) {
						audioCacheService.download(cacheItem.uri, false, true, pendingIntent);
					} else {
						Intent startCacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						startCacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
								cacheItem.uri);
						startCacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
						startCacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT",
								pendingIntent);
						startService(startCacheIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;

		// Needs a bound cache service; otherwise it falls through to the final return true.
		case CONTEXT_MENU_GROUP_STOP_CACHING:
			if (playlist != null && audioCacheService != null) {
				AudioItem cacheItem = playlist.getItem(index);
				if (cacheItem != null) {
					audioCacheService.cancelDownload(cacheItem.uri);
					return true;
				}
			}
			break;

		// Plain download with no autoplay, through the bound service or, failing that, a DOWNLOAD
		// intent. Live streams and items that are not downloadable are skipped.
		case CONTEXT_MENU_GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(index);
				if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(cacheItem.uri);
						return true;
					}

					Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", cacheItem.uri);
					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			break;

		case CONTEXT_MENU_GROUP_RESET:
			if (audioService != null && playlist != null) {
				boolean reset = false;
				// The track being reset is playing from this playlist, so playback stops before
				// its cache count is reset.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setCount(playlist.getUri(index), 0);
					}
					reset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setCount(playlist.getUri(index), 0);
					reset = true;
				}
				// Rows show cache state, so the whole list is redrawn after a reset.
				if (reset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		// Deletes the cached file through the bound service, or through a DELETE intent when the
		// service is not bound.
		case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.delete(audioItem.uri);
						return true;
					}

					Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
					startService(intent);
					return true;
				}
			}
			break;
		}

		default:
			return super.onContextItemSelected(item);
		}

		// Every case that breaks ends here, so the selection counts as handled even when its
		// conditions failed.
		return true;
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, then appends the URI for
	 * remote items and wraps the result in listening_to. For example, title Song, artist A and
	 * year 1999 with no album give "Song (A, 1999)". An item with neither title nor URI gives an
	 * empty string.
	 */
	private String describeItem(AudioItem item) {
		String body = "";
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
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				body = title;
			} else {
				// Without a title the URI alone is used. With neither title nor URI, the result
				// is empty.
				String name = item.uri;
				if (name != null && name.length() > 0) {
					body = item.uri;
				}
			}
		}
		return body.length() > 0 ? getString(R.string.listening_to, body) : body;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_ID_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		}
		case DIALOG_ID_GET_TRACK_INFO: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_ID_GET_TRACK_INFO);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_ID_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View hrView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (hrView != null)
						hrView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (hrView != null)
						hrView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				hrView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (hrView != null)
						hrView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (hrView != null)
						hrView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				hrView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (hrView != null)
						hrView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (hrView != null)
						hrView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				hrView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (hrView != null)
						hrView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (hrView != null)
						hrView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				hrView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (hrView != null)
						hrView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// Restoring the scroll is posted so that it runs after layout. It happens
						// only when there is a description.
						final ScrollView a = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (a != null) {
							a.post(new Runnable() {
								@Override
								public void run() {
									a.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (hrView != null)
						hrView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_ID_GET_TRACK_INFO) {
			// Picks the lookup for the pending item. Live streams use StreamInfoTask, unless the
			// URI equals lastBadHtml, in which case empty info is shown at once. Assets use
			// AssetInfoTask on a file opened from the assets. Anything else uses RemoteInfoTask on
			// the URI.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					String cachedUrl = trackItem.uri;
					if (differsFromLastBadHtml(cachedUrl)) {
						pendingTrackItem = trackItem;
						StreamInfoTask.AudioLoadListener listener = new Radio83039AudioLoadListener(this, trackItem);
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { cachedUrl });
					} else {
						showTrackInfo(trackItem, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					TrackInfoCallback listener = new Radio83039TrackInfoCallback(this, trackItem);
					if (trackItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String fileName = trackItem.uri;
							String dir = playlist != null ? playlist.folder : null;
							String assetName = "";
							// The asset path is the playlist folder joined to the URI. For
							// example, folder "music" and URI "a.mp3" open "music/a.mp3"; with no
							// folder only "a.mp3" is opened.
							if (dir != null && !"".equals(dir)) {
								assetName = dir + "/" + fileName;
							} else {
								assetName = fileName;
							}
							AssetFileDescriptor assetFd = getAssets().openFd(assetName);
							assetTask.execute(new AssetFileDescriptor[] { assetFd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Radio83039ShowInfoRunnable(this, trackItem));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { trackItem.uri });
					}
				}
			} else {
				// With no pending item there is nothing to fetch. The removal is posted so it runs
				// after the current showDialog call has finished, and says so.
				if (mainHandler != null) {
					mainHandler.post(new Radio83039ErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Called by the lookup callbacks. The UI work is posted to the main handler, which removes the
	 * progress dialog, fills the dialog fields and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_ID_GET_TRACK_INFO);
					String shoutcast = "";
					// TrackInfo2.empty() is compared by identity and counts as "no info", the same
					// as null.
					if (info != null && info != TrackInfo2.empty()) {
						String eol = System.getProperty("line.separator");
						// A song title from the stream is added below the item title after a blank
						// line.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status shows the online text. The block that follows lists
						// current and unique listeners, peak and maximum listeners, and bitrate,
						// one per line.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ eol
								+
								getString(R.string.metadata_current_listeners, info.currentListeners,
										info.uniqueListeners)
								+ eol
								+
								getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ eol
								+
								getString(R.string.metadata_max_listeners, info.maxListeners)
								+ eol
								+
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					// A live stream that returned no info is remembered, so the next request for
					// the same URI shows empty info without a lookup.
					if (differsFromLastBadHtml(item.uri) && item.type.isLiveStream()
							&& (info == null || info == TrackInfo2.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * A null URI never counts as different, so it is neither looked up nor recorded.
	 */
	private boolean differsFromLastBadHtml(String cachedUrl) {
		return cachedUrl != null && !cachedUrl.equals(lastBadHtml);
	}

	// The track info helpers (Radio83039TrackInfoCallback, Radio83039ShowInfoRunnable) call these while they fill the info dialog's fields
	void dismissProgressDialog() {
		trackInfoTask = null;
	}

	void checkShowTrackInfoDescription() {
		// No lookup is pending any more
		pendingTrackItem = null;
	}

	void updateTrackInfoDurationAndSize() {
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		// Saves the scroll and playback state before asking the manager to rebuild the playlist.
		case R.id.refresh: {
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		case R.id.stop: {
			if (audioService != null) {
				Intent handlerService = new Intent(audioService.getStopAction(), null, Radio83039.this,
						audioService.getClass());
				startService(handlerService);
			}
			handled = true;
			break;
		}

		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		// Share text takes the first of these that is available: the service's now-playing text
		// (unless empty or the no_track text) plus the URI of a remote current item, then
		// describeItem of the playlist's current item, then the station name.
		case R.id.share:
			String body = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					body = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (body.length() > 0) {
						body += " ";
					}
					body += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				body = describeItem(playlist.getCurrentItem());
			}
			if (body.length() == 0) {
				body = getString(R.string.listening_to, StationNames.getName(this, stationId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, body);
			startActivity(intent);
			handled = true;
			break;
		}

		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Records the pending action, then makes sure storage permission is granted. If it is missing,
	 * a rationale dialog or a direct request follows, and onRequestPermissionsResult finishes the
	 * job. If it is granted, the code maps to a ringtone type and the pending state is cleared.
	 */
	private void saveRingtoneWithPermission(int requestCode, int index) {
		pendingPermissionRequestCode = requestCode;
		pendingPermissionType = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								// The pending values stay set so that onRequestPermissionsResult
								// can use the row position.
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio83039.this,
											new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequestCode = -1;
									pendingPermissionType = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequestCode = -1;
								pendingPermissionType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
			case REQUEST_CODE_WRITE_RINGTONE:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_WRITE_ALARM:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			case REQUEST_CODE_WRITE_NOTIFICATION:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			pendingPermissionRequestCode = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by its which argument; cancelling
	 * the dialog goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Radio83039.this);
		android.support.v7.app.AlertDialog dialog = dialogBuilder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * The chain runs from here to the system write-settings screen, then onActivityResult, then
	 * saveRingtoneWithPermission, then the storage permission result, then setAsSound. The pending
	 * values carry the request through each step.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int index) {
		pendingPermissionRequestCode = requestCode;
		pendingPermissionType = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
							startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequestCode = -1;
							pendingPermissionType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequestCode = -1;
						pendingPermissionType = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequestCode != -1 && pendingPermissionType != -1) {
					saveRingtoneWithPermission(pendingPermissionRequestCode, pendingPermissionType);
				}
			} else {
				pendingPermissionRequestCode = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_WRITE_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_CODE_WRITE_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			}
			break;

		case REQUEST_CODE_WRITE_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequestCode = -1;
		pendingPermissionType = -1;
	}

	/**
	 * The write-settings grant exists only from API 23 on; older versions always pass.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, stores it under
	 * PLAYLIST_MODE, and shows a toast only for a non-empty message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null)
			audioServicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * A stored mode wins. Without one, the activity playlist's mode is used, then the service's,
	 * and SEQUENTIAL last.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String stored = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (mode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Sets the repeat mode on the service and on the activity's playlist, and stores it under
	 * REPEAT_MODE, which PlaylistManagerReceiver reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * A single Toast is reused, so a new message replaces the previous text instead of queueing
	 * behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON file, which may be no older than maxAgeMillis. The
	 * answer comes back to PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager.action.LOAD", null,
				this, Radio83039_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83039_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Gives the manager a template playlist through its static setter, and the four resource array
	 * ids through the intent, with save-after-expanding turned on. Refresh progress starts at once
	 * and ends in hideRefresh when the receiver gets EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio83039_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio83039/radio_playlist_416339_432666_83039";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio83039_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio83039_track_files);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio83039_track_titles);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio83039_track_descriptions);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio83039_track_types);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83039_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenu();
	}

	/**
	 * The intent carries only the file name; the playlist itself goes through the manager's static
	 * setter before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager.action.SAVE", null,
				this, Radio83039_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83039_playlist.json");
		Radio83039_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Expands the refresh item into its progress view. If the menu has not been created yet,
	 * progressWhenReady makes onCreateOptionsMenu do it later.
	 */
	private void updateRefreshMenu() {
		boolean needProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needProgress = false;
		}
		progressWhenReady = needProgress;
	}

	private void hideRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.play: {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent handlerService = new Intent(audioService.getPlayAction(), null, Radio83039.this,
						audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				handlerService.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
				handlerService.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
				startService(handlerService);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		}
		case R.id.pause: {
			if (audioService != null) {
				Intent handlerService = new Intent(audioService.getPauseAction(), null, Radio83039.this,
						audioService.getClass());
				startService(handlerService);
			}
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				Intent handlerService = new Intent(audioService.getStopAction(), null, Radio83039.this,
						audioService.getClass());
				startService(handlerService);
			}
			break;
		}
		// When the service is playing this playlist, the previous or next command goes to the
		// service. Otherwise only the local index moves and the rows are redrawn.
		case R.id.prev: {
			if (isPlayingPlaylist()) {
				Intent handlerService = new Intent(audioService.getPreviousAction(), null, Radio83039.this,
						audioService.getClass());
				startService(handlerService);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.next: {
			if (isPlayingPlaylist()) {
				Intent handlerService = new Intent(audioService.getNextAction(), null, Radio83039.this,
						audioService.getClass());
				startService(handlerService);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		}
		// Switches between SEQUENTIAL and SHUFFLE, based on getPlaylistMode, and shows the
		// matching toast.
		case R.id.indicator_shuffle: {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;
		}
		case R.id.indicator_repeat: {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a playlist it
			// counts as OFF, so ONE_TRACK is chosen.
			Playlist.RepeatMode nextMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (nextMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}
			break;
		}
		}
	}

	/**
	 * Also true when the service holds a separate playlist object that isSameAs accepts, not only
	 * the same object.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * statusText keeps the text for onSaveInstanceState. The view is looked up again once onStop
	 * has cleared it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setTimeText(String time) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	/**
	 * Works only while the service is playing this playlist. The title is taken from the service
	 * only while trackTitleView is null. Any queued progress tick is removed before a new one is
	 * posted, so only one loop runs.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int progressValue = audioService.getPosition();
				setTimeText(progressValue != -1 ? TimeFormatter.format(progressValue) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing and the service is
	 * on this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types; anything else throws.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * In order, it checks that external storage is mounted, that the row is valid, that the item
	 * is not a live stream, and, for ringtones, that the device has a phone. Each failure shows
	 * its own toast, and only when all pass is SetRingtoneService started with the item, the
	 * folder and the type.
	 */
	private void setAsSound(int index, int ringtoneType) {
		boolean available = "mounted".equals(Environment.getExternalStorageState());

		if (available) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Radio83039.this, SetRingtoneService.class);
						intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio83039_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The binder carries a reference to the service. On connect, the display is refreshed and the
	 * blinker starts if paused. The playlists are then matched up: a non-empty service playlist
	 * that isSameAs accepts replaces the activity's, while an empty or missing one receives the
	 * activity's. Autoplay is handled last.
	 */
	private ServiceConnection playerServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			Object service = ((ServiceBinder)binder).serviceReference.get();
			audioService = (AudioService)service;
			serviceBound = true;

			updateNowPlaying();
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHandler != null)
					blinkHandler.start();
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					// Taking the service's object means the current index and state are shared
					// with the player.
					if (playlist.isSameAs(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// As in refreshList, the requested track plays only when the service is stopped, or
				// paused on another playlist.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Every broadcast is ignored unless the service is playing this playlist. STATE_CHANGED parses
	 * the state name into PlaybackState and updates buttons, blinker, progress and title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinkHandler != null && timeCurrentView != null) {
						blinkHandler.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Playing: {
					updateNowPlaying();
					updatePlayPauseButtons(true);
					if (blinkHandler != null && timeCurrentView != null) {
						blinkHandler.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
				}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHandler != null)
						blinkHandler.start();
					break;
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkHandler != null && timeCurrentView != null) {
						blinkHandler.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// Stopping clears the title unless it already shows the no_track text.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				default:
					break;
				}
				// Each state change redraws the rows and runs the cache sync again, so the
				// PLAYING, STREAMING and PAUSED marks follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				updateCacheState();
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null)
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				if (seekBar != null) {
					// A missing seek position counts as 0.
					int progressValue = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progressValue);
					setTimeText(TimeFormatter.format(progressValue));
				} else {
					int progressValue = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(progressValue));
				}
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped and the title is not
				// no_track, new text is shown as blank instead.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Matches each playlist item's cache entry against the disk and the player off the UI thread,
	 * and returns whether anything changed. onPostExecute redraws the rows only when something
	 * changed and the task was not cancelled.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		Radio83039 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object executionResult) {
			Boolean changed = (Boolean)executionResult;
			if (isCancelled() || !changed)
				return;

			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// The activity fields are read once at the start; later changes are not seen by this
			// run.
			Playlist playlist = activity.playlist;
			AudioCacheService audioCacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			if (playlist != null && audioCacheService != null) {
				// Queued downloads start only when a network is available.
				boolean canDownload = NetworkState.isAvailable();
				if (audioService != null) {
					boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, activeItem is the empty item, so no
					// row counts as active.
					AudioItem activeItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int totalTracks = playlist.size();
					for (int i = 0; i < totalTracks && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isActiveTrack = item.isSameAs(activeItem);
							if (audioCacheService.contains(key)) {
								CacheItem cacheItem = audioCacheService.getItem(key);
								if (cacheItem.cached) {
									// A downloaded entry is marked not downloaded when its file
									// name is empty or its file is missing.
									if (!(audioCacheService != null && cacheItem.fileName != null
													&& cacheItem.fileName.length() > 0 && new File(
														audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
										audioCacheService.setDownloaded(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// The state says DOWNLOADED but the flag does not. The flag is
									// set when the file exists; otherwise the entry resets to
									// NONE.
									boolean exists = audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (exists) {
										audioCacheService.setDownloaded(key, true);
									} else {
										audioCacheService.setState(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Starts a queued download when possible; live streams and items
								// that cannot be downloaded stay queued.
								if (canDownload
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !isActiveTrack)) {
									audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Only the active row gets a player state: STREAMING or PLAYING while
							// playing, PAUSED while paused, and no change otherwise.
							if (!playingPlaylist)
								continue;
							if (!isActiveTrack)
								continue;
							if (audioService.isPlaying()) {
								audioCacheService.setState(key, audioService.isStreaming() ? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING);
								changed = true;
								continue;
							}
							if (!audioService.isPaused())
								continue;
							audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				} else {
					int totalTracks = playlist.size();
					for (int i = 0; i < totalTracks && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (!audioCacheService.contains(key))
								continue;
							CacheItem cacheItem = audioCacheService.getItem(key);
							if (cacheItem.cached) {
								boolean exists = audioCacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (exists) {
									continue;
								}
								audioCacheService.setDownloaded(key, false);
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = audioCacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (exists) {
									audioCacheService.setDownloaded(key, true);
								} else {
									audioCacheService.setState(key, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							changed = true;
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cacheService = audioCacheService;
			}
			Boolean executionResult = new Boolean(changed);
			return executionResult;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * On connect, entries are merged from the shared cache file before the service switches to
	 * this activity's own cache file, and then a sync runs.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			Object service = ((ServiceBinder)binder).serviceReference.get();
			audioCacheService = (AudioCacheService)service;
			audioCacheBound = true;
			audioCacheService.mergeFrom("audio_cache.dat");
			audioCacheService.setCacheFile("Radio83039_cache.dat");
			updateCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// With the reference cleared, the download and delete actions fall back to starting
			// the cache service through intents.
			audioCacheService = null;
			Radio83039.this.trackInfoLoader = null;
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist. Each applies the stored repeat mode
	 * and the current shuffle mode, syncs the playlist to the service and shows it; only LOADED
	 * saves it back. PLAYLIST_NOT_LOADED starts an expansion, and ERROR_EXPANDING ends the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist, before it is replaced below. It is true when
				// the service has no playlist or holds the same one.
				boolean updateService = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist pl = Radio83039_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					// The manager's playlist replaces the activity's, with repeat from the stored
					// REPEAT_MODE (OFF when none is stored) and shuffle from getPlaylistMode(). It
					// is then synced to the service, shown and saved back.
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					switchPlaylist(playlist);
					refreshList();
					// Also hands the new playlist to the manager through its static setter before
					// the save starts.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null) {
						if (isPlayingPlaylist()
								&& audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHandler != null)
								blinkHandler.start();
						}
					}
				}
			} else if ("com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// No save follows here, since expandPlaylist already asked the manager to save
				// after expanding.
				boolean updateService = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist pl = Radio83039_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					switchPlaylist(playlist);
					refreshList();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefresh();
			} else if ("com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local statusText hides the field of the same name; the field is not changed
				// here.
				String statusText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefresh();
						break;

					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					default:
						break;
					}
				}
			}
		}
	}
}
