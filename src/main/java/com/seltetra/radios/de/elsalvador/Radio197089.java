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
 * Lists the stations of a playlist and controls their playback through {@link AudioService}.
 *
 * From the context menu of a list item the user can show track info, share the track,
 * or set it as ringtone, notification sound or alarm sound through {@link SetRingtoneService}.
 */
public class Radio197089 extends AndromoActivity
	implements
	View.OnClickListener,
	AudioListAdapter.ItemClickListener,
	AudioListAdapter.ContextMenuListener {

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_BUSY = 3;
	private static final int RC_CHECK_WRITE_SETTINGS = 50;

    static private boolean flagDefault = true;

	private Playlist playlist; // list of audio tracks to play - initialized in onCreate()
	private int autoPlayTrack = -1; // track index requested by caller, or -1 if ignored
	private boolean autoPlayPending; // true if autoplay the current track after creating the list

	private AudioService audioService;
	/**
	 * The playback controls, playlist handoff and autoplay all wait for this callback. playTrack
	 * does nothing while audioService is null, so any autoplay requested earlier runs here.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// called when service is connected; set audio service handle
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// update the UI
			refreshPlaybackUi();

			// if we're paused, start blinking
			if ( audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused ) {
				if ( blinker != null ) {
					blinker.start();
				}
			}

			// handle autoplay
			if ( playlist != null && audioService != null) {
				// When the service already holds a non-empty list that is the same playlist as
				// ours, the service's instance replaces our copy, so both sides share one object
				// and its current index. A different non-empty list is left alone, so opening this
				// screen never takes over a list that another player is running.
				Playlist existingPlaylist = audioService.getPlaylist();
				if (existingPlaylist != null && existingPlaylist.size() != 0) {
					// Handoff: keep service's live playlist but rebind locally
					if (playlist.isSameAs(existingPlaylist)) {
						playlist = existingPlaylist;
						audioService.playerType = 3; // radio player
						audioService.setAutoPlay(false);

						// Refresh any visible row highlighting
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						// The adapter is pointed at the shared instance so that row highlighting
						// follows the service's current index.
						if (adapter != null) adapter.setPlaylist(existingPlaylist);
					}
				} else {
					// Use local (already loaded) playlist: give it to the service once
					audioService.setPlaylist(playlist);
					audioService.playerType = 3; // radio player
					audioService.setAutoPlay(false);
				}

				// If auto play was requested in this intent call its playTrack now
				// otherwise auto play track 0
				if ( autoPlayTrack >= 0 ) {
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

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared. audioService keeps its last reference until
			// onDestroy sets it to null.
			serviceBound = false;
		}
	};

	/**
	 * No code path shown here fills audioCacheService on its own. Every caller checks it and falls
	 * back to intents sent to AudioCacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// Both file names are set on every connect, before the cache is used.
			audioCacheService.mergeFrom("audio_cache.dat");
			audioCacheService.setCacheFile("Radio197089_cache.dat");
			updateCacheState();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioCacheService = null;
			playerHandle = null;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Receives messages from {@link AudioService} and updates button icons and progress bar.
	 *
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Receive broadcasts indicating that the player state or the playback
		 * position has changed.
		 *
		 * @param context The context in which the receiver is running.
		 * @param intent The intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore messages that are trying to control a player other than our player.
			if ( ! isPlayingCurrent() ) {
				return;
			}

			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
				// update play and pause buttons
				String stateName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

				// valueOf throws on a missing or unknown state name, so the STATE extra must
				// always hold a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons( true );
						if ( blinker != null && timeCurrentView != null ) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					// onStop clears seekBar, so it is looked up again before being reset.
					case Stopped:
						// Stopped is a new playback session, so the indicators and track and time should be reset.
						if ( seekBar == null ) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if ( seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updatePlayPauseButtons( false );
						if ( blinker != null && timeCurrentView != null ) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked unless it already shows the no-track text, which is
						// kept.
						if (statusText != null) {
							String noTrackText = getString(R.string.no_track);
							if ( ! statusText.equals(noTrackText) ) {
								setTrackTitle("");
							}
						}
						break;
					case Playing:
						refreshPlaybackUi();

						updatePlayPauseButtons( true );

						// make sure blinker is stopped and "current time" indicator is blinked on
						if ( blinker != null && timeCurrentView != null ) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// A blinking current-time indicator is how the paused state is shown.
					case Paused:
						updatePlayPauseButtons( false );

						// make sure blinker is started - blinking "current time" indicator tells user we are paused
						if ( blinker != null ) {
							blinker.start();
						}
						break;
					default:
						break;
				}

				// update tracks list
				RecyclerView.Adapter trackListAdapter = recyclerView.getAdapter();
				if (trackListAdapter != null) {
					trackListAdapter.notifyDataSetChanged();
				}
				updateCacheState();
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
				if ( seekBar == null ) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				// update progress bar and time current
				if ( seekBar != null ) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra( "com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					seekBar.setProgress( position );
					setTimeCurrent(TimeFormatter.format(position)); // mm:ss
				} else {
					int position = intent.getIntExtra( "com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					setTimeCurrent(TimeFormatter.format(position)); // mm:ss
				}
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra( "com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT" );
				// Null or empty text becomes the no-track string.
				if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// If the audio is stopped, we want status text blank rather than
					// the now playing text, unless it already says "No track".
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						String noTrackMessage = getString(R.string.no_track);
						if ( statusText != null && !statusText.equals(noTrackMessage) ) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receiver for messages from {@link AudioCacheService}; ignores them.
	 *
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives messages from {@link SetRingtoneService} when it succeeds or fails to set a ringtone.
	 *
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Receives messages from {@link SetRingtoneService}; no message is shown.
		 *
		 * @param context The context in which the receiver is running.
		 * @param intent The intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action) ) {
				// nothing to show
			} else if ( "com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action) ) {
				// nothing to show
			}
		}
	}

	/**
	 * Task that refreshes the cache state of the audio items in the list.
	 *
	 */
	final class CacheRefreshTask extends AsyncTask {

		Radio197089 activity;

		/**
		 * Iterates over the list of audio items and updates their cache state.
		 *
		 * @return {@code true} if {@code notifyDataSetChanged} should be called
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			Playlist activityPlaylist = activity.playlist;
			AudioCacheService audioCacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			boolean notifyDataSetChangedNeeded = false;

			if (activityPlaylist != null
				&& audioCacheService != null) {

				boolean wifiConn = "mounted".equals(Environment.getExternalStorageState());
				boolean networkConn = NetworkState.isAvailable();
				if (audioService != null) {
					// When the service is on another list, currentAudioItem is AudioItem.empty(),
					// so no row counts as current.
					boolean playingCurrent = activityPlaylist.isSameAs(audioService.getPlaylist());

					AudioItem currentAudioItem = playingCurrent ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activityPlaylist.size();
					// The loop checks isCancelled for every item, so cancelling in onStop stops it
					// part way through the list.
					for (int i = 0; i < trackCount && ! isCancelled(); i++) {
						AudioItem item = activityPlaylist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;

							boolean isCurrent = item.isSameAs(currentAudioItem);

							if ( audioCacheService.contains(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);
								// A pinned item loses autoplay unless storage is mounted and its
								// cached file is still on disk.
								if (cacheItem.cached) {
									if (!(wifiConn && activity.cachedFileExists(cacheItem.fileName))) {
										audioCacheService.setDownloaded(fromUri, false);
										notifyDataSetChangedNeeded = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// the cached file might have been deleted
									if (wifiConn && activity.cachedFileExists(cacheItem.fileName)) {
										audioCacheService.setDownloaded(fromUri, true);
									} else {
										audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
									}
									notifyDataSetChangedNeeded = true;
								}

								CacheItem.CacheState itemState = cacheItem.state;
                                // A queued item is downloaded only with a network, and only if it
                                // is cacheable and not a stream. An item still marked PLAYING or
                                // STREAMING that the player is no longer on becomes STOPPED.
                                if (networkConn && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isStream() ) {
                                        audioCacheService.download(item.uri);
                                    }
                                } else if ( (itemState == CacheItem.CacheState.PLAYING ||
                                    itemState == CacheItem.CacheState.STREAMING) && (!playingCurrent || !isCurrent) ) {
                                    // Has been stopped
                                    audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    notifyDataSetChangedNeeded = true;
								}
							}

							// The item the player is on gets STREAMING, PLAYING or PAUSED from the
							// service's live state, whatever its cache state was.
							if (playingCurrent && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setState(fromUri,CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
									}
									notifyDataSetChangedNeeded = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
									notifyDataSetChangedNeeded = true;
								}
							}
						}
					}
				} else {
					// Without the player service only the cache state is updated.
					int trackCount = activityPlaylist.size();
					for (int i = 0; i < trackCount && ! isCancelled(); i++) {
						AudioItem item = activityPlaylist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;

							if ( audioCacheService.contains(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);
								if (cacheItem.cached) {
									if (wifiConn && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setDownloaded(fromUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									// the cached file might have been deleted
									if (wifiConn && activity.cachedFileExists(cacheItem.fileName)) {
										audioCacheService.setDownloaded(fromUri, true);
									} else {
										audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
									}
								}
								notifyDataSetChangedNeeded = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(notifyDataSetChangedNeeded);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean notifyDataSetChanged = (Boolean) result;

			// A cancelled task never redraws, even if it found changes.
			if (! isCancelled() && notifyDataSetChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	// Audio playback control
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private String statusText;
	private int toolbarColor;
	/**
	 * 0xDF is an alpha of 223 out of 255, so this is white at about 87% opacity until the theme
	 * replaces it.
	 */
	private int toolbarOverrideColor = 0xDFFFFFFF;
	private int toolbarAccentColor = 0xDFFFFFFF;

	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareOptionVisible = true;

	// caching
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheSession playerHandle;
	private Radio197089.CacheRefreshTask cacheTask;

	// permission request management
	private int requestCode = -1;
	// position in the list of the item the request is for
	private int requestType = -1;

	private boolean blinkVisible = false;

	private boolean startProgressWhenReady;

	/**
	 * The handler is created while the activity is built, on the main thread, so the runnables
	 * posted to it run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	private boolean retainingInstance;
	private Toast toast = null;
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;

	// track info dialog
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem pendingTrackInfo;
    TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
    View trackInfoView;

	/** The current display rotation (0, 1, 2, 3). */
	private int displayRotation = -1;


    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

	@Override
	protected boolean isParentReachable() {
		return activityChecker.isReachable(this, "material");
	}

	private PlayerType playbackSource = PlayerType.STREAM;
	/**
	 * The ID of the station to be played back.
	 */
	int stationId = -1;

	/**
	 * Sets up the page.
	 *
	 * @param savedInstanceState The previously saved activity state, if any.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio197089_activity_title);

		// With an inflated id of -1, the inflated controls keep the ids from their own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if ( inflated == null ) {
				stub.setVisibility(View.GONE);
			}
		}

		if ( playButton == null  ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}

		if ( stopButton == null ) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if ( stopButton != null ) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means no station was set, so the default station is used.
		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

	    boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// This key is written under the same spelling in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingTrackInfo != null ) {
                gettingTrackInfo = true;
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
				this.setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// -1 when the caller asked for no track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Now expand the playlist, load it, or build it from resources

		if ( !Radio197089_PlaylistManager.isExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio197089_track_types, R.array.Radio197089_track_files);

			if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000, one day in milliseconds, passed as the file's
                // maximum age. While track info is shown or being fetched, 0 is passed instead.
                long maxCacheSecs = !showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0;
				loadPlaylist(maxCacheSecs);
			} else {
				// all the elements in the playlist can be resolved locally
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio197089/radio_playlist_416339_432666_197089";
				expander = expander.fromResources(this, R.array.Radio197089_track_files,
						R.array.Radio197089_track_titles,
						R.array.Radio197089_track_descriptions,
						R.array.Radio197089_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
            // The playlist manager is still expanding the list.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio197089_track_types, R.array.Radio197089_track_files);
                needRefreshAction = playlistExpandable;
            }

            if ( Radio197089_PlaylistManager.isLoading(this)) {
                showRefreshAction();
            }
		}

		// Set the volume controller to Music and not ringtones
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Start loading ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if ( display != null ) {
			displayRotation = display.getRotation();
        }

		applyToolbarTheme(-1);
	}

	/**
	 * Returns the class names of the parent activities.
	 *
	 * @return The names of the parent classes.
	 */
	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Decides whether the toolbar should be displayed.
	 *
	 * @return {@code true}
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	/**
	 * Sets the layout for this activity.
	 *
	 */
	@Override
	protected  void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Returns the activity title used for analytics.
	 *
	 * @return The title of the activity.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		String pageLabel = getString(R.string.Radio197089_activity_title);
		return pageLabel;
	}

	/**
	 * Returns the event type.
	 *
	 * @return The event type, derived from the type of the activity
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Helper method used to generate the event names.
	 *
	 * @return The event name.
	 */
	private static String analyticsEventName() {
		String eventName =  "Radio".toLowerCase() +
			"_event";
		return eventName;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// share is conditional
		if (shareOptionVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// remove the share option item
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for lists that can be refreshed. A spinner requested before
		// the menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
	}

	/**
	 * Continues a sound request after the user returns from the write settings screen.
	 *
	 * @param intent The request code.
	 * @param result The result code returned by the child activity.
	 * @param dataIntent Additional data returned by the child activity.
	 */
	@Override
	protected void onActivityResult(int intent, int result, Intent dataIntent) {
		// This runs when the user returns from the system write-settings screen. The result code
		// is not used; canWriteSettings decides. When access is now allowed, the stored request
		// continues to the storage-permission step. Otherwise the pending request is dropped.
		if (intent == RC_CHECK_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (requestCode != -1 && requestType != -1) {
					applyWithPermission(requestCode, requestType);
				}
			} else {
				requestCode = -1;
				requestType = -1;
			}
		}
		super.onActivityResult(intent, result, dataIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;

		// Shuffle choices leave handled false, so the superclass also sees them.
		switch (menuItem.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
				String messageText = "";
				// The share text is chosen in this order: the service's now-playing text plus a
				// visible URI, then a description of this list's current item, then the station
				// name.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
						&& ! nowPlaying.equals(getString(R.string.no_track))) {
						messageText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasShareableUri()) {
						if (messageText.length() > 0) messageText += " ";
						messageText += item.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					messageText = describeTrack(playlist.getCurrentItem());
				}

				if (messageText.length() == 0) {
					messageText = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(intent);

				handled = true;
				break;
            case R.id.refresh:
				// The scroll position is stored before the list is expanded again.
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
		}
		return handled;
	}

	// Runs the cache state task again, in place of one still running
	private void updateCacheState() {
		if ( cacheTask != null ) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheRefreshTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Shows the playlist in the list and starts a requested autoplay.
	 *
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio197089));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		updateCacheState();

		// get previously saved list index
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if ( prefs != null ) {
			int listIndex = prefs.getInt("listIndex", /* defValue */ 0 );
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay happens here only while the service is preparing, or is paused on a different
		// list. Otherwise the request is dropped. The flags are cleared in both cases.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isPreparing() ||
					( audioService.isPaused() && !isSameList )) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else {
				if ( autoPlayPending ) {
					boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isPreparing() ||
						( audioService.isPaused() && !isSameList )) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to load the expanded playlist from its JSON file.
	 *
	 * @param maxAgeMs the maximum age of the file in milliseconds.
	 */
	private void loadPlaylist(long maxAgeMs) {
		// The action and extra names must match those the playlist manager reads. Its answer
		// arrives as a PlaylistManagerReceiver broadcast.
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.action.LOAD", null,
			this, Radio197089_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197089_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

    /**
     * Asks the playlist manager to expand the playlist from the resources.
     *
     */
	private void expandPlaylist() {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio197089_PlaylistManager.class);
		// create the playlist and pass it to the playlist manager using a static reference
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio197089/radio_playlist_416339_432666_197089";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist playlist = expander.build();
		// The built list goes to the manager through a static field, not intent extras. The
		// manager expands that object using the resource ids below.
		Radio197089_PlaylistManager.setLoadedPlaylist(playlist);

		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio197089_track_files);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio197089_track_titles);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio197089_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio197089_track_types);

		intent.putExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197089_playlist.json");
		// save the list as soon as it is expanded
		intent.putExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService(intent);

        showRefreshAction();
	}

	/**
	 * Save the list index and cursor to persistent storage.
	 *
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, so 0 is stored.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the index is on disk before onPause returns.
					editor.commit();
				}
			}
		}

	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 *
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.action.SAVE", null,
			this, Radio197089_PlaylistManager.class);

		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197089_playlist.json");
		// The list to save is handed over through the same static field the manager reads.
		Radio197089_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Handles the playback control buttons.
	 *
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			if (view.getId() == R.id.play) {
				// Play always hands our list to the service first. The list's current index is
				// sent as it is, and 0 is sent when there is no list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3; // radio player

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}

			} else if (view.getId() == R.id.pause) { // pause button
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}

			} else if (view.getId() == R.id.stop) { // stop button
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (view.getId() == R.id.prev) {
				// When another list is playing, prev and next move only this list's cursor and
				// redraw the rows.
				if (isPlayingCurrent()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (view.getId() == R.id.next) {
				if (isPlayingCurrent()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (view.getId() == R.id.indicator_shuffle) {
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (view.getId() == R.id.indicator_repeat) {
				String toastText = "";
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						toastText = getString(R.string.repeating_current_song);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						toastText = getString(R.string.repeating_all_songs);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						toastText = getString(R.string.repeat_is_off);
						break;
					default:
						return;
				}

				setRepeatMode(repeatMode, toastText);
			}
		}
	}

	/**
	 * Creates the items of the context menu for a list item.
	 *
	 * @param menu The context menu.
	 * @param position The position of the selected item in the list.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each context menu entry carries its meaning in the group id and the list position in the
		// item id. The groups are 1 ringtone, 2 notification sound, 3 alarm sound, 4 share and 6
		// track info. onContextItemSelected decodes the same numbers, so the two must change
		// together.
		if (playlist == null || playlist.isValidIndex(position) == false) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null ) {
			menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// ringtone option only on devices with a phone network
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Applies a sound to a list item. If the app has not been granted
	 * {@code WRITE_EXTERNAL_STORAGE} permission, requests it.
	 *
	 * @param soundRequest the request: 1 ringtone, 2 notification sound, 3 alarm sound
	 * @param positionInList the position in the track list of the selected item
	 */
	private void applyWithPermission(int soundRequest, int positionInList) {
		// The request is recorded before anything asynchronous happens, so a permission answer or
		// a return from the settings screen can finish it. The permission request code is the menu
		// choice (1–3), and onRequestPermissionsResult switches on that value. The position
		// travels in requestType.
		requestCode = soundRequest;
		requestType = positionInList;
		int check = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (check != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// show rationale dialog and prompt
				String message = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio197089.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Radio197089.this.requestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio197089.this.requestCode = -1;
								requestType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio197089.this.requestCode = -1;
						requestType = -1;
					}
				};
				showConfirmDialog(message, onClickListener, onCancelListener);
				return;
			}
			// Without a rationale, the system dialog is shown directly, with the menu choice as
			// the request code.
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundRequest);
			return;
		}

		// permission already granted; the sound type of alarm is 4
		switch (soundRequest) {
			case 1:
				setAsSound(positionInList, 1);
				break;
			case 2:
				setAsSound(positionInList, 2);
				break;
			case 3:
				setAsSound(positionInList, 4);
				break;
			default:
				break;
		}
		// Both fields go back to -1 once the sound has been applied, so a later settings result
		// cannot replay it.
		requestCode = -1;
		requestType = -1;
	}

	/**
	 * Called with the user's answer to the request for permission to write files.
	 *
	 * @param requestCode The request code passed to requestPermissions.
	 * @param permissions The requested permissions.
	 * @param grantResults The grant results for the corresponding permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		// Only codes 1–3 come from this class. The stored position is read from requestType,
		// because the permission callback does not carry it. Both fields are reset for every code,
		// including codes passed on to the superclass.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(requestType, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(requestType, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(requestType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.requestCode = -1;
		requestType = -1;
	}

	/**
	 * Sets the selected item as a ringtone, notification sound, or alarm sound.
	 *
	 * @param positionInList the position in the track list of the selected item
	 * @param soundType the type of sound: 1 ringtone, 2 notification sound, 4 alarm sound
	 */
	private void setAsSound(int positionInList, int soundType) {
		// first check for external storage
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			String message = this.getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = playlist.isValidIndex(positionInList) ? playlist.getItem(positionInList) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isStream()) {
			String message = this.getString(R.string.unable_to_set_live_stream, soundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		// A ringtone needs a phone network. hasTelephony also answers true when there is no
		// TelephonyManager.
		if (hasTelephony() == false && soundType == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", soundType );
		startService(intent);
	}

	/**
	 * Returns a localized name for the selected sound type.
	 *
	 * @param soundType the type of sound: 1 ringtone, 2 notification sound, 4 alarm sound
     * @return the sound type localized to the user locale
	 */
    private String soundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
			case 1:
				name = getString(R.string.ringtone);
				break;
            default:
                // Only 1, 2 and 4 are valid. Alarm is 4, not 3, so passing a menu choice here
                // unmapped would throw.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if ( position < 0 ) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at the given position in the list.
     *
     * @param position the position of the track in the list
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The cursor moves even without a player, so the row highlight follows the tap.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3; // radio player
            audioService.setAutoPlay(false);
            // startService keeps the player running on its own, apart from any binding. Setting
            // trackTitleView to null makes refreshPlaybackUi write the now-playing title, because
            // it only does so while that field is null.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // If the service is not yet bound, the same play intent is used to bind. The UI is
            // then refreshed from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Builds the text that is shared for an audio item.
     *
     * @param item the audio item
     * @return the "listening to" text for the item
     */
    private String describeTrack(AudioItem item) {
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
                // For example, title "Song", artist "A", no album and year "1999" give "Song (A,
                // 1999)". With only an album "B" the result is "Song (B)". A visible URI is
                // appended after a space. An item with no title yields its URI alone.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty text stays empty, so the caller falls back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Handles the choice made in the context menu of a list item.
     *
     * @param menuItem The MenuItem that is selected.
     * @return {@code true} if the selection was handled here
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 carries no list position and goes to the superclass. Any other id is
        // read as the position in the playlist.
        if (menuItem.getItemId() == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int positionInList = menuItem.getItemId();
        Intent sendIntent, soundIntent;
        AudioItem item;
        boolean permitted;
        int menuGroup = menuItem.getGroupId();

        switch (menuGroup) {
            case 1: // ringtone
                if ( ringtoneEnabled ) {
                    permitted = canWriteSettings();
                    if (permitted == false) {
                        requestWriteSettingsPermission(1, positionInList);
                    } else {
                        applyWithPermission(1, positionInList);
                    }
                    return true;
                }
                break;
            case 2: // notification sound
                if (notificationSoundEnabled) {
                    permitted = canWriteSettings();
                    if (permitted == false) {
                        requestWriteSettingsPermission(2, positionInList);
                    } else {
                        applyWithPermission(2, positionInList);
                    }
                    return true;
                }
                break;
            case 3: // alarm sound
                if (alarmSoundEnabled) {
                    permitted = canWriteSettings();
                    if (permitted == false) {
                        requestWriteSettingsPermission(3, positionInList);
                    } else {
                        applyWithPermission(3, positionInList);
                    }
                    return true;
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    sendIntent = null;

					if (playlist != null) {
						item = playlist.getItem(positionInList);
						if (item != null) {
                            String messageText = describeTrack(item);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            String message = this.getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = this.getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    item = playlist.getItem(positionInList);
                    if (item != null) {
                        item.type.isStream();
                        pendingTrackInfo = item;
                        showDialog(DIALOG_BUSY);
                    }
                }
               return true;
            case 11: // play when cached
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(positionInList);
                    if (selectedAudioItem != null && selectedAudioItem.isDownloadable() && ! selectedAudioItem.type.isStream() ) {

                        // Each PendingIntent gets a new request code. With flags 0, an equal
                        // intent under the same code would return the existing PendingIntent with
                        // its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist savedList = playlist;
                        String savedTitle = selectedAudioItem.title;

                        // the Play intent to run once the item is downloaded
                        Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", positionInList);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                        if (savedList != null) {
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", savedList.id);
                        }
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio197089_PlaylistManager.getPrefix());
                        if (savedTitle != null && ! savedTitle.isEmpty()) {
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", savedTitle );
                        }
                        // The play intent carries a load request, so the player can reload this
                        // playlist from its file when the download finishes.
                        Intent loadIntent = Radio197089_PlaylistManager.createLoadIntent(this, "Radio197089_playlist.json");
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0 /* no flags */ );
						if ( pendingPlayIntent == null ) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
                        // With no handle to the cache service, the download is asked for by an
                        // explicit intent instead.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedAudioItem.uri, /* defaultAutoplay */ false, /* pinned */ true, pendingPlayIntent );
                        } else {
                            soundIntent =
                                new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            soundIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", selectedAudioItem.uri);
                            soundIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true );
                            soundIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingPlayIntent );
                            startService(soundIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(positionInList);
                    if (selectedAudioItem != null && selectedAudioItem.isDownloadable() && ! selectedAudioItem.type.isStream() ) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedAudioItem.uri);
                        } else {
                            soundIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            soundIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", selectedAudioItem.uri);
                            soundIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                            startService(soundIntent);
                        }
                        return true;
                    }
                }
                break;
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedAudioItem = playlist.getItem(positionInList);
                    if (selectedAudioItem != null) {
                        audioCacheService.cancelDownload(selectedAudioItem.uri);
                        return true;
                    }
                }
                break;
            case 14: // play
            case 15:
                playTrack(positionInList);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                if (audioService != null && playlist != null) {
                    // only pause if our playlist is the one playing and the item is playable
                    boolean ok = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(positionInList);

                    if (ok) {
                        audioService.playerType = 3; // radio player
                        audioService.setAutoPlay(false);
                        sendIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(sendIntent);
                        return true;
                    }
                }

                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean ok = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(positionInList);

                    if (ok) {
                        audioService.playerType = 3; // radio player
                        audioService.setAutoPlay( false );
                        sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(sendIntent);
                        return true;
                    }
                }

                break;
            case 18: // clear
                if (audioService != null && playlist != null) {
                    boolean ok = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(positionInList);
                    boolean wasUsed = false;

                    if (ok) {
                        audioService.playerType = 3; // radio player
                        audioService.setAutoPlay( false );
                        // Clearing resets the player position and drops the item's cache priority
                        // to 0.
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
							audioCacheService.setCount(playlist.getUri(positionInList), 0);
						}
                        wasUsed = true;
                    } else if (audioCacheService != null) {
						audioCacheService.setCount(playlist.getUri(positionInList), 0);
	                    wasUsed = true;
                    }

                    if ( wasUsed ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19: // delete from cache
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(positionInList);
                    if (selectedAudioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(selectedAudioItem.uri);
                        } else {
                            soundIntent =
                                new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            soundIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", selectedAudioItem.uri);
                            startService(soundIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Cases that break without handling their item still end here and report the selection as
        // consumed.
        return true;
    }


	/**
	 * The mode is set on both lists, because ours and the service's may be separate objects. It is
	 * kept under PLAYLIST_MODE in the shared file from getPrefs.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences sharedPrefs = getPrefs();
		if ( sharedPrefs != null ) {
			SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
			if ( prefsEdit != null ) {
				prefsEdit.putString( "PLAYLIST_MODE", shuffleMode.name() );
				prefsEdit.commit();
			}
		}

		if ( toastText != null && toastText.length() > 0 ) {
			showToast( toastText );
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			// The repeat mode is applied to the service and to our list, and kept under
			// REPEAT_MODE.
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences sharedPrefs = getPrefs();
		if ( sharedPrefs != null ) {
			SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
			if ( prefsEdit != null ) {
				prefsEdit.putString( "REPEAT_MODE", repeatMode.name() );
				prefsEdit.commit();
			}
		}

		if ( toastText != null && toastText.length() > 0 ) {
			showToast( toastText );
		}
	}

	/**
	 * A single Toast is reused, so quick repeated taps replace its text instead of queuing new
	 * toasts.
	 */
	private void showToast(String text) {
		if ( text != null && text.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null ) {
				toast.setText( text );
				toast.show();
			}
		}
	}

	/**
	 * Shows a dialog with the given message; both buttons use the same listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Helper method that returns shuffle mode, if known
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		// The stored mode comes first; without one the playlist, the service, then SEQUENTIAL.
		String stored = getPrefs().getString( "PLAYLIST_MODE", null );
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf( stored ) : null;

		if ( mode == null ) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null ) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Sets the title in the player controls.
	 *
	 * @param albumTitle The title to display, usually the name of the track, if it is known.
	 */
	private void setTrackTitle(String albumTitle) {
		// statusText is saved across restarts and compared with the no-track text elsewhere.
		statusText = albumTitle;

		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if ( trackTitleView != null) {
			trackTitleView.setText(albumTitle);
		}
	}

	/**
	 * Sets the "time current" in the player controls.
	 *
	 * @param timeString the current position of the play head
	 */
	private void setTimeCurrent(String timeString) {

		if ( timeCurrentView == null ) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if ( timeCurrentView != null ) {
			timeCurrentView.setText(timeString);

		}
	}

	/**
	 * Updates the "time current" position every second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if ( seekBar != null ) {
					// A position of -1 means unknown and shows as 0:00. The runnable reposts
					// itself every 1000 ms only while playing, so the loop ends by itself on pause
					// or stop.
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position)); // mm:ss
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}

					if (audioService.isPlaying()) {
						// call us again in another second
						seekBar.postDelayed( progressUpdater, 1000);
					}

				} else {
					// If there's no progress bar, just show the time
					int position = audioService.getPosition();

					if (position != -1) {
						setTimeCurrent(TimeFormatter.format(position)); // mm:ss
					} else {
						setTimeCurrent("0:00");
					}

					if (audioService.isPlaying()) {
						// call us again in another second
						timeCurrentView.postDelayed( progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Manages the blinking of the "time current" indicator when the player is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer( new Runnable() {
		@Override
		public void run() {
			// Every tick flips blinkVisible, so the indicator is shown on alternate ticks and
			// hidden on the others.
			if ( timeCurrentView != null ) {
				if ( blinkVisible ) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	} );


	@Override
	protected void onPause() {

		super.onPause();
		// The scroll position and playback state are stored whenever the screen leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Reloads or expands an expandable playlist when the activity is restarted.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed. An EXPANDED status expands again, and a SAVED
		// status loads the file with a one-day maximum age of 86,400,000 ms.
		if ( playlistExpandable ) {
		    AdManager.reset();
            PlaylistStatus listStatus = Radio197089_PlaylistManager.readStatus(this);
			if ( listStatus == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( listStatus == PlaylistStatus.SAVED ){
				loadPlaylist( 24 * 60 * 60 * 1000 );
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Records the sound request and asks the user to allow writing system settings.
	 */
    private void requestWriteSettingsPermission(int requestCode, int index)  {
        // The menu choice and the position are stored first, because the answer arrives later in
        // onActivityResult under RC_CHECK_WRITE_SETTINGS. Declining or cancelling the dialog
        // clears them.
        this.requestCode = requestCode;
        this.requestType = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
						startActivityForResult(intent, RC_CHECK_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio197089.this.requestCode = -1;
                        requestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio197089.this.requestCode = -1;
                requestType = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

	/**
	 * Determines whether the device has a phone network.
	 *
	 * @return {@code true} if there is no TelephonyManager or the phone type is not none
	 */
	private boolean hasTelephony() {
		// With no TelephonyManager the device is treated as a phone, so the ringtone entry is not
		// hidden.
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	private void showRefreshAction() {
        // When the menu has not been created yet, startProgressWhenReady makes onCreateOptionsMenu
        // start the spinner later.
        if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
	}

    private void hideRefreshAction() {
        if (refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists only from API 23 (M). On older devices writing settings
		// needs no separate grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Returns whether the cached file at the given path exists.
	 */
	private boolean cachedFileExists(String path) {
		// A null or empty path counts as no file.
		final AudioCacheService cache = audioCacheService;
		return cache != null && path != null && path.length() > 0
			&& new File(cache.getFilePath(path)).exists();
	}

	/**
	 * Binds to the player service and registers the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackSource = PodcastPreferences.getPlayerType(this);

		// bind to player, if not already bound or in the process of binding
		if ( serviceBound == false && ! serviceBindRequested ) {
			serviceBindRequested = true;

			Intent playerIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if ( ! cacheBound ) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// register to receive messages from playback service
		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// register to receive messages from Set Ringtone service
		if ( setRingtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			filter.addAction( "com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR" );
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null ) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// register to receive messages from playlist manager service
		if ( playlistManagerReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	private void refreshPlaybackUi() {
		// Nothing is updated unless the service is on this screen's list. The title is written
		// only when trackTitleView is null.
		if ( audioService != null && isPlayingCurrent() ) {
			if ( audioService.hasTrack() ) {
				if ( trackTitleView == null ) {
					String nowPlayingText = audioService.getNowPlayingText();
					setTrackTitle(nowPlayingText);
				}
				int position = audioService.getPosition();
				String time = position != -1 ? TimeFormatter.format(position) : "0:00";
				setTimeCurrent(time);
				// Starts the one-second time updater when playback is running and the time view
				// exists.
				if ( audioService.isPlaying() && timeCurrentView != null ) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeCurrent("0:00");
			}
			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}

	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}


	/**
	 * Helper method to set the Play button and Pause button.
	 *
     * @param isPlaying indicates whether the playback service is currently playing a track
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// only show as playing if the playlist that is playing is ours
		if ( isPlaying ) {
			// Pause is shown instead of play only when the playing list is ours.
			isPlaying = isPlayingCurrent();
		}

		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null) {
			if ( isPlaying ) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( isPlaying ) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Saves the playlist, unbinds from the player service and unregisters the broadcast receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// save list of audio items to json file for use by next instance of this activity
		if (playlistExpandable && ! Radio197089_PlaylistManager.isSaving(this) ) {
			savePlaylist();
		}

		if ( cacheTask != null ) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// unbind from player service, but do not stop it
		if ( serviceBound || serviceBindRequested ) {
			// Unbinding does not stop a service that was also started, so playback goes on in the
			// background.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if ( cacheBound ) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The blink and the progress updater start again once the service is bound again.
		if ( blinker != null ) {
			blinker.stop();
		}
		if ( timeCurrentView != null ) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// The view references are cleared so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        pendingTrackInfo = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the state of the track info dialog and the player controls.
	 *
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onCreate; for example, "LastBad7Html" is used in
        // both places.
        if ( pendingTrackInfo != null ) {
            outState.putParcelable( "GettingTrackInfo", pendingTrackInfo );
        }

        outState.putString( "LastBad7Html", lastBadHtml );

        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The live scroll offset is stored only while the dialog is up. onCreate reads it back
        // with a default of 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set just before a configuration change and cleared in onPause.
		retainingInstance = true;
		Object retained = super.onRetainCustomNonConfigurationInstance();
		return retained;
	}

	/**
	 * Receives the results of the playlist manager.
	 *
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// This is computed before the playlist field is replaced, because afterwards the
				// comparison would be made against the fresh list instead of the one the service
				// was given. It is true when the service has no list, or has ours.
				boolean needSyncPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// repeat takes the stored mode (OFF when none is stored), shuffle keeps the current mode
				String storedRepeatMode = getPrefs().getString( "REPEAT_MODE", null );
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf( storedRepeatMode ) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				// The loaded list is read from the manager's static field. A null value leaves the
				// current list in place.
				Playlist freshPlaylist = Radio197089_PlaylistManager.getLoadedPlaylist();
				if ( freshPlaylist != null ) {
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					finalizePlaylistHandoff(playlist);

					// load the resulting list into the activity
					refreshList();
					// The loaded list is written back at once, so the file reflects the current
					// shuffle and repeat modes.
					savePlaylist();

					if ( needSyncPlayback ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3; // radio player
					}

					// update the UI
					refreshPlaybackUi();

					// if we're paused, start blinking
					if ( audioService != null && isPlayingCurrent()
							&& audioService.getState() == AudioService.PlaybackState.Paused ) {
						if ( blinker != null ) {
							blinker.start();
						}
					}
				}
			} else if ("com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// the file was not loaded, so expand the playlist
				expandPlaylist();
			} else if ("com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean needSyncPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				String storedRepeatMode = getPrefs().getString( "REPEAT_MODE", null );
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf( storedRepeatMode ) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist freshPlaylist = Radio197089_PlaylistManager.getLoadedPlaylist();

				if ( freshPlaylist != null ) {
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					finalizePlaylistHandoff(playlist);

					refreshList();

					if ( needSyncPlayback ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3; // radio player
					}
				}
				// The refresh spinner stops whether or not a list arrived.
				hideRefreshAction();
            } else if ("com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus, so senders must use the enum names.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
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

    /**
     * Moves the new playlist to the item the player service is on and hands it to the service.
     */
    private void finalizePlaylistHandoff(Playlist finalPlaylist)
    {
        // The new list is moved to the item the service is on, and then given to the service. If
        // the service holds another list object, it must at least be the same playlist (isSameAs);
        // otherwise nothing is handed over. The service's own index is used when it points at the
        // item being played. If it does not, the item is looked up in the new list, first by item
        // and then by URI. When neither lookup finds it (target -1), the new list keeps its index.
        if (audioService != null && finalPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (servicePlaylist != finalPlaylist) {
                    if (!servicePlaylist.isSameAs(finalPlaylist)) {
                        return;
                    }
                    int target = servicePlaylist.getCurrentIndex();
                    // map by item identity if the service's index does not point at its current item
                    if (target == -1 || !AudioItem.areSame(servicePlaylist.getItem(target), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            target = finalPlaylist.indexOf(serviceItem);
                            if (target == -1) {
                                target = finalPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            target = -1;
                        }
                    }
                    if (finalPlaylist.isValidIndex(target)) {
                        finalPlaylist.setCurrentIndex(target);
                    }
                }
                // The playback state is copied from the service in both the matching and the
                // remapped case, so a saved list records whether the player was playing, paused or
                // stopped.
                finalPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(finalPlaylist);
            audioService.playerType = 3; // radio player
        }
    }

	/**
	 * Applies the toolbar colors to the player controls.
	 */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    /**
     * -1 means no color was given, so the primary color of the toolbar theme is used. If the theme
     * attribute resolves to 0, the previous override color stays, which starts as 0xDFFFFFFF.
     */
    private void applyToolbarTheme(int accentColor) {
        if (accentColor == -1) {
            // try to resolve the color from the toolbar theme
            int actionBarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (actionBarTheme != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, actionBarTheme));
                accentColor = primaryColor;
                toolbarOverrideColor = primaryColor;
            }
        } else {
            toolbarOverrideColor = accentColor;
        }

        toolbarAccentColor = toolbarOverrideColor;
        int actionBarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (actionBarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, actionBarTheme), toolbarOverrideColor);
        }

        // set the color of the player controls
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarOverrideColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarOverrideColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if ( trackTitle != null ) {
            trackTitle.setTextColor(toolbarOverrideColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if ( timeCurrent != null ) {
            timeCurrent.setTextColor(toolbarOverrideColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarOverrideColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Creates the track info dialog and the busy dialog shown while the info is retrieved.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
				// showDialog creates each dialog once and reuses it, and onPrepareDialog refills
				// it on every show. Both the button and cancel paths clear showingTrackInfo, so
				// the dialog is not shown again after a restore.
				case DIALOG_TRACK_INFO:
					LayoutInflater inflater = LayoutInflater.from(this);
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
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
                            });
					dialog = builder.create();

					break;

				case DIALOG_BUSY:
					ProgressDialog progress = new ProgressDialog(this);
					progress.setMessage( getString(R.string.getting_track_info));
					progress.setIndeterminate(true);
					// Cancelling the busy dialog cancels the running fetch. It also removes the
					// dialog, so the next request builds a fresh one. This happens only while a
					// task exists.
					progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if ( trackInfoTask != null ) {
								trackInfoTask.cancel( true );
								trackInfoTask = null;
								pendingTrackInfo = null;
								removeDialog(DIALOG_BUSY);
							}
						}
					});
					dialog = progress;
					break;

				default:
					dialog = super.onCreateDialog(id);
					break;

		}
		return dialog;
	}

	/**
	 * Fills the track info dialog, or starts retrieving the track info for the busy dialog.
	 *
	 * @param trackInfoDialog the dialog box
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog trackInfoDialog) {
		super.onPrepareDialog(id, trackInfoDialog);

		if ( id == DIALOG_TRACK_INFO ) {

			// Each section, with its heading and underline, is shown only when its text is
			// non-empty.
			if (showingTrackInfo && trackInfoView != null) {

				// handle title
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title);
					titleTextView.setText(title);
				}

				// handle artist
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistUnderlineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistUnderlineView != null) {
						artistUnderlineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistUnderlineView != null) {
						artistUnderlineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// handle album
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumUnderlineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumUnderlineView != null) {
						albumUnderlineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumUnderlineView != null) {
						albumUnderlineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				// handle year
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearUnderlineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearUnderlineView != null) {
						yearUnderlineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearUnderlineView != null) {
						yearUnderlineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				// handle Shoutcast info
				View shoutHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutUnderlineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutHeadingView != null) {
						shoutHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutUnderlineView != null) {
						shoutUnderlineView.setVisibility(View.VISIBLE);
					}
					if (shoutTextView != null) {
						shoutTextView.setText(trackInfoShoutcast);
						shoutTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutHeadingView != null) {
						shoutHeadingView.setVisibility(View.GONE);
					}
					if (shoutUnderlineView != null) {
						shoutUnderlineView.setVisibility(View.GONE);
					}
					if (shoutTextView != null) {
						shoutTextView.setVisibility(View.GONE);
					}
				}

				// handle description
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionUnderlineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionUnderlineView != null) {
						descriptionUnderlineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// The scroll is posted so it runs after layout. Called earlier,
								// scrollTo would find no content height yet and the restored
								// offset would be lost.
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionUnderlineView != null) {
						descriptionUnderlineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if ( id == DIALOG_BUSY ) {
				// Preparing the busy dialog is what starts the fetch. Streams ask the stream
				// server, assets read the packaged file, and anything else is fetched remotely.
				// Each task reports back through a track info helper.
				AudioItem item = pendingTrackInfo;
				if ( item != null ) {
					if ( item.type.isStream()) {
						// get info from the stream server, unless its last answer was bad
						if ( hasNewHtml( item.uri ) ) {
							pendingTrackInfo = item;
							StreamInfoTask streamTask = new StreamInfoTask(new Radio197089AudioLoadListener(this, item));
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { item.uri });
							return;
						}
						showTrackInfo(item, TrackInfo2.empty());
						return;
					}

					pendingTrackInfo = item;
					TrackInfoCallback listener = new Radio197089TrackInfoCallback(this, item);

					if ( item.isAsset() ) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String fromUri = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// The asset path is the playlist's audio folder joined to the item
							// URI; for example, folder "audio" and URI "a.mp3" give "audio/a.mp3".
							// With no folder, the URI is used alone.
							String assetPath = audioFolder != null && ! "".equals(audioFolder) ? audioFolder + "/" + fromUri : fromUri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) } );
							return;
						} catch (IOException e) {
							// file does not exist
							e.printStackTrace();

							// On a missing asset the pending state is cleared so the busy dialog's
							// cancel does not act on a dead task. What is known of the track is
							// shown from the main thread.
							trackInfoTask = null;
                            pendingTrackInfo = null;
							if (mainHandler != null) {
								mainHandler.post(new Radio197089ShowInfoRunnable(this, item));
							}
							return;
						}
					}
					RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[] { item.uri });
					return;
				}
	            if (mainHandler != null) {
		            mainHandler.post(new Radio197089ErrorRunnable(this));
	            }
	        }
	}

    /**
     * Stores the retrieved track info and shows the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The task listener may call this from a worker thread, so all dialog and field work is
        // posted to mainHandler.
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
					// dismiss the progress dialog
					removeDialog( DIALOG_BUSY );

					String shoutcast;
					// info is compared with TrackInfo2.empty() by reference. Real info builds a
					// block of lines: online or offline status, current and unique listeners, peak
					// listeners, maximum listeners and bitrate.
					if (info != null && info != TrackInfo2.empty()) {
						String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
						StringBuilder sb = new StringBuilder();
						sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(nl);
						sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
						sb.append(nl);
						sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));
						sb.append(nl);
						sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));
						sb.append(nl);
						sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
						shoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked so that onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );

					if ( hasNewHtml( item.uri ) && item.type.isStream()
							&& ( info == null || info == TrackInfo2.empty() ) ) {
						lastBadHtml = item.uri;
					}
                }
            });
        }
    }

    /**
     * Returns whether the given address differs from the last one that gave a bad answer.
     */
    private boolean hasNewHtml(String frameUrl)
    {
        // Returns false for a null address, so such an item is never fetched from a stream server.
        return ( frameUrl != null && ! frameUrl.equals(lastBadHtml) );
    }

    // The track info helpers (Radio197089TrackInfoCallback, Radio197089ShowInfoRunnable) call these while they fill the info dialog's fields
    void clearTrackInfo()
    {
        // Forget the info task
        trackInfoTask = null;
    }

    void refreshTrackInfoState()
    {
        // No lookup is pending any more
        pendingTrackInfo = null;
    }

    void updateTrackInfoViews()
    {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }
}
