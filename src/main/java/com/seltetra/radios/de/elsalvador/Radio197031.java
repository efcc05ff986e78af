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

public class Radio197031 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	// Request codes for Manifest.permission.WRITE_EXTERNAL_STORAGE
	private static final int REQUEST_FILE_SAVE_FOR_RINGTONE = 1;
	/**
	 * These codes go into permissionPosition, then into ActivityCompat.requestPermissions, and
	 * come back as the requestCode of onRequestPermissionsResult, which maps each one to a
	 * RingtoneManager sound type. They must stay distinct from
	 * REQUEST_WRITE_SETTINGS_FOR_RINGTONE, which arrives through onActivityResult instead.
	 */
	private static final int REQUEST_FILE_SAVE_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_FILE_SAVE_FOR_ALARM_SOUND = 3;

	// For stream information
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for showDialog. Showing DIALOG_GETTING_TRACK_INFO is what starts an info lookup, because
	 * onPrepareDialog starts it. The lookup's result then opens DIALOG_TRACK_INFO through
	 * showTrackInfo.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Saved instance state keys
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	/**
	 * Keys shared by onSaveInstanceState and onCreate. A key renamed in one place but not the
	 * other silently restores null, false or 0.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	private static boolean initialLaunch = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

	// Saved instance state members
	String trackInfoTitle;
	/**
	 * Text for the track info dialog. showTrackInfo fills these, onPrepareDialog reads them, and
	 * they survive recreation through the bundle, so a rotated dialog shows the same info without
	 * a new lookup.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Last text passed to setTrackTitle. It is saved in the bundle so onCreate can put the title
	 * back before the service reconnects, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers
	 * compare it with the no_track string before blanking the title.
	 */
	private String statusText;
	/**
	 * True when a playlist expansion began before the refresh menu item existed.
	 * onCreateOptionsMenu then calls updateRefreshAction, and stopRefreshIndicator clears the
	 * flag.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction; // If refresh action is needed. Set when there is a playlist that will be expanded.
	/**
	 * Whether the track resources must go through the playlist manager service. When false,
	 * onCreate builds the list directly, and the load, save, restart and refresh paths do nothing.
	 */
	private boolean playlistExpandable;

	/**
	 * True while the track info dialog is up. Its OK and cancel handlers clear it, and onCreate
	 * uses the saved value to choose a playlist max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it,
	 * onPrepareDialog applies it with a posted scrollTo, and showTrackInfo resets it to 0 for
	 * fresh info.
	 */
	int trackInfoScrollY; // saved
	/**
	 * Item whose info is being fetched. It must be set before
	 * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to choose the
	 * lookup; it is cleared when results arrive or the lookup is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it; null means no lookup is active.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last live stream whose lookup gave no info. isNewBadHtml compares against it, so
	 * asking again about the same stream shows empty info at once instead of starting another
	 * request.
	 */
	volatile String lastBadHtml;

	// For requesting permissions
	private int permissionPosition = -1;
	/**
	 * Despite the names, the request helpers store the request code in permissionPosition and the
	 * track index in permissionType. -1 in both means no request is waiting; the dialog handlers,
	 * onActivityResult and onRequestPermissionsResult set them back to -1 once a request ends.
	 */
	private int permissionType = -1;
	/**
	 * Read after the service connects and after the adapter is refreshed. When set, track 0 is
	 * started if nothing else would be interrupted, and the flag is cleared; onCreate starts it as
	 * false.
	 */
	private boolean pendingAutoPlay; // true if autoplay while waiting

	/**
	 * The share paths use this index, through StationNames.getName, for the fallback "listening
	 * to" text when no track text can be built.
	 */
	int stationId = -1; // Set in onCreate from StationNames

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null when the menu has no refresh action or hasn't been created yet. updateRefreshAction and
	 * stopRefreshIndicator expand and collapse its action view to show expansion progress.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * List the adapter shows. After the service connects, it may be replaced by the service's own
	 * instance when the two match, so later changes to this object are seen by the service as
	 * well.
	 */
	private Playlist playlist;
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Latest cache sync pass. updateCacheState cancels it before starting another, and onStop
	 * cancels it so it stops after unbinding.
	 */
	private CacheSyncTask cacheTask;
	private CacheSession activeDialogTask;

	/**
	 * One toast reused by showToast, so a new shuffle or repeat message changes the text of the
	 * toast already on screen.
	 */
	private Toast toast = null;

	/**
	 * Content view of the info dialog. It is inflated once in onCreateDialog and filled again in
	 * each onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Looked up lazily because onStop nulls it. When it can't be found, the receiver and
	 * progressUpdater update only the time text.
	 */
	private SeekBar seekBar;

	/**
	 * Null means the title may be stale. refreshPlaybackUi writes the now playing text only while
	 * this is null, and onStop and playTrack null it to force that write; setTrackTitle looks it
	 * up again.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Overwritten by applyToolbarColor, which onCreate calls with -1 so the colour is read from
	 * the toolbar theme.
	 */
	private int themeColor                = -536870913;
	private int themeTintColor            = -536870913;
	private int toolbarColor;

	/**
	 * serviceBinding is set when bindService is called, and serviceBound when the connection
	 * arrives. onStart checks both so it doesn't bind again while a bind is pending, and onStop
	 * unbinds if either is set.
	 */
	private boolean serviceBound          = false;
	private boolean serviceBinding        = false;
	/**
	 * Taken from the binder's serviceReference in onServiceConnected. It is null before the first
	 * connection and after onDestroy.
	 */
	private AudioService audioService;
	/**
	 * Set from bindService's return value in onStart, so it is true once the bind is accepted,
	 * before cacheService arrives.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Created in onCreate. onStart registers, and onStop unregisters, the three receivers with it,
	 * so broadcasts are only handled between those two callbacks.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver; // Receives broadcasts from player service
	private SetRingtoneReceiver ringtoneReceiver; // Receives broadcasts from set ringtone service
	private PlaylistManagerReceiver playlistReceiver; // Receives broadcast from playlist manager service

	/**
	 * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean ringtoneAllowed       = false; // Context menu options
	private boolean notificationAllowed   = false;
	private boolean alarmAllowed          = false;
	private boolean shareAllowed          = true;
	private boolean shareAsAction         = true; // Show in menu or overflow?
	/**
	 * Set when the system keeps a non-configuration instance across a configuration change, and
	 * cleared in the next onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is used once,
	 * by whichever of playerConnection or refreshPlaylistAdapter first finds both the service and
	 * the playlist.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Visibility the next blink tick will apply; each tick flips it.
	 */
	private boolean timeVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as the show
	 * track info work, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Blinks the elapsed time while paused: each tick flips the time view between visible and
	 * invisible. It starts when the service reports Paused, and stops with the view forced visible
	 * on Playing, Stopped, Preparing and in onStop.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	// Handle response to refreshing the playlist items
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Local broadcasts are delivered on the main thread. Each action takes the finished list
		 * from the manager's static current playlist, not from the intent extras.
		 */
		@Override public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced. The service is handed the new list only
				// if it has none or holds a version of this same playlist, so another station's
				// playback is left alone.
				final boolean needsSync = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

				// A new playlist takes the stored repeat mode (OFF when none is stored) and the
				// mode from getPlaylistMode.
				final String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
				// Enum.valueOf throws IllegalArgumentException if the stored name isn't a
				// RepeatMode constant; a missing value means OFF.
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist playlist = Radio197031_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					Radio197031.this.playlist = playlist;
					Radio197031.this.playlist.repeatMode = repeatMode;
					Radio197031.this.playlist.shuffleMode = shuffleMode;

					// Syncing before the adapter refresh lets the new list take the service's
					// current index and playback state, so the highlighted row matches what is
					// playing.
					syncWithServicePlaylist(Radio197031.this.playlist);
					refreshPlaylistAdapter();
					// A loaded list is saved again, which also hands it to the manager as the
					// current playlist. The expanded branch skips this because expandPlaylist
					// already asks the manager to save after expanding.
					savePlaylist();

					if (needsSync) {
						audioService.setPlaylist(Radio197031.this.playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();

					// The receiver starts the blink only on a state change, so it is restarted
					// here when the service is already paused on this list.
					if ((audioService != null) && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Need to re-expand
				expandPlaylist();
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same rule as the loaded case: it is decided from the old field value before that
				// field is replaced.
				final boolean needsSync = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

				final String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist playlist = Radio197031_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					Radio197031.this.playlist = playlist;
					Radio197031.this.playlist.repeatMode = repeatMode;
					Radio197031.this.playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(Radio197031.this.playlist);
					refreshPlaylistAdapter();

					if (needsSync) {
						audioService.setPlaylist(Radio197031.this.playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when no playlist came back, so the refresh spinner started by
				// expandPlaylist always stops on this broadcast.
				stopRefreshIndicator();
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is a PlaylistStatus name. Only ERROR_EXPANDING needs handling
				// here, ending the refresh spinner that no PLAYLIST_EXPANDED broadcast will stop.
				final String statusString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshIndicator();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, so both
	 * actions reach this activity while it is started.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// For receiving broadcasts from the player service.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Broadcasts about a different playlist are dropped here, so playback of another
			// station doesn't change this screen's controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

				// A missing STATE extra makes valueOf throw NullPointerException, so STATE_CHANGED
				// must always carry a state name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Playing:
					refreshPlaybackUi();
					updatePlayButtons(true);
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayButtons(false);
					if (blinkHelper != null) {
						blinkHelper.start();
					}
					break;
				case Stopped:
					// Looked up again because onStop nulls the field and a broadcast can arrive
					// before anything else has restored it.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText(DEFAULT_TIME);

					updatePlayButtons(false);
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// The title is blanked on stop unless it already shows the no_track text, so
					// that message stays visible.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(EMPTY_TITLE);
					}
					break;
				case Preparing:
					if (audioService != null) {
						// While preparing, the title shows the service's now playing text, and the
						// pause button appears at once because updatePlayButtons receives true.
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText(DEFAULT_TIME);
					break;
				default:
					break;
				}
				// recyclerView is set in onCreate. Redrawing makes row states follow playback, and
				// the cache pass runs again so the current item's record moves to PLAYING,
				// STREAMING or PAUSED.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				updateCacheState();
			}
			else {
				if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						// The seek bar progress and the time text use the same raw position value
						// from the broadcast.
						final int currentPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						final int currentPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(currentPosition));
					}
				}
				else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. A real text is blanked while the service is
					// stopped, matching the Stopped handler's rule.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					}
					else {
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
									nowPlayingText = EMPTY_TITLE;
								}
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
					final String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						// Error text replaces the title, and through setTrackTitle it also becomes
						// statusText, which is saved in the bundle.
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Walks the playlist off the UI thread and reconciles each item's cache record with the files
	 * on disk and with what the service is playing. It returns true when any record changed, so
	 * onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Radio197031, String, Boolean> {
		/**
		 * Set by updateCacheState before execute. The task reads the playlist and both services
		 * through this field instead of through the execute parameters.
		 */
		Radio197031 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(final Radio197031... ignoreParams) {
			// References are read once, so a field replaced while the loop runs doesn't switch
			// lists partway through.
			final Playlist playlist = activity.playlist;
			final AudioCacheService cache = activity.cacheService;
			final AudioService audioService = activity.audioService;
			boolean result = false; // Assume nothing changed to begin with
			if (playlist != null && cache != null) {
				// Queued downloads start only while NetworkState reports a network; otherwise they
				// stay queued until a later pass.
				final boolean allowDownload = NetworkState.isAvailable();

				if (audioService != null) {
					final boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
					// When another list is playing, an empty item is compared instead of the
					// service's current item.
					final AudioItem playingItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					final int itemCount = playlist.size();
					for (int playlistPosition = 0; playlistPosition < itemCount; ++playlistPosition) {
						// Checked for each item so a pass cancelled by updateCacheState or onStop
						// stops quickly.
						if (isCancelled() == true) {
							break;
						}

						final AudioItem item = playlist.getItem(playlistPosition);

						if (item != null) {
							final String uri = item.uri;
							final boolean isPlayingItem = item.isSameAs(playingItem);

							if (cache.contains(uri)) {
								final CacheItem cacheItem = cache.getItem(uri);
								if (cacheItem.cached) {
									// A cached entry survives only while its file exists.
									boolean isValid = activity.cacheFileExists(cacheItem.fileName);
									if (!isValid) {
										cache.setDownloaded(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A record in DOWNLOADED state that isn't flagged cached is
									// either promoted to cached when its file exists or reset to
									// NONE. Both change the list, so result is set either way.
									boolean isValid = activity.cacheFileExists(cacheItem.fileName);
									if (isValid) {
										cache.setDownloaded(uri, true);
									}
									else {
										cache.setState(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED items are handed to the cache for download, except live
								// streams and items that aren't downloadable.
								if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cache.download(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A record left as PLAYING or STREAMING is reset to STOPPED
									// unless this list is the one playing and the item is its
									// current track, for example after the service moved on to the
									// next track.
									boolean isValid = playingThisPlaylist;
									if (isValid) {
										isValid = isPlayingItem;
									}
									if (!isValid) {
										cache.setState(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}

							// The current item then gets its live state: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped player leaves whatever
							// the checks above set.
							if (playingThisPlaylist && isPlayingItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cache.setState(uri, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else {
										cache.setState(uri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (audioService.isPaused()) {
									cache.setState(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service there is no playback to reflect, so only the file
					// checks run.
					final int itemCount = playlist.size();
					for (int playlistPosition = 0; playlistPosition < itemCount; ++playlistPosition) {
						if (isCancelled() == true) {
							break;
						}

						final AudioItem item = playlist.getItem(playlistPosition);

						if (item != null) {
							final String uri = item.uri;

							if (cache.contains(uri)) {
								final CacheItem cacheItem = cache.getItem(uri);
								if (cacheItem.cached) {
									boolean isValid = activity.cacheFileExists(cacheItem.fileName);
									if (!isValid) {
										cache.setDownloaded(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isValid = activity.cacheFileExists(cacheItem.fileName);
									if (isValid) {
										cache.setDownloaded(uri, true);
									}
									else {
										cache.setState(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}

			return result;
		}
	
		@Override protected final void onPostExecute(final Boolean refreshNeeded) {
			// Only a pass that finished uncancelled and changed something redraws the list.
			if ((isCancelled() == false) && refreshNeeded.booleanValue()) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	// Define service connection.
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Refreshes the controls, then reconciles playlists: if the service holds a matching,
		// non-empty list, the activity adopts that instance; otherwise the service is given this
		// one. Any pending auto play runs last.
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			final ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;

			// Called before the playlist reconciliation, so it only updates the screen when the
			// service already holds a matching list.
			refreshPlaybackUi();
			// Blink the time while paused
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.matches(servicePlaylist)) {
							playlist = servicePlaylist; // Use the service's copy of the playlist

						 	audioService.playerType = 3;
							audioService.setAutoPlay(false);

							final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						// An empty or missing service list is replaced by this one, with auto play
						// turned off.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
				 	}

					// Intent auto play starts only when nothing would be interrupted: the service
					// is stopped, or paused on another list. The index is cleared either way, so
					// it runs at most once.
					if (autoPlayTrack >= 0) {
						if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						pendingAutoPlay = false;
					}
					else if (pendingAutoPlay) {
						 playTrack(0);
						 pendingAutoPlay = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is given mergeFrom with audio_cache.dat and then this
	 * activity's own cache file, and a cache sync pass starts.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			final ServiceBinder serviceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;

 			cacheService.mergeFrom("audio_cache.dat");
 			cacheService.setCacheFile("Radio197031_cache.dat");
			updateCacheState();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// cacheBound is left set, so onStop still calls unbindService for this connection.
			cacheService = null;
			activeDialogTask = null;
		}
	};

	/**
	 * Polls the service's position once per POSITION_UPDATE_MS while it plays, posting itself
	 * again each time. It stops posting once the service isn't playing, and refreshPlaybackUi
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int currentPosition = audioService.getPosition();
					// A position of -1 means the service has none, so the time shows DEFAULT_TIME.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setTimeText(DEFAULT_TIME);
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, POSITION_UPDATE_MS);
					}
				}
				else {
					final int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						setTimeText(DEFAULT_TIME);
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, POSITION_UPDATE_MS);
					}
				}
			}
		}
	};

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio197031_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override protected boolean isDetailActivity() {
		return false; // This is not a detail activity
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected boolean isParentReachable() {
		// The "material" key is passed to the shared checker along with this activity.
		return parentChecker.isReachable(this, "material");
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// As an action, share always sits in the toolbar with the share icon; otherwise the item
		// is removed from the menu.
		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set. If an expansion started
		// before the menu existed, its spinner is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		final int itemId = item.getItemId();
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;

		switch (itemId) {
		// No current-track jump happens here; the item only shows the no_current_track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The first visible row is saved before expanding, so refreshPlaylistAdapter scrolls
			// back to it when the new list arrives.
			savePlaybackState();
			expandPlaylist();
			handled = true;
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share: {
			String text = "";

			// With a track loaded, the text is "listening to" plus the now playing text, followed
			// by the item's uri when it is shareable. Otherwise it comes from the playlist's
			// current item, and the station name is the last fallback.
			if ((audioService != null) && audioService.hasTrack()) {
				String audioTitle = audioService.getNowPlayingText();
				if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, audioTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			}
			else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, StationNames.getName(this, stationId));
			}

			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				// Stopping goes through startService with the service's own stop action, not a
				// direct method call.
				final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			// handled stays false in the shuffle cases, so after the mode changes the item is also
			// passed to super.onOptionsItemSelected.
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(shuffleMode, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat items count as handled only when a playlist exists; otherwise they fall
			// through to the superclass.
			repeatMode = Playlist.RepeatMode.OFF;
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			repeatMode = Playlist.RepeatMode.ONE_TRACK;
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		default:
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
		// -1 means there is no swatch colour, leaving the controls' background as it is. The text
		// colour still goes to applyToolbarColor, where -1 makes it read the theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and 0 is stored instead. refreshPlaylistAdapter
			// scrolls back to this listIndex.
			int listIndexToSave = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndexToSave == -1) {
				listIndexToSave = 0;
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndexToSave);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	@Override protected void onRestart() {
		super.onRestart();
		// Coming back from stopped, the manager's recorded status decides what happens: an
		// EXPANDED list is expanded again, and a SAVED one is reloaded with the one-day max age.
		if (playlistExpandable) {
			AdManager.reset();

			final PlaylistStatus statusInWorker = Radio197031_PlaylistManager.readStatus(this);
			if (statusInWorker == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (statusInWorker == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_PLAYLIST_MAX_AGE_MS);
			}
		}
	}


	@Override protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// A restored pendingItem tells onCreate a lookup was interrupted; the dialog machinery
		// then prepares the progress dialog again, which restarts the lookup.
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is saved only while the dialog shows; otherwise onCreate reads the
		// default 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	@Override protected void onPause() {
		super.onPause();
		// Saving here covers every way of leaving the screen, since onPause runs before both
		// stopping and finishing.
		savePlaybackState();

		retainingConfig = false;
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override protected void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Radio197031_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancelling first makes the sync loop stop, since the services are unbound just below.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		// Each receiver is unregistered and nulled, so onStart registers a fresh one.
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

		// The blink and the progress updater start again once the service is bound again.
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Nulling these makes the next refreshPlaybackUi write the title again, and makes the
		// broadcast handlers look the seek bar up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshIndicator();
	}

	@Override protected void onStart() {
		super.onStart();

		// streamMode is read from PodcastPreferences on each start.
		streamMode = PodcastPreferences.getPlayerType(this);

		//Starts and binds to the service (if necessary)
		final Intent serviceIntent;
		// The player service is bound with BIND_AUTO_CREATE, using its START action and player
		// type extra. playerConnection finishes the setup when it connects.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			serviceIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!cacheBound) {
			// bindService returns false when the bind can't be made, leaving cacheBound false so
			// the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		//Create and register the service receiver.
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register with the playlist manager service
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Updates the controls at once when audioService is still set from before; otherwise
		// playerConnection does it on connect.
		refreshPlaybackUi();
	}

	@Override protected void onDestroy() {
		// The running info lookup is cancelled and the service reference dropped before the
		// superclass tears the activity down.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override public void onCreate(Bundle state) {
		super.onCreate(state);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio197031_activity_title);

		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// NO_ID keeps the id from the radio_controls layout, instead of giving the inflated
			// view the stub's id.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(Radio197031.this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(Radio197031.this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(Radio197031.this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView must exist in audio_main; later code calls getAdapter on it without a null
		// check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

		// True when the restored state was showing or fetching track info; loadPlaylist then gets
		// a max age of 0 instead of one day.
		boolean handledLatentRestore = false;
		if (state != null) {
			showingTrackInfo = state.getBoolean(SHOWING_TRACK_INFO);
			handledLatentRestore = showingTrackInfo;

			lastBadHtml = state.getString(LAST_BAD_7_HTML);
			pendingItem = state.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) {
				handledLatentRestore = true;
			}

			trackInfoTitle = state.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = state.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = state.getString(TRACK_INFO_ARTIST);
			trackInfoYear = state.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = state.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = state.getString(STATUS_TEXT);
			if (statusText != null) {
				// Puts back the last title before the service reconnects, so the bar isn't blank
				// in the meantime.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = state.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = state.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = state.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		final Intent intent = getIntent();
		// Auto play is read only on a fresh start, so a rotation doesn't start the track again.
		if (intent != null && state == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// If a load from an earlier instance is still running, no new request is made; the
		// receiver takes the result when it arrives.
		if (!Radio197031_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio197031_track_types, R.array.Radio197031_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean continuingRecentInfo = (showingTrackInfo || handledLatentRestore);

				loadPlaylist(continuingRecentInfo ? 0 : DEFAULT_PLAYLIST_MAX_AGE_MS);
			} 
			else {
				// Build the track list directly from the resources
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Builds the list from the four resource arrays with the same path and owner that
				// expandPlaylist uses. Repeat is OFF here, while loaded or expanded lists get the
				// stored repeat mode in the receiver.
				expander.path = "Radio197031/radio_playlist_416339_432666_197031";
				Playlist.PlaylistExpander partial = expander.fromResources(this, R.array.Radio197031_track_files, R.array.Radio197031_track_titles,
						R.array.Radio197031_track_descriptions, R.array.Radio197031_track_types);

				partial.source = Playlist.PlaylistSource.AUTOMATIC;
				partial.shuffleMode = getPlaylistMode();
				partial.repeatMode = Playlist.RepeatMode.OFF;
				partial.ownerClassName = getClass().getName();

				playlist = partial.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			if (state == null) {
				// Recomputed only on a fresh start; a recreated activity keeps the values restored
				// from the bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio197031_track_types, R.array.Radio197031_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio197031_PlaylistManager.isExpanding(this)) {
				// An expansion already running gets its spinner back; with no menu yet, this only
				// sets startProgressWhenReady.
				updateRefreshAction();
			}
		}

		// While this screen has focus, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take its colours from the toolbar theme until a swatch
		// arrives.
		applyToolbarColor(-1);
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	// Called the first time a dialog is shown
	@Override protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO: {
			// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
			// next request creates it anew.
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});

			return progressDialog;
		}
		case DIALOG_TRACK_INFO: {
			final LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in trackInfoView so onPrepareDialog can fill the same view each time the dialog
			// is shown.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public final void onClick(final DialogInterface dialog, final int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		}
		default:
			break;
		}

		return super.onCreateDialog(id);
	}

	// Called before the dialog is shown
	@Override protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// An empty or missing title falls back to track_has_no_title.
						titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section (artist, album, year, stream info, description) is shown with
					// its heading and divider only when its text is non-empty, and set to GONE
					// otherwise.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new description text
								// has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing this dialog starts the lookup. A live stream gets a StreamInfoTask unless
			// its uri already failed, a local asset gets an AssetInfoTask on an opened descriptor,
			// and any other item gets a RemoteInfoTask.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) { // Radio station
					// isNewBadHtml receives the uri, so a stream that gave no info last time shows
					// empty info without a new request.
					final boolean checkForNewHtml = isNewBadHtml(item.uri);
					if (checkForNewHtml) {
						pendingItem = item;
						
						final StreamInfoListener callback = new StreamInfoListener(this, item);
						final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						pendingTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					}
					else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else { // Audio from file or web
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoReceiver(this, item);
					if (item.isAsset()) { // Local asset
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						pendingTask = assetInfoTask;

						try {
							String uri = item.uri;
							// Assets live under the playlist folder when one is set; for example,
							// folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !audioFolder.equals("")) {
								uri = audioFolder + "/" + uri;
							}
							AssetFileDescriptor fd = this.getAssets().openFd(uri);
							assetInfoTask.execute(fd);
						}
						catch (IOException exception) {
							// If the asset can't be opened, the lookup is dropped and
							// ShowTrackInfoTask is posted for the item instead.
							exception.printStackTrace();

							pendingTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new ShowTrackInfoTask(this, item));
							}
						}
					}
					else { // Remote download
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						pendingTask = remoteInfoTask;
						remoteInfoTask.execute(item.uri);
					}
				}

			}
			else {
				// Without a pending item, the result is reported through TrackInfoErrorTask.
				if (handler != null) {
					handler.post(new TrackInfoErrorTask(this));
				}
			}
		}
	}

	@Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		switch (requestCode) {
		// Returning from the write-settings screen: if the grant was given, the stored request
		// goes on to the storage permission step; otherwise it is dropped.
		case REQUEST_WRITE_SETTINGS_FOR_RINGTONE:
			if (canWriteSettings()) {
				if ((permissionPosition != -1) && (permissionType != -1)) {
					requestRingtonePermission(permissionPosition, permissionType);
				}
			}
			else {
				permissionPosition = -1;
				permissionType = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case REQUEST_FILE_SAVE_FOR_RINGTONE:
			// An empty grantResults array means the request was interrupted, so it counts as
			// denied. The request code picks the sound type, and permissionType holds the track
			// index.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_FILE_SAVE_FOR_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_FILE_SAVE_FOR_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Cleared after every result, granted or not, so a later request starts clean.
		permissionPosition = -1;
		permissionType = -1;
	}

	// Intents to run track info, share, etc.
	@Override public boolean onContextItemSelected(final MenuItem item) {
		// Each menu item carries the track index as its item id and the action as its group id.
		MenuItem useItem = item;
		int itemId = useItem.getItemId();

		int groupId;
		if (itemId != -1) {
			groupId = useItem.getGroupId();

			switch (groupId) {
			case 1: // Ringtone
				// Without permission to write system settings, that is asked for first, and
				// onActivityResult continues the chain.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_FILE_SAVE_FOR_RINGTONE, itemId);
					}
					else {
						requestWriteSettingsPermission(REQUEST_FILE_SAVE_FOR_RINGTONE, itemId);
					}
				}
				return true;
			case 2: // Notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_FILE_SAVE_FOR_NOTIFICATION_SOUND, itemId);
					}
					else {
						requestWriteSettingsPermission(REQUEST_FILE_SAVE_FOR_NOTIFICATION_SOUND, itemId);
					}
				}
				return true;
			case 3: // Alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_FILE_SAVE_FOR_ALARM_SOUND, itemId);
					}
					else {
						requestWriteSettingsPermission(REQUEST_FILE_SAVE_FOR_ALARM_SOUND, itemId);
					}
				}
				return true;
			case 4: // Share
				if (shareAllowed) {
					boolean show = false;
					Intent shareIntent = null;
					if (this.playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							show = true;
							String text = buildNowPlayingText(audioItem);
							// Empty text means the item has neither a title nor a uri, so the
							// station name is used.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							// itemId is reused to hold a message resource, which the toast below
							// shows.
							itemId = R.string.error_could_not_get_selected_item;
						}
					}
					else {
						itemId = R.string.error_no_playlist;
					}

					if (show) {
						startActivity(shareIntent);
						return true;
					}
					Toast.makeText(this, itemId, Toast.LENGTH_LONG).show();
				}
				return true;
			case 6: {
				// Track info
				if (this.playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						// showDialog creates the dialog once and calls onPrepareDialog on each
						// show, and that is where the lookup for pendingItem starts.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			case 11: {
				// Cache
				if (this.playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// The play intent is wrapped in a PendingIntent so the cache service
							// can start this track when its download finishes. Each PendingIntent
							// gets its own request code from IdGenerator, so an earlier one for a
							// similar intent isn't reused.
							int requestCode = IdGenerator.next();
							Playlist playlist = this.playlist;
							String titleText = audioItem.title;

							// Intent we'll autoplay after the download is complete.
							Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", itemId);
							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio197031_PlaylistManager.getActionPrefix());
							if (titleText != null && !titleText.isEmpty()) {
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", titleText);
							}
							// A pending load intent for this activity's playlist file travels with
							// the play intent, along with the manager's action prefix and the
							// playlist id.
							Intent loadIntent = Radio197031_PlaylistManager.createLoadIntent(this, DEFAULT_PLAYLIST_FILE);

							PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);

							if (autoplayIntent != null) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, autoplayIntent);
								}
								else {
									// Without a bound cache service, the same request goes as a
									// DOWNLOAD intent carrying the autoplay extras.
									final Intent serviceIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(serviceIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				return true;
			}
			case 12: {
				// Requeue
				if (this.playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						}
						else {
							final Intent serviceIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				return true;
			}
			case 13: { // Cancel
				if (this.playlist != null && cacheService != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			}
			case 16: { // Pause
				if ((audioService != null) && (playlist != null)) {
					// Pause and stop act only when the service is playing this list and the chosen
					// row is its current track.
					final boolean okToPause = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
					if (okToPause) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				return true;
			}
			case 17: { // Stop
				if ((audioService != null) && (playlist != null)) {
					final boolean okToStop = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
					if (okToStop) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				return true;
			}
			case 18: { // Clear
				boolean changed = false;
				if (audioService != null && playlist != null) {
					final boolean okToStop = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
					// A current row is stopped directly first. In both branches, the cache count
					// for the row's uri is reset to 0 whenever the cache service is bound.
					if (okToStop) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (cacheService != null) {
							cacheService.setCount(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setCount(playlist.getUri(itemId), 0);
						changed = true;
					}

					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case 19: { // Remove
				if (this.playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.delete(audioItem.uri);
						}
						else {
							final Intent serviceIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				return true;
			}
			case 14: // Previous
			case 15: // Next
				// Both entries play the track given by the item id, the same as tapping that row.
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			default:
				return super.onContextItemSelected(useItem);
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override public void onBackPressed() {
			super.onBackPressed();
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this list to the service and starts the list's current index, or
					// 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When this list isn't the one playing, previous and next only move the list's
				// current index and redraw, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes based on the stored mode, and shows which
				// one is now on.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// The switch starts from the current mode, so each tap selects the next one.
				final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// The order is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; with no
				// playlist it starts from OFF.
				switch (repeatMode) {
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

	@Override public final void onItemClick(int itemId) {
		// Negative ids are ignored; any other id plays that row and records the event.
		if (itemId < 0) {
			return;
		}
		playTrack(itemId);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override public final void onCreateItemContextMenu(final ContextMenu menu, final int itemId) {
		// Entries are added only for a valid row. The group id picks the action in
		// onContextItemSelected, and the item id is the row index.
		if ((playlist != null) && playlist.isValidIndex(itemId)) {
			final AudioItem audioItem = playlist.getItem(itemId);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs isGsmPhone to be true, which setAsRingtone checks
			// again before acting.
			if (ringtoneAllowed && isGsmPhone()) {
				menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, itemId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void requestWriteSettingsPermission(final int actionType, final int trackIndex) {
		// OK opens the system write-settings screen for this package with
		// REQUEST_WRITE_SETTINGS_FOR_RINGTONE, and onActivityResult resumes from the stored code
		// and track. Any other answer, or a cancel, drops the request.
		permissionPosition = actionType;
		permissionType = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FOR_RINGTONE);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						permissionPosition = -1;
						permissionType = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionPosition = -1;
				permissionType = -1;
			}
		});
	}

	private void requestRingtonePermission(final int requestCode, final int trackIndex) {
		permissionPosition = requestCode;
		permissionType = trackIndex;
		// Without the storage permission, the system request is made, after an explanation dialog
		// when shouldShowRequestPermissionRationale says one is needed, and
		// onRequestPermissionsResult finishes the job. With the permission already held, the sound
		// is set here at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio197031.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionPosition);
							// Now expecting results to be processed in onRequestPermissionsResult().
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionPosition = -1;
							permissionType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						permissionPosition = -1;
						permissionType = -1;
					}
				});
			}
			else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionPosition);
			}
		}
		else {
			// Permission already granted
			switch (permissionPosition) {
			// There is no default case, so an unknown code sets nothing but still clears the
			// stored request.
			case REQUEST_FILE_SAVE_FOR_RINGTONE:
				setAsRingtone(permissionType, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_FILE_SAVE_FOR_NOTIFICATION_SOUND:
				setAsRingtone(permissionType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_FILE_SAVE_FOR_ALARM_SOUND:
				setAsRingtone(permissionType, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionPosition = -1;
			permissionType = -1;
		}
	}

	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String msg) {
		// Applied to both the activity's list and the service's list, which may be the same
		// object, and stored as PLAYLIST_MODE so later lists and getPlaylistMode pick it up.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The stored mode is used first, then the playlist's, then the service's, and SEQUENTIAL when
	 * none has one.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		final String stored = getPrefs().getString("PLAYLIST_MODE", null);
		// Enum.valueOf throws if the stored name isn't a ShuffleMode constant.
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}

			if (mode == null) {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
		// Repeat goes through the service's setRepeatMode, while shuffle writes the field
		// directly. The name is stored under REPEAT_MODE, which the playlist receiver applies to
		// lists it loads.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private SharedPreferences getPrefs() {
		// This shared file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
		// getPreferences, which holds listIndex, playerState and currentTrack.
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", android.content.Context.MODE_PRIVATE);
	}

	private void showToast(final String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void playTrack(final int itemId) {
		if (playlist != null) {
			// The index moves even if nothing plays. Playback also needs audioService and an
			// adapter item at that index.
			playlist.setCurrentIndex(itemId);
		}

		final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(itemId) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", itemId);
				startService(intent);

				// Nulled so refreshPlaybackUi writes the new track's now playing text.
				trackTitleView = null;
				// If the service isn't bound, it is also bound with the same play intent, and
				// playerConnection refreshes the screen on connect.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True whenever the service holds a matching list, whether it is playing, paused or
		// stopped.
		return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
	}

	
	private void updatePlayButtons(final boolean playing) {
		// Pause shows only while playing this list; otherwise play shows. The two are never
		// visible together.
		final boolean usingPlayer = (playing && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (usingPlayer) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (usingPlayer) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void refreshPlaybackUi() {
		// Does nothing unless the service holds this list. With a track loaded, it sets the title
		// if needed and the time, and restarts the position poller while playing.
		if ((audioService != null) && isPlayingCurrentPlaylist()) {
			final boolean prepared = audioService.hasTrack();
			if (prepared) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				final int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : DEFAULT_TIME);

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, POSITION_UPDATE_MS);
					}
				}
			}
			else {
				setTimeText(DEFAULT_TIME);
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	// Brings the given playlist in line with the one held by the service
	private void syncWithServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// Callers set the playlist field to newPlaylist before calling, so this compares
				// the service's copy with the incoming list. When the service already holds this
				// same instance, only the playback state is copied over.
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own index is used when it points at the service's current
					// item. Otherwise the current item is searched for in the new list, first as
					// an item and then by uri; for example, a service at index 2 whose current
					// item sits at index 5 of the new list gives 5.
					int advanceTo = servicePlaylist.getCurrentIndex();
					if (advanceTo == -1 || !AudioItem.areSame(servicePlaylist.getItem(advanceTo), audioService.getCurrentItem())) {
						final AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							advanceTo = newPlaylist.indexOf(serviceItem);
							if (advanceTo == -1) {
								advanceTo = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else {
							advanceTo = -1;
						}
					}
					// An index of -1, or any index out of range, leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(advanceTo)) {
						newPlaylist.setCurrentIndex(advanceTo);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service had no list, the same instance, or a matching one. A
			// non-matching list returned above, so another station's list isn't replaced.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean cacheFileExists(final String fileName) {
		final AudioCacheService cache = cacheService;
		// An unbound cache service, or a null or empty name, counts as missing, so the sync task
		// marks such a cached record as not downloaded.
		return cache != null && fileName != null && fileName.length() > 0 && new File(cache.getFilePath(fileName)).exists();
	}

	private static final String EMPTY_TITLE = "";
	private static final String DEFAULT_TIME = "0:00";
	private static final String SV_SEP = ", ";
	/**
	 * Interval of the position poller, in milliseconds.
	 */
	private static final long POSITION_UPDATE_MS = 1000L;

	/**
	 * Used with startActivityForResult, so it arrives in onActivityResult rather than
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 50;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age used for normal loads and restarts.
	 */
	private static final int DEFAULT_PLAYLIST_MAX_AGE_MS = 24 * 60 * 60 * 1000; // 1 day
	private static final String DEFAULT_PLAYLIST_FILE = "Radio197031_playlist.json";


	private boolean isGsmPhone() {
		final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// True for any phone type except PHONE_TYPE_NONE, not only GSM, and also when no
		// TelephonyManager is available.
		return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android 6.0 (M), writing system settings needs no runtime grant, so this is
		// always true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void setTrackTitle(final String title) {
		// Every title change also updates statusText, which onSaveInstanceState stores.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setAsRingtone(final int itemId, final int ringtoneType) {
		// Checks that external storage is mounted, that the item is valid and not a live stream,
		// and for ringtones that isGsmPhone is true. It then hands the item, the folder and the
		// type to SetRingtoneService; each failed check shows a toast instead.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			// We have external storage
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						final String error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
						return;
					}

					if (!isGsmPhone()) {
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}

					final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// We do not have external storage
			final String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)); 
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(final int ringtoneType) {
		int idOfStringName = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			idOfStringName = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			idOfStringName = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			idOfStringName = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types are mapped; any other value throws, so callers
			// must pass one of them.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(idOfStringName);
	}

	private static String getEventName() {
		// "Radio" lowercased gives "radio_event"; the callers shown discard the result.
		return "Radio".toLowerCase() + "_" + "event";
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which argument, while
		// cancelListener handles back or outside taps.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". The uri
	 * follows after a space when it is shareable, and the whole text goes inside the listening_to
	 * format. Without a title the uri alone is used, and without either the text is empty, so the
	 * caller falls back to the station name.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) { // First check for info we have in database
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				nowPlayingText = item.title;

				if (haveArtist || haveAlbum || haveYear) {
					nowPlayingText += " (";
					// Present fields join with SV_SEP in the order artist, album, year; for
					// example, only album "B" and year "1999" give "Title (B, 1999)".
					if (haveArtist) {
						nowPlayingText += artist;
						if (haveAlbum) {
							nowPlayingText += SV_SEP + album;
						}
						if (haveYear) {
							nowPlayingText += SV_SEP + year;
						}
					}
					else {
						if (haveAlbum) {
							nowPlayingText += album;
							if (haveYear) {
								nowPlayingText += SV_SEP + year;
							}
						}
						else {
							if (haveYear) {
								nowPlayingText += year;
							}
						}
					}
					nowPlayingText += ")";
				}

				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				nowPlayingText = item.uri;
			}
			else {
				nowPlayingText = "";
			}
		}
		else {
			nowPlayingText = "";
		}

		// The "listening to" wrap happens here, so callers use the result as is and only test it
		// for emptiness.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	private void applyToolbarColor(final int tintColor) {
		// -1 reads the text colour from the toolbar theme, and any other value is used as given.
		// The play, pause and stop icons and the title and time texts all take themeColor.
		if (tintColor == -1) {
			int attrId = R.attr.toolbar_theme;
			int theme = ThemeUtils.getThemeResId(this, attrId);
			if (theme != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else {
			themeColor = tintColor;
		}

		// themeTintColor starts as themeColor and is replaced by the theme's accent colour when a
		// toolbar theme is found.
		themeTintColor = themeColor;
		int attrId = R.attr.toolbar_theme;
		int theme = ThemeUtils.getThemeResId(this, attrId);
		if (theme != 0) {
			themeTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
		}

		final ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTextView = (TextView)findViewById(R.id.track_title);
		if (trackTextView != null) {
			trackTextView.setTextColor(themeColor);
		}

		final TextView timeTextView = (TextView)findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(themeColor);
		}

		final ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

	}

	private void loadPlaylist(final long maxAge) {
		// The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
		// receiver expand the list instead.
		final Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.action.LOAD", null, this, Radio197031_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist() {
		// Seeds the manager's current playlist with a list built from the expander settings, then
		// asks the manager to expand the four resource arrays and save the result, which
		// PLAYLIST_EXPANDED delivers.
		final Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio197031_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio197031/radio_playlist_416339_432666_197031";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio197031_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio197031_track_files);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio197031_track_titles);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio197031_track_descriptions);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio197031_track_types);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner started here stops on PLAYLIST_EXPANDED, on ERROR_EXPANDING, or in onStop.
		updateRefreshAction();
	}

	// Runs the cache state task again, in place of one still running
	private void updateCacheState() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		// An AsyncTask runs only once, so each update makes a new task.
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.action.SAVE", null, this, Radio197031_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);
		// The manager reads the list from its static current playlist, so that is set before the
		// SAVE request starts.
		Radio197031_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		// Creates the adapter on first use, otherwise swaps in the list. It then reruns the cache
		// sync and scrolls to the saved row.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio197031));
		}
		else {
			final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		updateCacheState();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndexToSet = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndexToSet);
			}
		}

		if (playlist != null && audioService != null) {
			// Pending auto play follows the same rule as playerConnection: it starts only if the
			// service is stopped, or paused on another list, and the request is cleared either
			// way.
			if (autoPlayTrack >= 0) {
				boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else {
				if (pendingAutoPlay) {
				 	boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
						playTrack(0);
					}
					pendingAutoPlay = false;
				}
			}
		}
	}


	private void updateRefreshAction() {
		boolean startProgress = false;
		// Expands the item's action view as the progress indicator. Without the menu item, it sets
		// startProgressWhenReady so onCreateOptionsMenu does it later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else {
			startProgress = true;
		}
		startProgressWhenReady = startProgress;
	}


	private void stopRefreshIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag keeps a later menu creation from starting the spinner again.
		startProgressWhenReady = false;
	}

	private boolean isNewBadHtml(final String html) {
 		// Despite the name, callers pass a uri: the result is true for any non-null value that
 		// differs from lastBadHtml.
 		return ((html != null) && (!html.equals(lastBadHtml)));
 	}

	// The track info helpers call these while they fill the info dialog's fields
	void removeTrackInfoReceiver() {
		// Forget the info task
		pendingTask = null;
	}

	void removeTrackInfoCallback() {
		// No lookup is pending any more
		pendingItem = null;
	}

	void updateTrackInfoDialog() {
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}

	// Fills in the track info fields and shows the track info dialog
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Clearing these first marks the lookup finished, so a cancel of the progress dialog after
		// this point has nothing to cancel.
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			// Posted to the handler, so the dialog calls and field writes run on the main thread.
			handler.post(new Runnable() {
				@Override public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// The info is compared by reference with TrackInfo2.empty(), so only that
					// returned instance, or null, counts as no info.
					final boolean readableTrackInfo = ((info != null) && (info != TrackInfo2.empty())) ;
					String infoText = "";
					if (readableTrackInfo) {
						String eol = System.getProperty("line.separator");   
						String fullName = info.getSongTitle();
						boolean showFullName = fullName.length() > 0;
						// With a song title, the dialog title is the item title, two line breaks,
						// then the song; for example "Radio X", a blank line, then "Artist -
						// Song".
						trackInfoTitle = showFullName ? item.title + eol + eol + fullName : item.title;
						// Stream status, current and unique listeners, peak, maximum and bitrate
						// each take one line of the stream info section.
						infoText = new StringBuilder() 
							.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol)
							.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(eol)
							.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(eol)
							.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(eol)
							.append(getString(R.string.metadata_bitrate, info.bitrate))  
							.toString();
					}
					else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = infoText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
				
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					// A live stream that returned no info records its uri, so the next request for
					// the same stream skips the lookup.
					if (isNewBadHtml(item.uri) && item.type.isLiveStream()
							&& (info == null || info == TrackInfo2.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}


}
