/*
 * Drives a radio screen. A RecyclerView lists the tracks of one playlist, and a control bar plays,
 * pauses, stops and steps through them by sending intents to a bound AudioService. The playlist is
 * built straight from resource arrays or, when it is expandable, obtained from a separate playlist
 * manager service that loads, expands and saves it and answers through local broadcasts handled by
 * PlaylistManagerReceiver. Playback events come back the same way through AudioServiceReceiver,
 * while CacheSyncTask reconciles each track's record in a bound AudioCacheService with the files
 * on disk and the player state. onStart binds both services and registers the receivers and onStop
 * undoes both, so the service fields can be null outside that window. Context menu entries set a
 * track as ringtone, notification or alarm sound behind permission dialogs, share it, or open a
 * track info dialog that background tasks fill.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list, which is why updateTrackList passes this three times to the
 * AudioListAdapter constructor.
 */
public class Radio83058 extends AndromoActivity implements
	View.OnClickListener, AudioListAdapter.ItemClickListener,
	AudioListAdapter.ContextMenuListener {

	/** Development flag. */
	private static boolean loggingEnabled = true;

	/** Parent checker. */
	private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

	/** The background color of the music controls. */
	private int toolbarColor;

	/** State of currently-track title. */
	private String statusText;

	/** The service that prepares/plays/pauses/stops the audio. */
	private AudioService audioService;

	/**
	 * The {@link BroadcastReceiver} used to receive notifications from the
	 * {@link AudioService}.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * True once bindService for AudioCacheService has been accepted; it is set from bindService's
	 * return value in onStart and cleared in onStop, so onStop unbinds cacheConnection only when a
	 * bind was actually made.
	 */
	private boolean cacheBound;

	/**
	 * Set when cacheConnection connects and cleared on disconnect and in onStop; the download and
	 * delete context actions fall back to sending AudioCacheService intents whenever it is null.
	 */
	private AudioCacheService cacheService;

	/** The broadcast receiver for set ringtone results. */
	private SetRingtoneReceiver ringtoneReceiver;

	/** The broadcast receiver for results from the playlist manager. */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Process-local broadcast manager fetched in onCreate; all three receivers are registered on
	 * it in onStart and unregistered in onStop, so they hear only broadcasts sent through
	 * LocalBroadcastManager inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The most recent cache sync; updateCacheState cancels it before starting a replacement, and
	 * onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/** The track info dialog view. */
	private View trackInfoView;

	/** The current position of the track info scrollview. */
	int trackInfoScrollY;

	/** The track info dialog title. */
	String trackInfoTitle;

	/** The track info dialog album text. */
	String trackInfoAlbum;

	/** The track info dialog artist text. */
	String trackInfoArtist;

	/** The track info dialog year text. */
	String trackInfoYear;

	/** The track info dialog Shoutcast text. */
	String trackInfoShoutcast;

	/** The track info dialog description text. */
	String trackInfoDescription;

	/** The item for which we're currently fetching info. */
	AudioItem pendingItem;

	/** The info task we're currently running. */
	TrackInfoTask infoTask;

	/** The last bad HTML. */
	volatile String lastBadHtml;

	/** Indicates whether the playlist is expandable. */
	private boolean playlistExpandable;

	/** Indicates whether we are doing refresh. */
	private boolean refreshPending;

	/** Indicates if we are recreating. */
	private boolean retainingInstance;

	/** RecyclerView used to list the tracks. */
	protected RecyclerView recyclerView;

	/** The layout manager of the track list. */
	protected LinearLayoutManager layoutManager;

	/** The menu item that indicates that a refresh is running. */
	private MenuItem refreshMenuItem;

	/** Start the refresh spinner once the menu item is ready. */
	private boolean startProgressWhenReady;

	/** If true, need the refresh action. */
	private boolean needRefreshAction;

	/** Indicates if the track info dialog is showing. */
	boolean trackInfoShowing;

	/** The {@link Playlist} used by the player. */
	private Playlist playlist;

	/**
	 * Cleared together with cacheService when the cache service disconnects.
	 */
	private CacheSession cacheStatus;

	/** The bar that shows progress/position of currently-playing file. */
	private SeekBar seekBar;

	/**
	 * Looked up lazily by setCurrentTime; the blink timer toggles its visibility while paused, and
	 * progressUpdater reposts itself on it once a second while playing.
	 */
	private TextView currentTimeView;

	/**
	 * Looked up lazily by setTrackTitle and set back to null in playTrackAt and onStop;
	 * updatePlaybackUi treats a null reference as the cue to fetch the now-playing text from the
	 * service again.
	 */
	private TextView trackTitleView;

	/** The ImageButtons on the UI. */
	private ImageButton playButton, pauseButton, stopButton;

	/** Theme color of the current station. */
	int stationId = -1;

	/**
	 * Sound request remembered across the permission dialogs and the system settings screen: 1
	 * ringtone, 2 notification, 3 alarm, the same numbering as the context menu groups, with -1
	 * meaning nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist position passed to requestStorageThenSet or requestWriteSettings, which
	 * onRequestPermissionsResult later hands to setItemAsSound; -1 when nothing is pending.
	 */
	private int pendingSoundType = -1;

	/** The configured output player type. Loaded in onStart. */
	private PlayerType playerMode = PlayerType.STREAM;

	/** The single toast the code should use. */
	private Toast toast = null;

	/** The color used for the control images. */
	private int primaryColor = -536870913;
	/**
	 * Starts as primaryColor in applyToolbarTheme and becomes the toolbar theme's accent color
	 * when that theme attribute resolves.
	 */
	private int secondaryColor = -536870913;

	/**
	 * Set by playerConnection on connect and cleared on disconnect and in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind is issued and cleared only in onStop; onStart checks it with serviceBound so
	 * no second bind is issued while one is pending, and onStop unbinds when either flag is set.
	 */
	private boolean serviceStarting = false;

	/** Context menu options. */
	private boolean canSetRingtone = false;
	/**
	 * These flags decide both which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on a selection; none of them is reassigned in this activity.
	 */
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	/**
	 * Read by onCreateOptionsMenu to either pin the share item to the toolbar or remove it from
	 * the menu.
	 */
	private boolean showShareAction = true;

	/** Indicates if the blinker is on or off. */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed, which happens on the main thread, so runnables
	 * posted to it from the info lookups run where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

	/** Latest rotation. */
	private int lastRotation = -1;

	/** The index of the track to play immediately after loading the playlist */
	private int autoPlayTrack = -1;

	/**
	 * The {@link ServiceConnection} for connecting to the {@link AudioService}.
	 * Handles connect/disconnect events.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs each time the player service binds. It refreshes the controls, then decides which
		// playlist wins: if the service holds a matching, non-empty playlist the activity adopts
		// the service's object so both share one current index; if the service holds none, this
		// activity's list is handed to it. A pending autoplay request or refresh then starts
		// playback.
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			// Get the service from the binder.
			ServiceBinder binder = (ServiceBinder) rawBinder;
			// audioService can still be null after this line, which is why every later step checks
			// it again.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Ensure the controls reflect the current state of playback.
			updatePlaybackUi();

			// Start blinker if paused
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				// The current-time label blinks while paused; without this a screen opened on a
				// paused track would show a steady label.
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				// A null or empty service playlist counts as nothing worth keeping, so the else
				// branch hands over this activity's list.
				if (newPlaylist != null && newPlaylist.size() != 0) {
					// When the lists match, adopting the service's object keeps its current index
					// and state; when they do not match, neither side changes and the service
					// keeps playing its other list.
					if (playlist.matches(newPlaylist)) {
						playlist = newPlaylist;
						// 3 is the same player type that every intent in this activity puts in its
						// PLAYER_TYPE extra.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Get the list adapter.
						AudioListAdapter adapter = (AudioListAdapter) recyclerView
								.getAdapter();
						// The adapter is switched to the same object so the rows read the list the
						// service advances.
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				} else {
					// Use our activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Start autoplay if requested.
				if (autoPlayTrack >= 0) {
					// && binds tighter than ||, so this reads: stopped, or paused on a different
					// playlist. A paused track from this same list is left for the user to resume
					// rather than restarted.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrackAt(autoPlayTrack);
					}
					// The request is consumed whether or not it played, so a later reconnect does
					// not start the track again; the refresh flag is cleared too because autoplay
					// takes its place.
					autoPlayTrack = -1;
					refreshPending = false;
					return;
				}
				// A pending refresh starts the list from its first track.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// serviceStarting stays set, so onStart does not bind again until onStop has reset
			// both flags.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// The cache service is given the shared cache file name first and this activity's own file
		// second, then a cache sync starts so the rows reflect the bound service's records.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			cacheService = (AudioCacheService) b.serviceReference.get();
			cacheBound = true;
			// Make sure we're using the correct cache files.
			cacheService.mergeFrom("audio_cache.dat");
			cacheService.setCacheFile("Radio83058_cache.dat");
			updateCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// cacheBound stays true here, so onStop still calls unbindService for this connection.
			cacheService = null;
			cacheStatus = null;
		}
	};

	/** Toggles the visibility of the current time while paused. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick shows the label when blinkVisible is set and hides it otherwise, then flips
		// the flag, so consecutive ticks alternate; BlinkTimer decides how often ticks come.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		// Polls the service for the position, mirrors it on the seek bar when one is held, and
		// reposts itself after 1000 ms only while the service reports playing, so the loop ends by
		// itself once playback stops. updatePlaybackUi removes pending posts before starting a
		// loop so two loops do not stack.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int playerPosition = audioService.getPosition();
					// -1 means the service has no position; the bar still receives -1, which
					// ProgressBar clamps to its minimum, and the label falls back to 0:00.
					if (playerPosition != -1) {
						seekBar.setProgress(playerPosition);
						String currentTime = TimeFormatter
								.format(playerPosition);
						setCurrentTime(currentTime);
					} else {
						seekBar.setProgress(playerPosition);
						setCurrentTime("0:00");
					}
					// Only keep updating if we're still playing
					if (audioService.isPlaying()) {
						// Posting on the seek bar or on the label makes no difference to timing;
						// both post to the main thread's queue.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int playerPosition = audioService.getPosition();
					if (playerPosition != -1) {
						String currentTime = TimeFormatter
								.format(playerPosition);
						setCurrentTime(currentTime);
					} else {
						setCurrentTime("0:00");
					}
					// Only keep updating if we're still playing
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the standard text about the given track.
	 * 
	 * @return the text to share.
	 */
	private String buildListeningText(AudioItem mp) {
		// Format: title, then "(artist, album, year)" with empty parts dropped, then the uri when
		// the item is shareable. For example, title "Song", artist "A" and year "1999" give "Song
		// (A, 1999)". An item without a title gives just its uri; a null item gives an empty
		// string. A non-empty result is wrapped in listening_to.
		String shareText = "";
		if (mp != null) {
			String songName = mp.title;
			if (songName != null && songName.length() > 0) {
				String artist = mp.artist;
				String album = mp.album;
				String year = mp.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				shareText = songName;
				// An opening parenthesis is added only when at least one of artist, album and year
				// is present, and each later part gets a leading comma only when something
				// precedes it; album "B" and year "2001" without an artist give "Song (B, 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					shareText = songName + " (";
					if (hasArtist) {
						shareText = shareText + artist;
						if (hasAlbum) {
							shareText = shareText + ", " + album;
						}
						if (hasYear) {
							shareText = shareText + ", " + year;
						}
					} else {
						if (hasAlbum) {
							shareText = shareText + album;
							if (hasYear) {
								shareText = shareText + ", " + year;
							}
						} else {
							if (hasYear) {
								shareText = shareText + year;
							}
						}
					}
					shareText = shareText + ")";
				}
				// The uri is appended after a single space, so "Song (A)" with a shareable uri
				// becomes "Song (A) " followed by the uri.
				if (mp.hasShareableUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += mp.uri;
				}
			} else {
				String uri = mp.uri;
				if (uri != null && uri.length() > 0) {
					shareText = mp.uri;
				}
			}
		}
		// getString formats listening_to with the assembled text as its argument; an empty result
		// stays empty so callers can substitute the station name.
		return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;
	}

	/**
	 * Called when the user has chosen to set a sound. We start by requesting
	 * permission to write to external storage if we haven't already been allowed
	 * to do so.
	 * 
	 * @param requestCode
	 *            The code used to make the request.
	 * @param position
	 *            The position of the track to use as the sound.
	 */
	private void requestStorageThenSet(int requestCode, int position) {
		// The request is stored first so the dialog callbacks and onRequestPermissionsResult can
		// find it after this method has returned.
		pendingRequestCode = requestCode;
		pendingSoundType = position;

		int hasWriteStoragePermission = ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without the storage permission the method returns before setting anything; the sound is
		// then set from onRequestPermissionsResult once a grant arrives, using the stored
		// position.
		if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
			// True after an earlier denial; the rationale dialog asks first, and only its positive
			// button leads to the system prompt, using pendingRequestCode so the result switch
			// sees 1, 2 or 3.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat
												.requestPermissions(
														Radio83058.this,
														new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
														pendingRequestCode);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										// The negative button and any other choice clear the
										// pending request, as cancelling the dialog does, so a
										// later grant finds nothing to act on.
										pendingRequestCode = -1;
										pendingSoundType = -1;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingSoundType = -1;
							}
						});
				return;
			}
			// requestCode equals pendingRequestCode here, so onRequestPermissionsResult receives
			// 1, 2 or 3.
			ActivityCompat
					.requestPermissions(
							this,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							requestCode);
			return;
		}

		// With the permission already held, codes 1, 2 and 3 map to ringtone, notification and
		// alarm; any other code sets nothing.
		switch (requestCode) {
			case 1: {
				setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2: {
				setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3: {
				setItemAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				break;
		}

		// Cleared after a direct set; on the permission paths above, the dialog callbacks or
		// onRequestPermissionsResult clear them instead.
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 * 
	 * @param maxAgeMillis
	 *            The maximum age of the data before it's considered to be too old,
	 *            in milliseconds.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The answer comes back later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver, and the latter makes it expand the playlist from resources
		// instead.
		Intent loadIntent = new Intent(
				"com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.action.LOAD",
				null, this, Radio83058_PlaylistManager.class);
		loadIntent.putExtra(
				"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
				"Radio83058_playlist.json");
		loadIntent.putExtra(
				"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Shows the track info dialog.
	 *
	 * @param mp   The item to display.
	 * @param info The track info to display.
	 */
	void showTrackInfo(final AudioItem mp,
			final TrackInfo2 info) {
		// Clearing these marks the lookup as finished, so onSaveInstanceState stops saving
		// pendingItem and cancelling the progress dialog no longer finds a task to cancel.
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			// The dialog swap is posted to handler rather than done inline, so it runs on the
			// thread that created handler whichever thread calls this method.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Dialog 3 is the progress dialog shown during the lookup; removeDialog drops
					// it so the next request builds a fresh one.
					removeDialog(3);

					String shoutcast;
					if (info != null
							&& info != TrackInfo2.empty()) {
						// NL is the platform line separator; with a stream song title the dialog
						// title becomes the item title, a blank line, then the song title, and
						// without one it is the item title alone.
						String NL = System.getProperty("line.separator");

						// Show track metadata from Shoutcast
						trackInfoTitle = (info.getSongTitle()
								.length() > 0) ? mp.title
								+ NL
								+ NL
								+ info.getSongTitle()
								: mp.title;
						// A status of 0 selects the offline text and any other value the online
						// text; the listener, peak, maximum and bitrate lines follow one per line.
						shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ NL
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners)
								+ NL
								+ getString(
										R.string.metadata_peak_listeners,
										info.peakListeners)
								+ NL
								+ getString(
										R.string.metadata_max_listeners,
										info.maxListeners)
								+ NL
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
					} else {
						trackInfoTitle = mp.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked so onPrepareDialog hides those rows; from
					// this path only the title, the stream block and the description can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = mp.description;
					// New info opens scrolled to the top; a saved offset returns only through
					// onSaveInstanceState and onCreate.
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					// trackInfoShowing must be set before showDialog, because onPrepareDialog
					// fills the views only while it is true.
					showDialog(2);

					// A live stream whose lookup returned nothing has its uri remembered in
					// lastBadHtml; onPrepareDialog then skips the network task for that same uri
					// and shows empty info at once, until a different uri fails.
					if (differsFromLastHtml(mp.uri) && mp.type.isLiveStream()
							&& (info == null || info == TrackInfo2.empty())) {
						lastBadHtml = mp.uri;
					}
				}
			});
		}
	}

	/**
	 * Applies the order to the activity's list and to the service's list, which can be different
	 * objects, and stores the enum name under PLAYLIST_MODE so getPlaybackOrder reads it back
	 * after a restart. A null or empty message shows no toast.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode order, String message) {
		if (playlist != null) {
			playlist.shuffleMode = order;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = order;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				// commit writes synchronously on the calling thread.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Unlike setPlaybackOrder it calls the service's setRepeatMode rather than editing the
	 * service's playlist directly; the name stored under REPEAT_MODE is read back by
	 * PlaylistManagerReceiver whenever a playlist arrives.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Hands the new playlist to the {@link AudioService}, keeping the current
	 * track if the service is playing an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.isLoggingEnabled();
				// For the same object there is nothing to carry over; only the playback state is
				// copied below.
				if (current != newPlaylist) {
					// A different, non-matching list returns before setPlaylist, so the service
					// keeps playing its own list.
					if (!current.matches(newPlaylist)) {
						return;
					}
					// The old current index is trusted only if its item is the one the service is
					// actually playing; otherwise that item is searched in the new list, first as
					// an object and then by uri. If the service plays item X at index 4 of its old
					// list and the new list has X at index 2, the new list's current index becomes
					// 2.
					int idx = current.getCurrentIndex();
					if (idx == -1
							|| !AudioItem.areSame(current.getItem(idx),
									audioService.getCurrentItem())) {
						AudioItem cmp = audioService.getCurrentItem();
						if (cmp != null) {
							idx = newPlaylist.indexOf(cmp);
							if (idx == -1) {
								idx = newPlaylist.indexOfUri(cmp.uri);
							}
						} else {
							idx = -1;
						}
					}
					// An index still at -1 fails isValidIndex, so the new list keeps whatever
					// current index it already had.
					if (newPlaylist.isValidIndex(idx)) {
						newPlaylist.setCurrentIndex(idx);
					}
				}
				// Copying the state lets the new list report playing or paused like the list it
				// replaces.
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no playlist at all, in which case the new list is
			// simply handed over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument;
		// dismissing with back or an outside tap goes to cancelListener instead.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Updates the state of the play controls based on whether or not we're
	 * playing something right now.
	 * 
	 * @param isPlaying
	 *            {@code true} if a track is playing.
	 */
	private void updatePlayControls(boolean isPlaying) {
		// A playing service counts only if it plays this activity's playlist, so a service busy
		// with another list still shows the play button here. When both buttons exist, exactly one
		// of them is visible.
		boolean playing = isPlaying && isPlayingThisPlaylist();

		// Toggle the visibility of the two ImageButtons.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns {@code true} if the new HTML differs from the last bad HTML.
	 * 
	 * @param newHtml
	 *            The new HTML value.
	 * @return {@code true} if the new HTML differs from the last bad HTML.
	 */
	private boolean differsFromLastHtml(String newHtml) {
		// A null uri counts as not different, so callers treat it like the last failure and start
		// no lookup.
		if (newHtml != null && !newHtml.equals(lastBadHtml)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Asks the user to allow this app to modify system settings.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		// Stores the request, then the positive button opens the system write settings screen for
		// this package with request code 50; onActivityResult checks that code and continues
		// through requestStorageThenSet once the grant is present.
		pendingRequestCode = requestCode;
		pendingSoundType = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
								startActivityForResult(intent, 50);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingSoundType = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				});
	}

	/**
	 * Displays the specified message in the single toast, creating one if
	 * necessary.
	 * 
	 * @param message
	 *            The message to display.
	 */
	private void showToast(String message) {
		// One Toast object is reused, so repeated taps on the shuffle or repeat indicators replace
		// the text instead of showing a toast per tap.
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
	 * Colors the control icons and labels. -1, as passed from onCreate, means no color was given,
	 * so the toolbar theme's text color is used; if that theme attribute does not resolve,
	 * primaryColor keeps its previous value. onToolbarSwatchReady calls this again with the title
	 * color.
	 */
	private void applyToolbarTheme(int primaryTheme) {
		// Use the theme color if no color was given.
		if (primaryTheme == -1) {
			int toolbarStyle = ThemeUtils
					.getThemeResId(Radio83058.this,
							R.attr.toolbar_theme);
			if (toolbarStyle != 0) {
				Context themed = ThemeUtils.getThemedContext(
						Radio83058.this, toolbarStyle);
				primaryTheme = ThemeUtils.getTextColor(themed);
				primaryColor = primaryTheme;
			}
		} else {
			primaryColor = primaryTheme;
		}

		// secondaryColor falls back to primaryColor when no toolbar theme resolves.
		secondaryColor = primaryColor;
		int toolbarStyle = ThemeUtils.getThemeResId(Radio83058.this, R.attr.toolbar_theme);
		if (toolbarStyle != 0) {
			Context themed = ThemeUtils.getThemedContext(Radio83058.this, toolbarStyle);
			secondaryColor = ThemeUtils.getAccentColor(themed, primaryColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			// SRC_IN keeps each icon's shape and replaces its colors with primaryColor.
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sends the track at the given position to the {@link SetRingtoneService}.
	 * 
	 * @param position
	 *            The position of the track.
	 * @param soundType
	 *            The {@link RingtoneManager} sound type.
	 */
	private void setItemAsSound(int position, int soundType) {
		// Each check shows a long toast and returns on failure: no mounted external storage, no
		// playlist, an invalid position, a live stream, or a ringtone on a device without
		// telephony. Only after all of them pass is the item handed to SetRingtoneService.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem mp;
		// An invalid index, such as -1, yields null and the could-not-get-item toast.
		if (playlist.isValidIndex(position)) {
			mp = playlist.getItem(position);
		} else {
			mp = null;
		}
		if (mp == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		// Live streams are refused, with getSoundTypeName naming the requested sound in the
		// message.
		if (mp.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		// hasTelephony treats a missing TelephonyManager as present, so only a device reporting
		// PHONE_TYPE_NONE is refused a ringtone; notification and alarm sounds pass this check.
		if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		// The item travels as a Parcelable extra together with the playlist folder and the
		// RingtoneManager type.
		intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", mp);
		intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	/**
	 * The label is cached on first use; a layout without time_current makes this a no-op.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Starts playing the track at the given position.
	 */
	private void playTrackAt(int position) {
		// The current index is set before anything else, so the list reflects the choice even with
		// no service bound. Playback starts only when the adapter has a row at the position and
		// the service is bound: the whole playlist is pushed, then a play intent carries the
		// index.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null
				&& audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling the title view makes the next updatePlaybackUi fetch the now-playing text
			// from the service instead of keeping the old title.
			trackTitleView = null;
			// With the connection down, binding with the play intent lets onServiceConnected
			// refresh the UI once it connects, so updatePlaybackUi is skipped for now.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setTrackTitle(String title) {
		// statusText is kept even without a view, so onSaveInstanceState can restore the title and
		// the Stopped handler can compare against it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private String getSoundTypeName(int soundType) {
		int resId;
		// Alarm is tested first, then ringtone and notification; any other type throws
		// IllegalArgumentException, so callers must pass one of those three RingtoneManager
		// constants.
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private static String getEventPrefix() {
		// Lower-cases the activity type and appends _event, giving radio_event.
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to expand the playlist from the resources.
	 */
	private void refreshPlaylist() {
		// Builds a playlist shell with the stored order and repeat OFF, places it in the manager's
		// static slot, and asks the manager service to fill it from the four resource arrays and
		// save it to the JSON file. The result returns as a PLAYLIST_EXPANDED broadcast, which
		// stops the spinner started here.
		Intent intent = new Intent(
				"com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio83058_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio83058/radio_playlist_416339_432666_83058";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// setCurrentPlaylist runs before startService, so the slot already holds the shell when
		// the EXPAND intent is delivered.
		Radio83058_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio83058_track_files);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio83058_track_titles);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio83058_track_descriptions);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio83058_track_types);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
				"Radio83058_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Loads the playlist into the track list adapter and starts any pending
	 * playback.
	 */
	private void updateTrackList() {
		// Without a RecyclerView the method returns early, leaving any autoplay or refresh request
		// pending.
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls only give it the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio83058));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		updateCacheState();
		// The saved list position comes from this activity's private preferences, written by
		// savePlaybackState, and defaults to the top row.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Pending playback needs both a playlist and the service; this method and
		// onServiceConnected both check, so whichever of the two happens second starts it.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With neither autoplay nor refresh pending the method ends here.
				if (!refreshPending) {
					return;
				}
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrackAt(0);
				}
			}
			refreshPending = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		// A named preferences file, unlike getPreferences(Context.MODE_PRIVATE), which is private to this activity
		// class and holds the list position.
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaybackOrder() {
		// Precedence is the stored preference, then the activity's playlist, then the service,
		// then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name matches no
		// enum constant.
		String storedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode order = storedOrder != null ? Playlist.ShuffleMode.valueOf(storedOrder) : null;
		if (order == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			order = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return order;
	}

	/**
	 * Saves the list position and the playback state.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; -1, when no row is fully visible, becomes 0 so
			// updateTrackList scrolls to the top.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					// The playback state and current index are written only when a playlist
					// exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Most UI updates and every AudioServiceReceiver event are gated on this, so a service
		// playing another activity's list does not change this screen.
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	private void stopBlinking() {
		// The label is forced visible afterwards because the timer may have stopped on a hidden
		// tick.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; earlier versions grant the permission at
		// install time, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A null TelephonyManager is treated as telephony being present.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshSpinner() {
		// Expands the refresh item's action view when the menu exists; before the menu is built,
		// startProgressWhenReady records the request and onCreateOptionsMenu calls back here.
		boolean startLater;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		} else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void stopRefreshSpinner() {
		// Also clears the deferred request, so a menu built afterwards does not start the spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Updates the track title, time and controls from the {@link AudioService}.
	 */
	private void updatePlaybackUi() {
		// Nothing changes unless the service plays this playlist. An active service supplies the
		// time and, while playing, restarts progressUpdater one second out; removeCallbacks first
		// keeps repeated calls from running parallel update loops.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				// The title is read from the service only when the view reference is null, that is
				// on first use or after playTrackAt or onStop; otherwise broadcasts keep it
				// current.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayControls(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.action.SAVE",
				null, this, Radio83058_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
				"Radio83058_playlist.json");
		// The playlist is passed through the manager's static slot rather than the intent, so the
		// slot must be set before the SAVE intent is sent.
		Radio83058_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored, since playTrackAt would otherwise set an invalid current
		// index.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action and the item id carries the row position, and
		// onContextItemSelected reads both back: group 6 is track info, 1 to 3 the sound types, 4
		// share.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem mp = playlist.getItem(position);
			if (mp != null) {
				menu.setHeaderTitle(mp.title);
				// Track info is offered only for an existing item; the other entries are still
				// added for a null item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony, matching the check in setItemAsSound.
			if (canSetRingtone && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio83058_activity_title);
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
	public String[] getParentClassNamesArray() {
		String[] parentClasses = getResources().getStringArray(
				R.array.activity_000_classes);
		return parentClasses;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * parentChecker is static, so one checker is shared by every instance of this activity.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Result of the request to modify system settings.
		if (requestCode == 50) {
			// The result code is not consulted; the grant is checked directly, and when present
			// the stored request continues into the storage permission step.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundType != -1) {
					requestStorageThenSet(pendingRequestCode,
							pendingSoundType);
				}
			} else {
				// Request was rejected.
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles clicks on the playback control buttons.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		// Play re-sends the playlist and starts the service at the playlist's current index, or 0
		// without a playlist; with no bound service the tap does nothing.
		if (id == R.id.play) {
			// Do nothing if not bound to service
			if (audioService != null) {
				// Always re-send the playlist to the AudioService.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				// Create the Intent we'll use to start the service.
				Intent i = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

				int index = (playlist != null)?playlist.getCurrentIndex():0;
				i.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
				i.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

				startService(i);

				getEventPrefix();
				getActivityTitleForAnalytics();
			}
			return;
		}

		// Pause and stop go to the service whatever playlist it is playing.
		if (id == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(i);
			}
			return;
		}

		if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(i);
			}
			return;
		}

		if (id == R.id.prev) {
			// If we're currently playing, we can pass the command to
			// the AudioService.
			if (isPlayingThisPlaylist()) {
				// With the service on this list the service changes tracks; otherwise only the
				// local current index moves and the rows redraw, so the next play starts from
				// there.
				Intent i = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(i);
			}

			// Otherwise move within the playlist manually.
			else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else {
				Toast toast = Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				toast.show();
			}

			return;
		}

		if (id == R.id.next) {
			// If we're currently playing, we can pass the command to
			// the AudioService.
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(i);
			}

			// Otherwise move within the playlist manually.
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else {
				Toast toast = Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				toast.show();
			}

			return;
		}

		// The toggle reads the effective order from getPlaybackOrder, so a stored preference wins
		// over the playlist's own field.
		if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode order = getPlaybackOrder();
			if (order == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			return;
		}

		if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
			// starts from OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}

				default:
					break;
			}
		}
	}

	/**
	 * Handles the selections of the track context menu.
	 * 
	 * @param item
	 *            The item selected by the user.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get the item number. Ignore the event if not a valid item number.
		int i = item.getItemId();
		// The item id is the row position set in onCreateItemContextMenu; -1 goes to the
		// superclass unhandled.
		if (i == -1) {
			return super.onContextItemSelected(item);
		}

		// Groups 1 to 4 and 6 come from onCreateItemContextMenu; groups 11 to 19 act on the same
		// row position for caching and playback.
		int groupId = item.getGroupId();
		switch (groupId) {
			case 6: {
				// Show the track info dialog.
				if (playlist != null) {
					AudioItem mp = playlist.getItem(i);
					if (mp != null) {
						mp.type.isLiveStream();
						// pendingItem must be set before showDialog(3), because onPrepareDialog
						// reads it to choose and start the info task.
						pendingItem = mp;
						showDialog(3);
					}
				}
				return true;
			}

			case 1: {
				if (canSetRingtone) {
					// Each sound type first needs the system write settings grant and then the
					// storage permission; the request code 1, 2 or 3 travels through both steps.
					if (canWriteSettings()) {
						requestStorageThenSet(1, i);
					} else {
						requestWriteSettings(1, i);
					}
				}
				return true;
			}

			case 2: {
				if (canSetNotification) {
					if (canWriteSettings()) {
						requestStorageThenSet(2, i);
					} else {
						requestWriteSettings(2, i);
					}
				}
				return true;
			}

			case 3: {
				if (canSetAlarm) {
					if (canWriteSettings()) {
						requestStorageThenSet(3, i);
					} else {
						requestWriteSettings(3, i);
					}
				}
				return true;
			}

			case 4: {
				if (canShare) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String shareText = buildListeningText(audioItem);
							// An item with neither title nor uri gives empty text, so the station
							// name is shared instead.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										StationNames
												.getName(Radio83058.this,
														stationId));
							}
							shareIntent = new Intent(
									Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									shareText);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			}

			// Cache the track, then play it.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// PendingIntent.getService with flags 0 returns an existing PendingIntent
						// when the intent and request code match, ignoring extras; a fresh request
						// code per call keeps this tap's track index and title.
						int playRequestCode = IdGenerator.next();
						Playlist list = playlist;
						String title = audioItem.title;

						// Create the Intent we'll send to the AudioService
						// to actually start playback.
						Intent playIntent = new Intent(
								"com.seltetra.radios.de.elsalvador.audio.action.PLAY",
								null, this,
								AudioService.class);
						playIntent.putExtra(
								"com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
								i);
						playIntent.putExtra(
								"com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE",
								3);
						if (list != null) {
							playIntent.putExtra(
									"com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID",
									list.id);
						}
						playIntent.putExtra(
								"com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
								Radio83058_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(
									"com.seltetra.radios.de.elsalvador.extra.TITLE",
									title);
						}

						// Add an intent to reload the playlist.
						Intent loadIntent = Radio83058_PlaylistManager
								.createLoadIntent(this, "Radio83058_playlist.json");
						// The load intent travels as a PendingIntent extra of the play intent,
						// under its own fresh request code.
						playIntent.putExtra(
								"com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this,
										IdGenerator.next(),
										loadIntent,
										0));

						// Wrap the intent so we can pass it to the
						// AudioCacheService.
						PendingIntent pi = PendingIntent
								.getService(
										this,
										playRequestCode,
										playIntent,
										0);

						if (pi == null) {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
							return true;
						}

						// With the cache service bound the download is requested directly;
						// otherwise a DOWNLOAD intent with AUTOPLAY set carries the same play
						// PendingIntent.
						if (cacheService != null) {
							cacheService.download(audioItem.uri,
									false,
									true,
									pi);
						} else {
							Intent cacheIntent = new Intent(
									"com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.seltetra.radios.de.elsalvador.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra(
									"com.seltetra.radios.de.elsalvador.extra.AUTOPLAY",
									true);
							cacheIntent.putExtra(
									"com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT",
									pi);
							startService(cacheIntent);
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}

			// Download the track.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.seltetra.radios.de.elsalvador.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra(
									"com.seltetra.radios.de.elsalvador.extra.AUTOPLAY",
									false);
							startService(cacheIntent);
						}
					}
				}
				return true;
			}

			// Cancel the download.
			case 13: {
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			}

			case 14:
			case 15: {
				playTrackAt(i);
				getEventPrefix();
				getActivityTitleForAnalytics();
				return true;
			}

			case 16: {
				// Only pause if this is the item actually being played.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(i)) {
					// Pause is sent only when the row is the current item of the list the service
					// plays, so pausing another row cannot pause the wrong track.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				return true;
			}

			case 17: {
				// Only stop if this is the item actually being played.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(i)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				return true;
			}

			case 18: {
				if (audioService != null && playlist != null) {
					boolean processed = false;
					// The current item is stopped. In every case where the cache service is bound,
					// the saved position for that uri is reset to 0.
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(i)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Stop the track that was playing.
						audioService.stopPlayback();

						if (cacheService != null) {
							cacheService.setCount(playlist.getUri(i), 0);
						}
						processed = true;
					} else if (cacheService != null) {
						cacheService.setCount(playlist.getUri(i), 0);
						processed = true;
					}

					// The rows are redrawn only when the stop or the count reset happened.
					if (processed) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			// Delete the cached file.
			case 19: {
				// Deleting goes through the bound service or, without one, a DELETE intent
				// carrying the uri.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.delete(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
									audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the controls stub must be inflated before the buttons are looked up,
		// and the list and its layout manager must exist before updateTrackList runs in the
		// non-expandable branch.
		super.onCreate(savedInstanceState);

		// Get a broadcast manager for later use.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the activity title.
		setToolbarTitle(R.string.Radio83058_activity_title);

		// Find the container view then inflate the controls layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from its own layout rather than one
			// assigned here.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		// Create the list.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used without a null check here and in several handlers, so the layout
		// must contain the recycler view.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(Radio83058.this);
		}

		boolean infoExists = false;
		// Restores the dialog fields and refresh flags written by onSaveInstanceState; the key
		// strings must match those exactly, including LastBad7Html.
		if (savedInstanceState != null) {
			// Restore states
			trackInfoShowing = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A lookup that was running when the activity was torn down forces a fresh playlist
			// load below, with a maximum age of 0.
			if (pendingItem != null) {
				infoExists = true;
			}
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			// Show the previous status.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Get the track to play automatically, if it was passed to us.
		Intent intent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh start, so recreating the activity does
		// not play the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// While the manager is already loading, this activity waits for its broadcast instead of
		// starting a second load.
		if (!Radio83058_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist
					.isExpandable(
							this,
							R.array.Radio83058_track_types,
							R.array.Radio83058_track_files);

			// If it's an expandable playlist, load it that way.
			if (playlistExpandable) {
				needRefreshAction = true;

				// 0 when a track info dialog is being restored, otherwise one day, 86400000 ms.
				long maxAgeMillis = (trackInfoShowing || infoExists) ? 0 : 86400000L;
				loadPlaylist(maxAgeMillis);
			}

			// Otherwise build it from the resources.
			else {
				// A non-expandable playlist is built synchronously from the resource arrays, so
				// the list can be shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.path = "Radio83058/radio_playlist_416339_432666_83058";
				Playlist.PlaylistExpander result = expander
						.fromResources(this,
								R.array.Radio83058_track_files,
								R.array.Radio83058_track_titles,
								R.array.Radio83058_track_descriptions,
								R.array.Radio83058_track_types);
				result.source = Playlist.PlaylistSource.AUTOMATIC;
				result.shuffleMode = getPlaybackOrder();
				result.repeatMode = Playlist.RepeatMode.OFF;
				result.ownerClassName = getClass().getName();
				playlist = result.build();
				updateTrackList();
			}
		}

		// If the playlist is being refreshed, start the "refreshing" spinner.
		else {
			// After recreation the saved flags are kept; on a fresh start they are recomputed from
			// the resources.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Radio83058_track_types,
								R.array.Radio83058_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio83058_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the ads banner.
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the device's initial rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Dialog 2 is the track info view, inflated once here and filled on every show by
			// onPrepareDialog. Both OK and cancel clear trackInfoShowing, so a later saved state
			// does not reopen it.
			case 2: {
				// Create the view to display.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info,
						null);

				// Initialize the dialog.
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface dialog,
									int which) {
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						}).create();
			}

			case 3: {
				// Dialog 3 is the progress spinner; cancelling it cancels the running info task
				// and removes the dialog so the next request builds a fresh one. With no task yet,
				// cancelling only dismisses it.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			// Show the Share action in the toolbar.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Remove the refresh action if it isn't needed.
		if (needRefreshAction) {
			// With an expandable playlist the refresh item is kept and remembered, and a spinner
			// requested before the menu existed starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Don't add the standard menu options.
		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Set up the ads banner.
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Ensure that the AsyncTask gets killed when we destroy the UI.
		if (infoTask != null) {
			// cancel(true) also interrupts the background lookup if it is running.
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the selections of the options menu.
	 * 
	 * @param item
	 *            The menu item that triggered this call to onOptionsItemSelected.
	 * @return {@code true} if the menu selection was handled and no further
	 *         processing is required, else {@code false}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				processed = true;
				break;
			}

			case R.id.refresh: {
				// The list position is saved first, so updateTrackList can scroll back to it when
				// the expanded list arrives.
				savePlaybackState();
				refreshPlaylist();
				processed = true;
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			}

			case R.id.share: {
				String shareText = "";
				// With an active service the now-playing text is shared, skipping the no_track
				// placeholder, and the current item's uri is appended when shareable; otherwise
				// the playlist's current item goes through buildListeningText, and with nothing
				// found the station name is used.
				if (audioService != null && audioService.isActive()) {
					String stationNowPlaying = audioService.getNowPlayingText();
					if (stationNowPlaying != null
							&& stationNowPlaying.length() > 0
							&& !stationNowPlaying
									.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to,
								stationNowPlaying);
					}
					AudioItem mp = audioService.getCurrentItem();
					if (mp != null && mp.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + mp.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildListeningText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationNames
							.getName(Radio83058.this, stationId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				processed = true;
				break;
			}

			// processed stays false, so the superclass also receives the shuffle items after the
			// order is set.
			case R.id.shuffle_mode_off: {
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;
			}

			case R.id.stop: {
				// Pass the command to the AudioService.
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(i);
				}
				processed = true;
				break;
			}

			default: {
				processed = false;
			}
		}

		// Let the super class handle anything we didn't.
		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving here keeps the list position even if the process is killed after the activity
		// leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Only set text if we actually called showDialog.
				if (trackInfoShowing && trackInfoView != null) {
					// Each row with empty text is hidden together with its heading and divider;
					// artist, album, year, stream info and description all follow the same
					// pattern.
					TextView text;
					View headerView;
					View lineView;

					// Title
					text = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (text != null) {
						text.setText((trackInfoTitle != null && trackInfoTitle
								.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Artist
					headerView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					// Album
					headerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					// Year
					headerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					// Shoutcast info
					headerView = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					// Description
					headerView = trackInfoView
							.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Restore the scroll position once the view is laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0,
												trackInfoScrollY);
									}
								});
							}
							// The description is the last row, so returning here skips nothing
							// else for dialog 2.
							return;
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

			case 3: {
				final AudioItem mp = pendingItem;
				if (mp != null) {
					// Live streams are queried through StreamInfoTask unless this uri already
					// failed, in which case empty info is shown straight away.
					if (mp.type.isLiveStream()) {
						// Only create a new task if the HTML differs from
						// the last bad one.
						String html = mp.uri;
						if (differsFromLastHtml(html)) {
							pendingItem = mp;

							StreamInfoTask task = new StreamInfoTask(new Radio83058AudioLoadListener(this, mp));
							infoTask = task;

							task.execute(new String[] { mp.uri });
							return;
						}
						showTrackInfo(mp, TrackInfo2.empty());
						return;
					}

					pendingItem = mp;

					TrackInfoCallback listener = new Radio83058TrackInfoCallback(this, mp);

					// Asset items are opened from the app's assets, prefixed with the playlist
					// folder when one is set: folder "f" and uri "a.mp3" open "f/a.mp3".
					if (mp.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;

						try {
							AssetFileDescriptor afd = null;
							String assetFilename;
							String uri = mp.uri;

							// Prefix the playlist folder if there is one.
							String parentFolder = playlist != null ? playlist.folder : null;
							if (parentFolder == null
									|| "".equals(parentFolder)) {
								assetFilename = uri;
							} else {
								assetFilename = parentFolder + "/"
										+ uri;
							}

							afd = getAssets().openFd(assetFilename);

							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException ioe) {
							// If the asset cannot be opened, the lookup is abandoned and
							// Radio83058ShowInfoRunnable is posted for the item.
							ioe.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio83058ShowInfoRunnable(this, mp));
							}
						}
						return;
					}

					// Any other item is looked up remotely by its uri.
					RemoteInfoTask task = new RemoteInfoTask(
							listener);
					infoTask = task;

					task.execute(new String[] { mp.uri });
					return;
				}
				// Without a pending item, Radio83058UnableToGetInfo is posted instead.
				if (handler != null) {
					handler.post(new Radio83058UnableToGetInfo(this));
				}
			}
			break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the ones requestStorageThenSet used; on a grant the stored position is
		// set as the matching sound type.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingSoundType,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
			}
		}

		// Cleared for every request code, whether granted or not.
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// If the playlist is expandable, either load it if it's just been
		// saved or expand it if it's been expanded.
		if (playlistExpandable) {
			AdManager.reset();
			// On returning to a stopped activity the manager's last status decides: EXPANDED
			// expands the playlist again, SAVED reloads it with a one-day limit, and any other
			// status leaves the current list.
			PlaylistStatus status = Radio83058_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// The key name must match the one read in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// offset is written.
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// Remember where the scroll view is.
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

		// Remember the state of the refresh action.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Get the currently-configured player mode.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind the AudioService unless it's already bound or starting.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			// The START intent binds with BIND_AUTO_CREATE, creating the service if needed;
			// playback is requested later with separate intents.
			Intent di = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null,
					this, AudioService.class);
			di.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(di, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!cacheBound) {
			// bindService returns false when binding fails; cacheBound then stays false and the
			// next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for player events.
		if (audioReceiver == null) {
			// Receivers are created only when null and onStop nulls them after unregistering, so
			// each start registers one of each.
			IntentFilter broadcastFilter = new IntentFilter(
					"com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			broadcastFilter
					.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter
					.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver,
						broadcastFilter);
			}
		}

		// Register for ringtone results.
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(
						ringtoneReceiver, ringtoneFilter);
			}
		}

		// Register for playlist results.
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter
					.addAction("com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter
					.addAction("com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(
						playlistReceiver, playlistFilter);
			}
		}

		// Make sure we update the UI.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if the playlist manager isn't busy with it.
		if (playlistExpandable && !Radio83058_PlaylistManager.isSaving(this)) {
			// The playlist is saved unless the manager is already saving, so this activity does
			// not queue a second save of the same file.
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceStarting counts as well, since a bind may still be pending.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		// Unregister the event listeners.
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

		// Release these views.
		trackTitleView = null;
		// The cached view references are dropped so later updates look them up again; the null
		// title view also makes updatePlaybackUi reload the title.
		seekBar = null;

		// Stop the refresh spinner.
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleColor) {
		// Update the View colors.
		if (rgb != -1) {
			// Reached only for a real swatch color, -1 leaving the background unchanged, while the
			// title color below is applied either way.
			toolbarColor = rgb;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Set the layout for this activity.
		setContentView(R.layout.audio_main);
	}

	// The track info helpers (Radio83058TrackInfoCallback, Radio83058ShowInfoRunnable) call these
	// while they fill the info dialog's fields
	void clearTrackInfo() {
		// Forget the info task
		infoTask = null;
	}

	void refreshTrackInfoState() {
		// No lookup is pending any more
		pendingItem = null;
	}

	void refreshTrackInfoViews() {
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}

	// Runs the cache sync task again, in place of one still running
	private void updateCacheState() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads owner's fields from a worker thread, so owner must be set before execute.
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist with the stored repeat mode (OFF when
	 * none is stored) and the current order.
	 * LOADED saves it again; EXPANDED relies on the manager's SAVE_AFTER_EXPANDING and stops the
	 * spinner. NOT_LOADED falls back to a full expand. PLAYLIST_SAVED is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Load and process the new playlist.
			if ("com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// doAutoplay is computed before playlist is replaced, so it compares the service's
				// list with the old local one; a service holding no list also qualifies.
				boolean doAutoplay = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().matches(playlist));

				String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
				// valueOf throws IllegalArgumentException for a stored name that matches no
				// constant.
				Playlist.RepeatMode rm = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode sm = getPlaybackOrder();

				Playlist pl = Radio83058_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					// syncServicePlaylist runs before updateTrackList, so the playlist match
					// inside updateTrackList already sees the service holding the new list.
					syncServicePlaylist(playlist);

					// Update the track list view.
					updateTrackList();

					// Save the playlist.
					savePlaylist();

					if (doAutoplay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update the progress bar and track name.
					updatePlaybackUi();

					// Start blinker if paused
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}

			// Refresh the playlist if it couldn't be loaded.
			if ("com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
				return;
			}

			if ("com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean doAutoplay = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().matches(playlist));

				String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
				Playlist.RepeatMode rm = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode sm = getPlaybackOrder();

				Playlist pl = Radio83058_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					syncServicePlaylist(playlist);

					updateTrackList();

					if (doAutoplay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Stop the refresh spinner.
				stopRefreshSpinner();
				return;
			}

			// Handle errors.
			if (!"com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Reached only for ERROR; an expand failure stops the spinner, while saving and
				// loading failures change nothing.
				String status = intent
						.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus statusEnum = PlaylistStatus
							.valueOf(status);
					switch (statusEnum) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If we're not playing this playlist, ignore the event.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// If the state has changed update the buttons
			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent
						.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateText);

				switch (state) {
					// Preparing already shows the pause button, stops blinking and zeroes the bar
					// and label.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService
									.getNowPlayingText());
						}

						updatePlayControls(true);
						stopBlinking();

						// Reset the seek bar position
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}

					case Stopped: {
						// Reset the progress bar and time label
						resetProgress();

						updatePlayControls(false);
						stopBlinking();

						// The title is cleared on stop unless it shows the no_track placeholder.
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Playing: {
						updatePlaybackUi();

						updatePlayControls(true);
						stopBlinking();
						break;
					}

					case Paused: {
						updatePlayControls(false);
						startBlinking();
						break;
					}

					default:
						break;
				}

				// Every state change redraws the rows and re-syncs the cache states, since a track
				// may have moved between playing, paused and stopped.
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				updateCacheState();
				return;
			}

			// Update the progress with the new position.
			if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					// SEEK_POSITION defaults to 0, and the same value feeds both the bar and the
					// label.
					int position = intent.getIntExtra(
							"com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(position);
					String currentTime = TimeFormatter
							.format(position);
					setCurrentTime(currentTime);
				} else {
					int position = intent.getIntExtra(
							"com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION",
							0);
					String currentTime = TimeFormatter
							.format(position);
					setCurrentTime(currentTime);
				}
				return;
			}

			// Update the status text.
			if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder; a text arriving while the
				// service is stopped and a real title shows is blanked instead, so a stopped
				// player shows no leftover text.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				return;
			}

			// Update the status text with the specified error message.
			if (!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)
					&& "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches this point; its message replaces the title when present.
				String message = intent.getStringExtra(
						"com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Runs off the UI thread, reconciling each track's cache record with the files on disk and
	 * with the player state, and returns whether anything changed so onPostExecute can redraw the
	 * list. Playlist and service references are copied at the start, so fields the activity clears
	 * during the run do not change what the loop uses.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio83058 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = owner.playlist;
			AudioCacheService cacheService = owner.cacheService;
			AudioService audioService = owner.audioService;
			boolean updateRequired = false;
			if (playlist != null && cacheService != null) {
				// The network check only gates restarting QUEUED downloads.
				boolean mobileStates = NetworkState.isAvailable();
				if (audioService != null) {
					boolean isCurrent = playlist.matches(audioService
							.getPlaylist());
					// When this list is not the service's, rows are compared with
					// AudioItem.empty() instead of the playing item, and isCurrent being false
					// keeps them out of the current-track update below.
					AudioItem mp = isCurrent ? audioService.getCurrentItem()
							: AudioItem.empty();
					int count = playlist.size();
					// isCancelled is checked each round, so a replacing sync or onStop ends the
					// loop early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCompleted = item.isSameAs(mp);

							// First check all the cached items.
							if (cacheService.contains(uri)) {
								CacheItem mci = cacheService.getItem(uri);

								// A record marked cached whose file is gone is marked as not
								// downloaded.
								if (mci.cached) {
									boolean fileExists = cacheService != null
											&& mci.fileName != null
											&& mci.fileName.length() > 0
											&& new File(
													cacheService
															.getFilePath(mci.fileName))
													.exists();
									if (!fileExists) {
										cacheService
												.setDownloaded(uri, false);
										updateRequired = true;
									}
								}

								else if (mci.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED record not yet marked cached is marked
									// downloaded if its file exists and reset to NONE if not;
									// either way the rows need a redraw.
									boolean fileExists = cacheService != null
											&& mci.fileName != null
											&& mci.fileName.length() > 0
											&& new File(
													cacheService
															.getFilePath(mci.fileName))
													.exists();
									if (fileExists) {
										cacheService.setDownloaded(
												uri, true);
									} else {
										cacheService.setState(
												uri, CacheItem.CacheState.NONE);
									}
									updateRequired = true;
								}
								CacheItem.CacheState state = mci.state;
								if (mobileStates
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService
												.download(item.uri);
									}
								}

								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrent || !isCompleted)) {
									// A PLAYING or STREAMING record for a row that is not the
									// service's current item is set to STOPPED, clearing marks
									// left by an earlier track.
									cacheService
											.setState(uri, CacheItem.CacheState.STOPPED);
									updateRequired = true;
								}
							}

							// Find and update the current track's state.
							if (isCurrent && isCompleted) {
								// The current row then follows the service: STREAMING or PLAYING
								// while playing, PAUSED when paused; a stopped service leaves the
								// state as set above.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService
												.setState(uri,
														CacheItem.CacheState.STREAMING);
									} else {
										cacheService
												.setState(uri, CacheItem.CacheState.PLAYING);
									}
									updateRequired = true;
								} else if (audioService
										.isPaused()) {
									cacheService
											.setState(uri, CacheItem.CacheState.PAUSED);
									updateRequired = true;
								}
							}
						}
					}
				}

				// Not bound to the player, so only check the cached files.
				else {
					// Without the player only the file checks run; play states are left as they
					// are.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.contains(uri)) {
								CacheItem mci = cacheService.getItem(uri);

								if (mci.cached) {
									boolean fileExists = cacheService != null
											&& mci.fileName != null
											&& mci.fileName.length() > 0
											&& new File(
													cacheService
															.getFilePath(mci.fileName))
													.exists();
									if (!fileExists) {
										cacheService
												.setDownloaded(uri, false);
										updateRequired = true;
									}
								}

								else if (mci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = cacheService != null
											&& mci.fileName != null
											&& mci.fileName.length() > 0
											&& new File(
													cacheService
															.getFilePath(mci.fileName))
													.exists();
									if (fileExists) {
										cacheService.setDownloaded(
												uri, true);
									} else {
										cacheService.setState(
												uri, CacheItem.CacheState.NONE);
									}
									updateRequired = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}

			return new Boolean(updateRequired);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateNeeded = (Boolean) result;
			// A cancelled task leaves the list untouched.
			if (!isCancelled() && updateNeeded && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
