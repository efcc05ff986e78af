/*
 * Keeps a playlist screen in step with a bound AudioService: the service's local broadcasts move
 * the seek bar, elapsed time, title and play/pause buttons, and user actions go back to the
 * service as start intents. The playlist is either built directly from resource arrays or produced
 * by Radio197101_PlaylistManager, whose broadcasts replace the field and pass it on to the service
 * when the service had no list or the same one. A CacheSyncTask re-checks every entry's cache
 * record against storage and playback after binds, state changes and list refreshes. Track info is
 * fetched when the getting-track-info dialog is prepared, and the results land in fields that the
 * track info dialog reads each time it is shown. Dialog, refresh and title state is written to the
 * instance bundle and read back in onCreate.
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
 * Lists the station's playlist and drives AudioService playback. The service is bound and three
 * local receivers are registered between onStart and onStop. The list is built from resource
 * arrays or comes through Radio197101_PlaylistManager.
 */
public class Radio197101 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
	/*
	 * S T A T I C   F I E L D S
	 */
	
	private static boolean enabled = true;
	
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached from this screen.
	 */
	private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();
	
	// Context menu groups; the first three also serve as permission request codes
	static final int MENU_GROUP_RINGTONE = 1;
	static final int MENU_GROUP_NOTIFICATION = 2;
	static final int MENU_GROUP_ALARM = 3;
	static final int MENU_GROUP_SHARE = 4;
	/**
	 * Groups 11 to 19 handled in onContextItemSelected are written as plain literals there;
	 * onCreateItemContextMenu in this class adds only the named groups.
	 */
	static final int MENU_GROUP_TRACK_INFO = 6;
	
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * pending ringtone, notification or alarm setting. It is kept apart from the 1 to 3 permission
	 * request codes.
	 */
	static final int REQ_ENABLE_WRITE_SETTINGS = 50;
	
	/**
	 * Ids for the managed dialogs: onCreateDialog builds them and onPrepareDialog fills the info
	 * dialog or starts the lookup for the progress dialog on each showDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; the key strings
	 * themselves are only names in the bundle.
	 */
	static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	/**
	 * Stores trackInfoItem as a Parcelable, the item whose lookup was pending; a restored value
	 * makes onCreate treat track info as showing.
	 */
	static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	static final String KEY_TRACK_TITLE = "TrackInfoTitle";
	static final String KEY_TRACK_ALBUM = "TrackInfoAlbum";
	static final String KEY_TRACK_ARTIST = "TrackInfoArtist";
	static final String KEY_TRACK_YEAR = "TrackInfoYear";
	static final String KEY_TRACK_SHOUTCAST = "TrackInfoShoutcast";
	static final String KEY_TRACK_DESCRIPTION = "TrackInfoDescription";
	/**
	 * The value saved under this key is refreshing, which is true only when an animation was asked
	 * for before the refresh menu item existed; onCreateOptionsMenu starts it once the item is
	 * found.
	 */
	static final String KEY_IS_REFRESHING = "StartProgressWhenActionReady";
	static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	static final String KEY_STATUS_TEXT = "StatusText";
	
	/**
	 * -1 means no station chosen yet; onCreate fills in the default index, and share text falls
	 * back to this station's name when no track text is available.
	 */
	int stationId = -1;
	
	/**
	 * Registered on the local broadcast manager in onStart and unregistered in onStop, so it only
	 * hears the service while this screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String intentAction = intent.getAction();
			// Broadcasts are dropped unless a service is bound and its playlist is the same as
			// this one, so playback of another screen's list does not move these controls.
			if (!isCurrentPlaylist()) {
				return;
			}
			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(intentAction)) {
				final String stateName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the STATE extra is missing or is not a PlaybackState
				// name, so every STATE_CHANGED sender must supply a valid one.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// A new track is starting: the title comes from the service, the blink stops
					// with the time left visible, and the bar and time go back to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						if (blinkTimer != null && timeCurrent != null) {
							blinkTimer.stop();
							timeCurrent.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						// onStop clears the seek bar reference, so it is looked up again before
						// being reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControls(false);
						if (blinkTimer != null && timeCurrent != null) {
							blinkTimer.stop();
							timeCurrent.setVisibility(View.VISIBLE);
						}
						// The title is blanked only when it shows something other than the
						// no-track placeholder, so that placeholder survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackViews();
						updateControls(true);
						if (blinkTimer != null && timeCurrent != null) {
							blinkTimer.stop();
							timeCurrent.setVisibility(View.VISIBLE);
						}
						break;
					// Pausing starts the blink timer, which toggles the time view's visibility
					// each tick until a later state stops it.
					case Paused:
						updateControls(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws all rows and reruns the cache sync, so the rows
				// reflect the new playback and cache records together.
				final RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				updateCacheState();
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(intentAction)) {
				// With no seek bar in the layout only the time text moves; the position is passed
				// to TimeFormatter.format either way.
				if (seekBar == null) {
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					final int pos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					final int pos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String playerText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track placeholder. Non-empty text is blanked when the
				// service is stopped and the title shows something other than that placeholder,
				// the same rule as the Stopped case.
				if (playerText == null || playerText.length() == 0) {
					playerText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					playerText = "";
				}
				setTrackTitle(playerText);
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(intentAction)) {
				// The service's error message replaces the title; an error broadcast without a
				// message leaves the title as it is.
				final String errorText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
		
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
		
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String intentAction = intent.getAction();
			if (!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				"com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
		
	}
	
	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED replace this screen's list with
	 * the manager's loaded copy, NOT_LOADED falls back to a fresh expansion, and ERROR only
	 * matters for a failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String intentAction = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.Radio197101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// bound is worked out before the playlist field is replaced, so it compares the
				// service's list with the old one: the new list is handed over when the service
				// had no list or was already playing this screen's.
				final boolean bound = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final String savedRepeatMode = getPlaylistPreferences().getString("REPEAT_MODE", null);
				// REPEAT_MODE holds a RepeatMode name written by setRepeatMode; a missing value
				// means OFF, and a name that is not a RepeatMode makes valueOf throw.
				final Playlist.RepeatMode repeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loaded = Radio197101_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist carries the service's current track into the new list when both
					// are the same list, then gives the list to the service.
					syncPlaylist(playlist);
					refreshPlaylistView();
					// Only the LOADED path saves here; startPlaylistExpand sends
					// SAVE_AFTER_EXPANDING with its request, so the EXPANDED path does not save
					// again.
					savePlaylist();
					if (bound) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackViews();
					// A list arriving while the service is paused on it restarts the blink, since
					// the views were just refreshed from the service.
					if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.seltetra.radios.de.elsalvador.Radio197101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// When no saved list could be loaded, the list is expanded afresh from the
				// resource arrays.
				startPlaylistExpand();
			} else if ("com.seltetra.radios.de.elsalvador.Radio197101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				final boolean bound = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final String savedRepeatMode = getPlaylistPreferences().getString("REPEAT_MODE", null);
				final Playlist.RepeatMode repeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist expanded = Radio197101_PlaylistManager.getLoadedPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					if (bound) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops whether or not the manager had a list to hand over.
				stopRefreshAnimation();
			} else if ("com.seltetra.radios.de.elsalvador.Radio197101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.seltetra.radios.de.elsalvador.Radio197101.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// A missing STATUS extra is ignored; only ERROR_EXPANDING stops the spinner, and
				// load or save errors leave the screen unchanged.
				final String statusName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
		
	}
	
	// Runs the cache sync task again, in place of one still running
	private void updateCacheState() {
		if (cacheSyncTask != null) {
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the older run
			// never redraws the list; its loop also checks isCancelled and stops early.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.playlist = playlist;
		// An AsyncTask instance runs only once, so a new task is built and given the current list
		// each time.
		cacheSyncTask.execute();
	}
	
	/**
	 * Walks the playlist on a background thread and corrects each entry's cache record against
	 * storage and playback. It returns true when any record was touched, and onPostExecute then
	 * redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		
		Radio197101 activity;

		// The list as it was when the task was created, so a replacement during the run is not seen
		Playlist playlist;

		@Override
		protected final Boolean doInBackground(final Void... dummy) {
			boolean retVal = false;
			// Both services are read once at the start; a later unbind or disconnect does not
			// change what this run uses.
			final AudioCacheService cache = activity.cacheService;
			final AudioService audioService = activity.audioService;
			if (playlist != null && cache != null) {
				// Storage and network reach are read once per run, so every entry is judged against
				// the same snapshot.
				final boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				final boolean mobileInRange = NetworkState.isAvailable();
				String uri;
				boolean isPlaying;
				CacheItem item;
				CacheItem.CacheState state;
				if (audioService != null) {
					// Only when this run's list is the one the service plays can an entry be the
					// playing item; otherwise currentItem is AudioItem.empty(), which the loop
					// compares against.
					final boolean isBound = playlist.isSameAs(audioService.getPlaylist());
					final AudioItem currentItem = isBound ? audioService.getCurrentItem() : AudioItem.empty();
					// The loop stops between entries once the task is cancelled, so a replaced run
					// does not keep writing records.
					for (int i = 0, n = playlist.size(); !isCancelled() && i < n; ++i) {
						final AudioItem entry = playlist.getItem(i);
						if (entry != null) {
							uri = entry.uri;
							isPlaying = entry.isSameAs(currentItem);
							// Entries with no cache record skip the file checks but can still be
							// marked playing or paused below.
							if (cache.contains(uri)) {
								item = cache.getItem(uri);
								// An offline entry stays offline only while storage is mounted and
								// its cached file still exists. Otherwise the offline flag is
								// cleared.
								if (item.cached) {
									if (!storageMounted || cache == null ||
											item.fileName == null || item.fileName.length() == 0 ||
											!new File(cache.getFilePath(item.fileName)).exists()) {
										cache.setDownloaded(uri, false);
										retVal = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (!storageMounted || cache == null ||
											item.fileName == null || item.fileName.length() == 0 ||
											!new File(cache.getFilePath(item.fileName)).exists()) {
										cache.setState(uri, CacheItem.CacheState.NONE);
									} else {
										cache.setDownloaded(uri, true);
									}
									retVal = true;
								}
								state = item.state;
								// A QUEUED entry while the network is available goes to the else
								// branch and starts a download if it is downloadable and not a
								// live stream. Any other state, or no network, stays here, where a
								// PLAYING or STREAMING record that is not the service's current
								// item is reset to STOPPED.
								if (!mobileInRange || state != CacheItem.CacheState.QUEUED) {
									if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
											(!isBound || !isPlaying)) {
										cache.setState(uri, CacheItem.CacheState.STOPPED);
										retVal = true;
									}
								} else {
									if (entry.isDownloadable()) {
										if (!entry.type.isLiveStream()) {
											cache.download(entry.uri);
										}
									}
								}
							}
							// The current item's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused. A stopped service leaves the
							// record as set above.
							if (isBound && isPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cache.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										cache.setState(uri, CacheItem.CacheState.PLAYING);
									}
									retVal = true;
								} else if (audioService.isPaused()) {
									cache.setState(uri, CacheItem.CacheState.PAUSED);
									retVal = true;
								}
							}
						}
					}
				} else {
					// Without a service only the storage checks run, so playing and queued states
					// are left as they are.
					for (int i = 0, n = playlist.size(); !isCancelled() && i < n; ++i) {
						final AudioItem entry = playlist.getItem(i);
						if (entry != null) {
							uri = entry.uri;
							if (cache.contains(uri)) {
								item = cache.getItem(uri);
								if (item.cached) {
									if (!storageMounted || cache == null ||
											item.fileName == null || item.fileName.length() == 0 ||
											!new File(cache.getFilePath(item.fileName)).exists()) {
										cache.setDownloaded(uri, false);
										retVal = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (!storageMounted || cache == null ||
											item.fileName == null || item.fileName.length() == 0 ||
											!new File(cache.getFilePath(item.fileName)).exists()) {
										cache.setState(uri, CacheItem.CacheState.NONE);
									} else {
										cache.setDownloaded(uri, true);
									}
									retVal = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				@SuppressWarnings("unused")
				final AudioCacheService cacheService = activity.cacheService;
			}
			return Boolean.valueOf(retVal);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(final Boolean result) {
			// The list is redrawn only when this run changed a record and was not cancelled.
			if (!isCancelled() && result.booleanValue() && activity.recycler != null) {
				final RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
	/*
	 * I N S T A N C E   F I E L D S
	 */
	
	private int toolbarColor;
	
	/**
	 * The last text passed to setTrackTitle; it is saved under KEY_STATUS_TEXT and compared with
	 * the no-track placeholder by the broadcast handlers.
	 */
	private String statusText;
	
	/**
	 * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected and onStop
	 * leave the reference in place.
	 */
	private AudioService audioService;
	
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Holds bindService's return value, so it becomes true as soon as the bind is requested,
	 * before cacheService is connected.
	 */
	private boolean cacheBound;
	
	private AudioCacheService cacheService;
	
	private SetRingtoneReceiver ringtoneReceiver;
	
	private PlaylistManagerReceiver playlistReceiver;
	
	private LocalBroadcastManager localBroadcast;
	
	/**
	 * At most one sync task is kept; updateCacheState cancels it before starting the next, and
	 * onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Inflated afresh each time onCreateDialog builds the info dialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	
	/**
	 * Scroll offset for the info dialog's text; onPrepareDialog scrolls to it, and it is reset to
	 * 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	
	/**
	 * Read by onPrepareDialog each time the info dialog shows; a null or empty value hides that
	 * row's heading, line and text.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	
	/**
	 * Non-null while a lookup is waiting to start or running; it is saved in the bundle so a
	 * recreated activity knows a lookup was pending.
	 */
	AudioItem trackInfoItem;
	
	/**
	 * The running lookup; the progress dialog's cancel and onDestroy cancel it, and showTrackInfo
	 * only drops the reference.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * The uri of the last live stream whose lookup gave no info; onPrepareDialog skips a new
	 * lookup for that uri and shows empty info at once.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Set from Playlist.isExpandable on the resource arrays. It decides between the manager's load
	 * and expand path and a direct build, and whether onStop and onRestart involve the manager.
	 */
	private boolean playlistExpandable;

	private boolean autoPlayFirst;

	private boolean retaining;

	protected RecyclerView recycler;
	
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The refresh menu item, null when the menu has not been built yet or has no refresh entry.
	 */
	private MenuItem refreshItem;
	
	/**
	 * True only when an animation was asked for while refreshItem was null, so onCreateOptionsMenu
	 * can start it later.
	 */
	private boolean refreshing;

	/**
	 * Whether the refresh option stays in the menu; only an expandable playlist sets it.
	 */
	private boolean needRefresh;
	
	/**
	 * True while the track info dialog is open; its OK button and cancel clear it, and
	 * onPrepareDialog fills the views only when it is set.
	 */
	boolean showingTrackInfo;
	
	private Playlist playlist;
	
	private CacheSession cacheObserver;
	
	/**
	 * Looked up lazily by the broadcast handlers and cleared in onStop, so a stale view is not
	 * kept after the activity stops.
	 */
	private SeekBar seekBar;
	
	private TextView timeCurrent;
	
	/**
	 * Cleared in onStop and playTrack; updatePlaybackViews takes the title from the service only
	 * while this is null, so clearing it forces a fresh title.
	 */
	private TextView trackTitleView;
	
	private ImageButton playButton;
	
	private ImageButton pauseButton;
	
	private ImageButton stopButton;
	
	/**
	 * The menu group and track index waiting on a permission or the write-settings screen; -1 in
	 * both means nothing is pending.
	 */
	private int pendingRequest = -1;
	
	private int pendingTrack = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast is reused, so a new message replaces the one showing instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	
	private int color = -536870913;
	
	private int accentColor = -536870913;
	
	/**
	 * serviceBound is set on connection, serviceBinding when a bind is requested; onStart binds
	 * only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	
	private boolean serviceBinding = false;
	
	private boolean ringtoneEnabled = false;
	
	private boolean notificationEnabled = false;
	
	private boolean alarmEnabled = false;
	
	private boolean shareEnabled = true;
	
	private boolean shareVisible = true;
	
	/**
	 * Alternates on each blink tick so the time view is shown and hidden in turn.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Created with the activity on its thread, so the runnables posted by showTrackInfo and
	 * onPrepareDialog run on that thread.
	 */
	private final Handler handler = new Handler();
	
	private int displayRotation = -1;
	
	/**
	 * Track index from the launch intent, -1 for none. Whichever of onServiceConnected and
	 * refreshPlaylistView first sees both a service and a playlist consumes it and sets it back to
	 * -1.
	 */
	private int autoPlayTrack = -1;
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The service is taken from the binder's serviceReference; the code below still checks
			// audioService for null.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackViews();
			if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// If the service already holds a non-empty list that is the same as this one, this
			// screen adopts the service's instance with its position and state. If the service has
			// no list or an empty one, this screen's list is given to it; a different non-empty
			// list is left alone.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// The launch track plays when the service is stopped, or is paused on a different
				// list; for example a service paused on this same list is not restarted. Either
				// way the request is cleared so it runs once.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}
				if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
		
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// The sync task runs only after mergeFrom and setCacheFile, so it reads the cache as
			// those calls leave it.
			cacheService.mergeFrom("audio_cache.dat");
			cacheService.setCacheFile("Radio197101_cache.dat");
			updateCacheState();
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// With cacheService null, the context menu actions fall back to sending intents to
			// AudioCacheService.
			cacheService = null;
			cacheObserver = null;
		}
		
	};
	
	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		
		@Override
		public final void run() {
			if (timeCurrent != null) {
				if (blinkVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
		
	});
	
	/**
	 * Reads the position from the service once a second and reschedules itself only while the
	 * service reports playing, so a pause or stop ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// -1 means the service has no position; the bar is still given -1, while the
					// time text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				final int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrent.postDelayed(progressUpdater, 1000L);
				}
			}
		}
		
	};
	
	/*
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcast = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio197101_activity_title);
		
		// The controls stub is inflated with radio_controls; View.NO_ID keeps the inflated
		// layout's own id instead of giving it a new one.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
	    if (stub != null) {
	        stub.setLayoutResource(R.layout.radio_controls);
	        stub.setInflatedId(View.NO_ID);
	        if (stub.inflate() == null) {
	            stub.setVisibility(View.GONE);
	        }
	    }
		
	    // The buttons are looked up once here; updateControls looks them up again if they are
	    // still null.
	    if (playButton == null) {
	    	playButton = (ImageButton)findViewById(R.id.play);
	    }
	    if (playButton != null) {
	    	playButton.setOnClickListener(this);
	    }
	    if (pauseButton == null) {
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	    	pauseButton.setOnClickListener(this);
	    }
	    if (stopButton == null) {
	    	stopButton = (ImageButton)findViewById(R.id.stop);
	    }
	    if (stopButton != null) {
	    	stopButton.setOnClickListener(this);
	    }
	    
	    // The layout must contain the recycler; it is used below and in many handlers without a
	    // null check.
	    recycler = (RecyclerView)findViewById(R.id.recycler);
	    recycler.setHasFixedSize(true);
	    
	    layoutManager = new LinearLayoutManager(this);
	    recycler.setLayoutManager(layoutManager);
	    
	    // A fresh activity has no station yet, so the default index is used.
	    if (stationId == -1) {
	    	stationId = StationNames.getDefaultIndex(this);
	    }
		
		boolean showTrackInfo = false;
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// A saved pending item counts as showing track info, which makes the expansion defer
			// below 0 rather than a day.
			if (trackInfoItem != null) {
				showTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString(KEY_TRACK_TITLE);
			trackAlbum = savedInstanceState.getString(KEY_TRACK_ALBUM);
			trackArtist = savedInstanceState.getString(KEY_TRACK_ARTIST);
			trackYear = savedInstanceState.getString(KEY_TRACK_YEAR);
			trackShoutcast = savedInstanceState.getString(KEY_TRACK_SHOUTCAST);
			trackDescription = savedInstanceState.getString(KEY_TRACK_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshing = savedInstanceState.getBoolean(KEY_IS_REFRESHING);
			needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		
		final Intent intent = getIntent();
		// A recreated activity does not start the launch track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayFirst = false;
		// While the manager is already working, its result arrives later through
		// PlaylistManagerReceiver. Only a first launch recomputes expandability, since a recreated
		// activity restored it from the bundle.
		if (Radio197101_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio197101_track_types, R.array.Radio197101_track_files);
				needRefresh = playlistExpandable;
			}
			// The spinner runs only for an expansion, not for a plain load.
			if (Radio197101_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio197101_track_types, R.array.Radio197101_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The value goes out as the MAX_AGE_MILLISECS extra: 86400000 ms, which is 24
				// hours, when no track info dialog is showing or pending, and 0 otherwise.
				final long deferExpansionMilliSecs = (!showingTrackInfo && !showTrackInfo) ? 86400000L : 0L;
				startPlaylistLoad(deferExpansionMilliSecs);
			} else {
				// A list that cannot be expanded is built here from the resource arrays with no
				// manager involved; shuffle comes from the saved mode and repeat starts OFF.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio197101/radio_playlist_416339_432666_197101";
				final Playlist.PlaylistExpander configuredExpander = expander.fromResources(this,
						R.array.Radio197101_track_files, R.array.Radio197101_track_titles,
						R.array.Radio197101_track_descriptions, R.array.Radio197101_track_types);
				configuredExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				configuredExpander.shuffleMode = getShuffleMode();
				configuredExpander.repeatMode = Playlist.RepeatMode.OFF;
				configuredExpander.ownerClassName = getClass().getName();
				playlist = configuredExpander.build();
				refreshPlaylistView();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
			
		final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 makes applyColors take the text colour of the toolbar theme.
		applyColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			// A new view is inflated each time the dialog is created; onPrepareDialog fills it
			// from the track fields.
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Both the OK button and a cancel clear showingTrackInfo, so a later save does not
				// record the dialog as open.
				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						showingTrackInfo = false;
					}
					
				};
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, clickListener)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(final DialogInterface di) {
							showingTrackInfo = false;
						}
						
					})
					.create();
			}
			break;
			// Cancelling the progress dialog cancels the lookup, clears the pending item and
			// removes the dialog, so the next showDialog builds it anew.
			case DIALOG_GETTING_TRACK_INFO: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Cancelling with no task running leaves trackInfoItem and the dialog as
						// they are.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is shown, the share item is pinned to the action bar with its icon;
		// otherwise it is removed from the menu.
		if (shareVisible) {
			final MenuItem item = menu.findItem(R.id.share);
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
		// refreshItem is captured here; a refresh started before the menu existed (refreshing
		// true) gets its animation now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/*
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// The pending lookup is cancelled and the item dropped; audioService is cleared so later
		// calls see no service.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/*
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
    	// Saves the first fully visible row and the list's playback state and current index before
    	// the screen goes to the background.
    	savePosition();
		retaining = false;
	}

	/*
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on each showDialog, so the views are refilled from the track fields every time; a
		// field that is null or empty hides its heading, line and text.
		if (id == Radio197101.DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty title falls back to the track_has_no_title string instead of
					// showing a blank line.
					tv.setText(((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title)));
				}
				
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackDescription);
						tv.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted rather than done at once, so it runs after this
							// pass has set the description text.
							scrollView.post(new Runnable() {
								
								@Override
								public void run() {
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
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			return;
		} else if (id == Radio197101.DIALOG_GETTING_TRACK_INFO) {
			// Showing the progress dialog is what starts the lookup; with no pending item an
			// UnableToGetInfoTask is posted instead.
			final AudioItem item = trackInfoItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new UnableToGetInfoTask(this));
				}
				return;
			}
			// For a live stream the lookup is skipped when its uri equals lastBadHtml, and empty
			// info is shown at once; a null uri also counts as not new.
			if (item.type.isLiveStream()) {
				final String badHtml = item.uri;
				if (isNewBadHtml(badHtml)) {
					trackInfoItem = item;
					final StreamInfoTask task = new StreamInfoTask(new TrackInfoAudioListener(this, item));
					trackInfoTask = task;
					task.execute(new String[] { badHtml });
				} else {
					showTrackInfo(item, TrackInfo2.empty());
				}
			} else {
				// Other items are looked up by their own task: assets through a file descriptor,
				// everything else by uri.
				trackInfoItem = item;
				final TrackInfoCallback listener = new TrackInfoCallbackListener(this, item);
				if (item.isAsset()) {
					final AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String assetFileName = item.uri;
						// An asset path is prefixed with the playlist folder when one is set:
						// folder "music" and uri "a.mp3" open "music/a.mp3".
						final String folderName = playlist != null ? playlist.folder : null;
						if (folderName != null && !("".equals(folderName))) {
							final StringBuilder builder = new StringBuilder();
							builder.append(folderName);
							builder.append("/");
							builder.append(assetFileName);
							assetFileName = builder.toString();
						}
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFileName) });
					} catch (IOException e) {
						// If the asset cannot be opened, the lookup state is cleared and a
						// Radio197101ShowTrackInfoTask is posted with the item.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Radio197101ShowTrackInfoTask(this, item));
						}
					}
				} else {
					final RemoteInfoTask task = new RemoteInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[] { item.uri });
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * @see android.support.v4.app.FragmentActivity#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the menu group numbers passed by prepareSetting; a grant applies
		// the pending track as that kind of sound.
		switch (requestCode) {
			case MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after any result, granted or not, including codes handled
		// by super.
		pendingRequest = -1;
		pendingTrack = -1;
	}

	/*
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed on return: after an expansion the list is expanded
		// again, after a save it is loaded with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.reset();
			final PlaylistStatus status = Radio197101_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	/*
	 * @see android.support.v4.app.FragmentActivity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/*
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being retained across a configuration change; onPause sets it
		// back to false.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/*
	 * @see android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
		}
		savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is taken from the live view only while the dialog is open; otherwise
		// nothing is saved and the restore reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(KEY_TRACK_TITLE, trackTitle);
		savedInstanceState.putString(KEY_TRACK_ALBUM, trackAlbum);
		savedInstanceState.putString(KEY_TRACK_ARTIST, trackArtist);
		savedInstanceState.putString(KEY_TRACK_YEAR, trackYear);
		savedInstanceState.putString(KEY_TRACK_SHOUTCAST, trackShoutcast);
		savedInstanceState.putString(KEY_TRACK_DESCRIPTION, trackDescription);
		savedInstanceState.putBoolean(KEY_IS_REFRESHING, refreshing);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	/*
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding is set before bindService, so a second onStart before the connection
		// arrives does not bind again.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent serviceIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
			// The bind intent carries the same PLAYER_TYPE value 3 that every other path here sets
			// on the service.
			serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!cacheBound) {
			// cacheBound takes bindService's result, so a failed bind is tried again on the next
			// onStart.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when onStop has cleared it, so none is
		// registered twice.
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio197101.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197101.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197101.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// onStop does not clear audioService, so this can refresh the views from the earlier
		// connection's service before the new one connects.
		updatePlaybackViews();
	}

	/*
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio197101_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds once a bind was made, even before onServiceConnected has run, and resets both
		// flags so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The progress updates and the blinking stop here; onStart and onServiceConnected start
		// them again.
		if (timeCurrent != null) {
			timeCurrent.removeCallbacks(progressUpdater);
		}
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
		// These views are looked up again after a restart; a null trackTitleView also makes
		// updatePlaybackViews take the title from the service again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/*
	 * @see com.seltetra.radios.de.elsalvador.AndromoActivity#onToolbarSwatchReady(int, int)
	 */
	@Override
	protected void onToolbarSwatchReady(final int newToolbarColor, final int newToolbarAccent) {
		// -1 means no toolbar colour was found, so the controls keep their background; the accent
		// is applied either way.
		if (newToolbarColor != -1) {
			toolbarColor = newToolbarColor;
			final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(newToolbarAccent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/*
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			// Back from the write-settings screen: if writing is now allowed, the pending setting
			// is resumed; otherwise it is dropped.
			case REQ_ENABLE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequest != -1 && pendingTrack != -1) {
						prepareSetting(pendingRequest, pendingTrack);
					}
				} else {
					pendingRequest = -1;
					pendingTrack = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/*
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int viewId = v.getId();
			// Play hands this list to the service and starts at the list's current index, or at 0
			// when there is no list.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this list, it moves to the previous track; otherwise only
				// the local list's index moves and the rows are redrawn.
				if (isCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no list the cycle
				// starts from OFF.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the track index, set when onCreateItemContextMenu added the entry; -1
		// goes straight to super.
		final int index = item.getItemId();
		if (index != -1) {
			final int group = item.getGroupId();
			switch (group) {
				case MENU_GROUP_RINGTONE:
					// Setting a sound needs permission to write system settings first; without it
					// the user is sent to the system screen and the request waits in the pending
					// fields.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							prepareSetting(MENU_GROUP_RINGTONE, index);
						} else {
							requestWriteSettings(MENU_GROUP_RINGTONE, index);
						}
					}
					return true;
				case MENU_GROUP_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							prepareSetting(MENU_GROUP_NOTIFICATION, index);
						} else {
							requestWriteSettings(MENU_GROUP_NOTIFICATION, index);
						}
					}
					return true;
				case MENU_GROUP_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							prepareSetting(MENU_GROUP_ALARM, index);
						} else {
							requestWriteSettings(MENU_GROUP_ALARM, index);
						}
					}
					return true;
				case MENU_GROUP_SHARE:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							final AudioItem pe = playlist.getItem(index);
							if (pe != null) {
								// Share text comes from formatNowPlaying; when that is empty, the
								// listening_to string with the station name is used.
								final String st = formatNowPlaying(pe);
								final String text = st.length() == 0
										? getString(R.string.listening_to, StationNames.getName(this, stationId)) : st;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					return true;
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						final AudioItem pe = playlist.getItem(index);
						if (pe != null) {
							pe.type.isLiveStream();
							// Setting the pending item and showing the progress dialog is enough,
							// since onPrepareDialog starts the lookup.
							trackInfoItem = pe;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;
				case 11:
					if (playlist != null) {
						final AudioItem pe = playlist.getItem(index);
						if (pe != null && pe.isDownloadable() && !pe.type.isLiveStream()) {
							// PendingIntents that differ only in extras count as equal unless
							// their request codes differ, and with flags 0 a match returns the
							// earlier one with its old extras; the codes here come from
							// IdGenerator.next.
							final int requestCode = IdGenerator.next();
							final Playlist currentPlaylist = playlist;
							final String title = pe.title;
							final Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
									Radio197101_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
							}
							final Intent loadIntent = Radio197101_PlaylistManager.buildLoadIntent(this, "Radio197101_playlist.json");
							playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingPlay == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							// With a bound cache service the download is asked for directly;
							// otherwise a DOWNLOAD intent carries the same autoplay intent.
							if (cacheService != null) {
								cacheService.download(pe.uri, false, true, pendingPlay);
							} else {
								final Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", pe.uri);
								downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(downloadIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
						}
					}
					return true;
				case 12:
					if (playlist != null) {
						final AudioItem pe = playlist.getItem(index);
						if (pe != null && pe.isDownloadable() && !pe.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(pe.uri);
								return true;
							}
							final Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", pe.uri);
							downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
					return true;
				case 13:
					// Cancelling a download needs a bound cache service; without one the action
					// does nothing.
					if (playlist != null && cacheService != null) {
						final AudioItem pe = playlist.getItem(index);
						if (pe != null) {
							cacheService.cancelDownload(pe.uri);
						}
					}
					return true;
				case 14:
				case 15:
					playTrack(index);
					eventName();
					getActivityTitleForAnalytics();
					return true;
				case 16:
					// Pause and stop act only when the service plays this list and the chosen row
					// is its current track.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					return true;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					return true;
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// For the current track playback is stopped before its cache count is set
						// to 0; for any other track only the count is set, and that needs a bound
						// cache service.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (cacheService != null) {
								cacheService.setCount(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setCount(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							final RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				case 19:
					if (playlist != null) {
						final AudioItem pe = playlist.getItem(index);
						if (pe != null) {
							if (cacheService != null) {
								cacheService.delete(pe.uri);
								return true;
							}
							final Intent deleteIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", pe.uri);
							startService(deleteIntent);
						}
					}
					return true;
	            default:
	            	return super.onContextItemSelected(item);
			}
		}
		// An item id of -1 is not a track entry, so super handles it.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		// Each entry's item id is the track index, read back in onContextItemSelected; an invalid
		// index adds no menu.
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				final String title = item.title;
				menu.setHeaderTitle(title);
				menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with telephony.
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public void onItemClick(final int position) {
		// A negative position is ignored, so no play intent or analytics call follows.
		if (position < 0) {
			return;
		}
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}
	
	/*
	 * @see com.seltetra.radios.de.elsalvador.AndromoActivity#getActivityTitleForAnalytics()
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio197101_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/*
	 * @see com.seltetra.radios.de.elsalvador.AndromoActivity#getHandleCustomWindowColor()
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/*
	 * @see com.seltetra.radios.de.elsalvador.AndromoActivity#getParentClassNamesArray()
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/*
	 * @see com.seltetra.radios.de.elsalvador.AndromoActivity#isDetailActivity()
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/*
	 * @see com.seltetra.radios.de.elsalvador.AndromoActivity#isParentReachable()
	 */
	@Override
	protected boolean isParentReachable() {
		return activityChecker.isReachable(this, "material");
	}

	/*
	 * @see com.seltetra.radios.de.elsalvador.AndromoActivity#isToolbarEnabled()
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/*
	 * @see com.seltetra.radios.de.elsalvador.AndromoActivity#onDelayedAdLoad()
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	// The track info helpers call these while they fill the info dialog's fields
	static void cancelTrackInfoRequest(final Radio197101 activity) {
		// Only the reference is dropped; the task itself is not cancelled.
		activity.trackInfoTask = null;
	}
	
	static void resetTrackInfoDialog(final Radio197101 activity) {
		// No lookup is pending any more
		activity.trackInfoItem = null;
	}
	
	static void updateTrackInfo(final Radio197101 activity) {
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		activity.trackInfoScrollY = 0;
	}
	
	/**
	 * A null uri never counts as new, so a live stream with no uri never gets a lookup and shows
	 * empty info.
	 */
	private boolean isNewBadHtml(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/*
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem option) {
		boolean done = false;
	    
		switch (option.getItemId()) {
			case R.id.refresh:
				savePosition();
				startPlaylistExpand();
				eventName();
				getActivityTitleForAnalytics();
				done = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				done = true;
				break;
			case R.id.share: {
				// For example, a playing service with now-playing text "X" and a shareable uri "u"
				// gives the listening_to string for "X" followed by " u". Without an active
				// service the list's current item is formatted, and the station name is the last
				// fallback.
				String st = "";
				if (audioService != null && audioService.isActive()) {
					final String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						st = getString(R.string.listening_to, trackTitle);
					}
					final AudioItem trackInfo = audioService.getCurrentItem();
					if (trackInfo != null && trackInfo.hasShareableUri()) {
						if (st.length() > 0) {
							st = st + " ";
						}
						st = st + trackInfo.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					final AudioItem item = playlist.getCurrentItem();
					st = formatNowPlaying(item);
				}
				if (st.length() == 0) {
					st = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, st);
				startActivity(shareIntent);
				done = true;
				break;
			}
			// done stays false for the shuffle options, so they also reach
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat options need a playlist; without one nothing changes and super handles
				// the item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					done = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					done = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					done = true;
				}
				break;
			default:
				break;
		}
		if (!done) {
			if (super.onOptionsItemSelected(option)) {
				return true;
			}
		}
		return done;
	}
	
	private void prepareSetting(final int requestType, final int index) {
		// The request is kept in the pending fields before any permission flow, so the result
		// handlers can resume it.
		pendingRequest = requestType;
		pendingTrack = index;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request is made only after OK, using pendingRequest as
			// its code; Cancel or dismiss clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio197101.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequest = -1;
								pendingTrack = -1;
								break;
						}
					}
				};
				showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequest = -1;
						pendingTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Radio197101.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// With permission already held the sound is set at once and the pending fields are
			// cleared.
			switch (requestType) {
				case MENU_GROUP_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_GROUP_NOTIFICATION:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_GROUP_ALARM:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequest = -1;
			pendingTrack = -1;
		}
	}
	
	private void startPlaylistLoad(final long deferExpansionMilliSecs) {
		// The manager loads the saved JSON file; the age limit is passed on for it to apply.
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197101.PlaylistManager.action.LOAD", null, this, Radio197101_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197101_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", deferExpansionMilliSecs);
		startService(intent);
	}
	
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// The pending state is cleared at once, on the caller's thread, and the dialog work is
		// posted to the handler.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast;
					// info is compared by reference with TrackInfo2.empty(); either that or null
					// means the lookup gave nothing, so only the item's title is shown.
					if (info == null || info == TrackInfo2.empty()) {
						trackTitle = item.title;
						shoutcast = "";
					} else {
						final String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// For example, item title "Radio" with song "Hit" gives "Radio", two
							// line separators, then "Hit".
							trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// The shoutcast text has five lines: online or offline status, current and
						// unique listeners, peak, maximum and bitrate.
						shoutcast = getString(info.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackShoutcast = shoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// A live stream that gave no info has its uri remembered, so the next request
					// for it skips the lookup.
					if (isNewBadHtml(item.uri) && item.type.isLiveStream()
							&& (info == null || info == TrackInfo2.empty())) {
						lastBadHtml = item.uri;
					}
				}
				
			});
		}
	}
	
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		// The mode is written to this list, the service's list and the PLAYLIST_MODE preference,
		// which getShuffleMode reads first.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		
		final SharedPreferences settings = getPlaylistPreferences();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the next getShuffleMode already reads the new
				// mode.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		// The service, the list and the REPEAT_MODE preference are all updated, so a reloaded list
		// picks up the same mode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences settings = getPlaylistPreferences();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		// One listener handles both buttons; its which argument tells OK from Cancel.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	private void updateControls(final boolean playing) {
		// Pause shows only when playing and this list is the service's; for example, playing on
		// another list still shows Play here.
		final boolean isPlaying = playing && isCurrentPlaylist();
		if (playButton == null) {
	    	playButton = (ImageButton)findViewById(R.id.play);
	    }
	    if (playButton != null) {
	    	if (isPlaying) {
	    		playButton.setVisibility(View.GONE);
	    	} else {
	    		playButton.setVisibility(View.VISIBLE);
	    	}
	    }
	    if (pauseButton == null) {
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	    	if (isPlaying) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	} else {
	    		pauseButton.setVisibility(View.GONE);
	    	}
	    }
	}
	
	private void requestWriteSettings(final int requestType, final int index) {
		// OK opens the system write-settings screen for this package, and onActivityResult picks
		// up the result under REQ_ENABLE_WRITE_SETTINGS.
		pendingRequest = requestType;
		pendingTrack = index;
		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
						startActivityForResult(intent, REQ_ENABLE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequest = -1;
						pendingTrack = -1;
						break;
				}
			}
		};
		showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRequest = -1;
				pendingTrack = -1;
			}
		});
	}
	
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// The toast is made once with empty text, then only its text changes.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void applyColors(int color) {
		// -1 asks for the toolbar theme's text colour; when no theme is set, this.color keeps its
		// previous value.
		if (color == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				this.color = color;
			}
		} else {
			this.color = color;
		}
		// The accent starts as the main colour and is replaced by the theme's accent when a
		// toolbar theme exists.
		accentColor = this.color;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.color);
		}
		ImageView view;
		
		view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);
		}
		
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);
		}
		
		TextView tv;
		
		tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.color);
		}
		
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.color);
		}
		
		view = (ImageView)findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setAsSound(final int position, final int type) {
		final String state = Environment.getExternalStorageState();
		// External storage must be mounted; otherwise a toast names the kind of sound that could
		// not be set.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			boolean canSet = false;
			AudioItem pe = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					pe = playlist.getItem(position);
				}
				if (pe == null) {
					Toast.makeText(Radio197101.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else {
					// Live streams cannot be set as sounds, and a ringtone also needs telephony.
					if (pe.type.isLiveStream()) {
						final String typeName = ringtoneTypeName(type);
						Toast.makeText(Radio197101.this, getString(R.string.unable_to_set_live_stream,
								typeName), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio197101.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						canSet = true;
					}
				}
			} else {
				Toast.makeText(Radio197101.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (canSet) {
				// The service gets the item, the playlist folder and the sound type.
				final Intent intent = new Intent(Radio197101.this, SetRingtoneService.class);
				intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", pe);
				intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
		} else {
			final String typeName = ringtoneTypeName(type);
			Toast.makeText(Radio197101.this, getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTimeText(final String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}
	
	private void playTrack(final int index) {
		if (playlist != null) {
			// The list's index moves even without a service; the item to play is taken from the
			// adapter.
			playlist.setCurrentIndex(index);
		}
		final AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
		final AudioItem pe = (adapter != null) ? adapter.getItem(index) : null;
		if (pe != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next updatePlaybackViews take the title
			// from the service.
			trackTitleView = null;
			// When not bound, the play intent is also used to bind, and onServiceConnected
			// refreshes the views; when bound, they are refreshed here.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackViews();
			}
		}
	}
	
	private void setTrackTitle(final String title) {
		// statusText is always updated, even when the view is missing, so the text can be saved
		// and restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private String ringtoneTypeName(final int type) {
		final String typeName;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
		return typeName;
	}
	
	private static String eventName() {
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197101.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio197101_PlaylistManager.class);
		// The expander here gets no resource arrays; its list goes to the manager's static slot
		// before the start, and the arrays go by resource id in the intent.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio197101/radio_playlist_416339_432666_197101";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The loaded-playlist slot must be set before startService, since the manager reads it
		// from there.
		Radio197101_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio197101_track_files);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio197101_track_titles);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio197101_track_descriptions);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio197101_track_types);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197101_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197101.PlaylistManager.action.SAVE", null,
				this, Radio197101_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197101_playlist.json");
		// The list travels through the manager's static slot, not the intent, so it is set before
		// the service starts.
		Radio197101_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	// Hands the freshly loaded playlist to the service, keeping its current track when it is the same list
	private void syncPlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the service's current
					// item; otherwise the new list is searched by item, then by uri. For example,
					// if the service's index 4 holds a different item, the current item's index in
					// the new list is used.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index that is -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the service's playback state, so rows and savePosition report
				// it.
				newPlaylist.playbackState = audioService.getState();
			}
			// The list is handed over when the service had no list or the same one; a different
			// non-empty list returned above.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	private void updatePlaybackViews() {
		if (audioService != null && isCurrentPlaylist()) {
			if (audioService.isActive()) {
				// The title is taken from the service only when no title view is cached, so it
				// does not overwrite a title set by a broadcast.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrent != null) {
					// An update still pending is dropped first, so only one runs. The updater keeps
					// rescheduling itself only while the service reports playing.
					timeCurrent.removeCallbacks(progressUpdater);
					timeCurrent.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			// The buttons follow the service's playing flag even when it is not active.
			updateControls(audioService.isPlaying());
		}
	}
	
	private void refreshPlaylistView() {
		if (recycler != null) {
			// The adapter is created once; later calls only give it the new list.
			if (recycler.getAdapter() == null) {
				final AudioListAdapter adapter = new AudioListAdapter(this, this,
						this, playlist, R.layout.audio_list_row_radio197101);
				recycler.setAdapter(adapter);
			} else {
				final AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
		} else {
			return;
		}
		updateCacheState();
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row savePosition stored, 0 when nothing was saved.
			final int lastListIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastListIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// A launch track plays when the service is stopped, or paused on another list, and is
			// then cleared.
			if (autoPlayTrack >= 0) {
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}
	
	private SharedPreferences getPlaylistPreferences() {
		// PLAYLIST_MODE and REPEAT_MODE are kept in this preferences file.
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		// The saved mode wins, then the list's mode, then the service's, then SEQUENTIAL; a saved
		// name that is not a ShuffleMode makes valueOf throw.
		final String savedMode = getPlaylistPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	private void savePosition() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no fully visible row, NO_POSITION is stored as 0.
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						// The state is stored by enum name together with the current index.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private boolean isCurrentPlaylist() {
		// The lists are compared with isSameAs, not by reference, so a reloaded copy of the same
		// list still counts as current.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		boolean retVal;
		// Before Android M no separate permission is needed, so writing settings is always
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			retVal = Settings.System.canWrite(this);
		} else {
			retVal = true;
		}
		return retVal;
	}
	
	private boolean isPhoneCapable() {
		boolean retVal = false;
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE counts as not
		// capable.
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			retVal = true;
		}
		return retVal;
	}
	
	private void startRefreshAnimation() {
		// With the menu built, the refresh item's action view is expanded now; otherwise
		// refreshing marks the request for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshing = false;
		} else {
			refreshing = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshing = false;
	}
	
	/**
	 * Builds e.g. "T (A, Ar, 1999)" from title, album, artist and year, skipping the empty ones,
	 * so artist alone gives "T (Ar)". A shoutcast uri follows after a space. With no title the uri
	 * alone is used, wrapped in the listening_to string. With neither, the result is empty, so the
	 * caller's station-name fallback applies.
	 */
	private String formatNowPlaying(final AudioItem item) {
		String msg = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String total = item.title;
			final String album = item.album;
			final String artist = item.artist;
			final String year = item.year;
			boolean haveAlbum = false;
			boolean haveArtist = false;
			boolean haveYear = false;
			if (album != null && album.length() > 0) {
				haveAlbum = true;
			}
			if (artist != null && artist.length() > 0) {
				haveArtist = true;
			}
			if (year != null && year.length() > 0) {
				haveYear = true;
			}
			if (haveAlbum || haveArtist || haveYear) {
				total += " (";
				if (haveAlbum) {
					total += album;
					if (haveArtist) {
						total += ", ";
						total += artist;
					}
					if (haveYear) {
						total += ", ";
						total += year;
					}
				} else if (haveArtist) {
					total += artist;
					if (haveYear) {
						total += ", ";
						total += year;
					}
				} else if (haveYear) {
					total += year;
				}
				total += ")";
			}
			if (item.hasShareableUri()) {
				if (total.length() > 0) {
					total += " ";
				}
				total += item.uri;
			}
			msg = total;
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			msg = item.uri;
		}
		// The title or uri is wrapped in the listening_to string; an empty msg returns an empty
		// string.
		final String listeningTo = msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
		return listeningTo;
	}
	
}
