/*
 * Runs one radio station's playlist screen: a list of tracks with play, pause and stop controls,
 * bound to a player service and an audio cache service while started. The playlist is either built
 * straight from resource arrays in onCreate or loaded and expanded by the playlist manager
 * service, whose broadcasts reach PlaylistManagerReceiver, which stores it, hands it to the player
 * through syncServicePlaylist and shows it through refreshPlaylistView. Playback changes come back
 * as local broadcasts to AudioServiceReceiver, which updates the title, the time text, the play
 * and pause buttons and the blinking of a paused position. Track info runs from the context menu
 * to showDialog(3), whose onPrepareDialog starts a lookup that ends in showTrackInfo,
 * fillTrackInfo and showDialog(2). onStart binds the services and registers the receivers, and
 * onStop saves the playlist, cancels the cache sync and undoes the bindings and registrations.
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

public class Radio83044 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
	private static boolean defaultEnabled = true;
	/**
	 * One checker held statically for every instance of this class; isParentReachable asks it with
	 * the "material" key.
	 */
	private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();
	
	/**
	 * Taken from the binder in playerConnection and possibly null, so most uses check it first;
	 * onServiceDisconnected leaves it set, while onDestroy clears it.
	 */
	private AudioService audioService;
	/**
	 * The three receivers are registered in onStart only while their field is null, and onStop
	 * unregisters them and nulls the field, so a receiver is registered at most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * updateCacheState cancels this task before starting a new one, and onStop cancels it, so at
	 * most one sync started here runs at a time.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Null while the cache service is not connected; the context menu actions then send intents to
	 * AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set in onCreate before onStart needs it for registering and unregistering the receivers, all
	 * of which listen to in-process broadcasts only.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the result of bindService, so a failed bind is retried on the next onStart and onStop
	 * only unbinds what was bound.
	 */
	private boolean cacheServiceBound;
	/**
	 * Created with dialog 2 in onCreateDialog; onPrepareDialog fills its children and
	 * onSaveInstanceState reads the scroll position from it.
	 */
	private View trackInfoView; // inflated view of the track info dialog
	int trackInfoScrollY; // for restoring the track info dialog scroll position across rotation
	String trackInfoTitle; // for restoring the track info dialog content across rotation
	String trackInfoAlbum; // for restoring the track info dialog content across rotation
	String trackInfoArtist; // for restoring the track info dialog content across rotation
	String trackInfoYear; // for restoring the track info dialog content across rotation
	String trackInfoShoutcast; // for restoring the track info dialog content across rotation
	String trackInfoDescription; // for restoring the track info dialog content across rotation
	
	/**
	 * This is the radio station index, used by StationNames.
	 */
	int stationIndex = -1;
	
	/**
	 * This is the index of the track the service should start playing when it starts,
	 * or -1 if playback should be last known state.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * The item whose track info is being fetched.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The task fetching track info, if any.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Whether the track info dialog is showing.
	 */
	boolean showingTrackInfo;
	/**
	 * This prevents binding the service more than once.
	 */
	private boolean serviceStartRequested = false;
	/**
	 * The last stream address info was fetched for.
	 */
	volatile String lastBadHtml;
	/**
	 * This flag indicates the activity is retaining its non-configuration instance state.
	 */
	private boolean retainingInstance;
	
	private PlayerType playbackType = PlayerType.STREAM;
	/**
	 * These controls are found lazily; a null field means "not looked up yet", so helpers such as
	 * updatePlayPauseButtons repeat findViewById before use.
	 */
	private ImageButton pauseButton;
	private ImageButton playButton;
	private ImageButton stopButton;
	/**
	 * The playlist shown by this activity.
	 */
	private Playlist playlist;
	/**
	 * Looked up by setTimeText; the blinker and stopBlinking do nothing while it is null, so
	 * blinking has no effect until a time text has been set once.
	 */
	private TextView timeCurrentView;
	/**
	 * A null value doubles as a flag: updateNowPlaying writes the service's title only while this
	 * is null, so playTrack and onStop null it to force the next update to rewrite the title.
	 */
	private TextView trackTitleView;
	/**
	 * One toast is created on first use and reused, so repeated shuffle or repeat messages change
	 * the text of the same toast.
	 */
	private Toast messageToast = null;
	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds and which
	 * onContextItemSelected acts on; with the values here only sharing is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action instead of pinning it to the action
	 * bar.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * On connection the service and this activity settle on one playlist object, then any track
	 * requested by the launching intent or by autoPlayOnLoad is started.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// The binder's reference may yield null, which the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist is reconciled; it does nothing unless the service already
			// plays a playlist that isSameAs this one.
			updateNowPlaying();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking(); // flash track position to show we are paused
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// For the same playlist the service's own object is adopted, so the list
					// adapter and the service read one current index and one playback state.
					if (playlist.isSameAs(servicePlaylist)) { // re-connecting to the service playing this playlist
						playlist = servicePlaylist;
						// Player type 3 is the value this class writes on its other hand-overs to
						// the service as well.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (audioListAdapter != null) {
							audioListAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else { // the service has no usable playlist, give it this one
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A track index from the launching intent is started only if the service is
				// stopped, or paused on a different playlist; for example index 2 with the service
				// paused on this playlist leaves playback alone. Either way the request is
				// consumed and the return skips autoPlayOnLoad.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
					return;
				}
				// Plays the first track whatever the service state, then clears the flag so a
				// reconnection does not repeat it.
				if (autoPlayOnLoad) {
					playTrack(0);
					autoPlayOnLoad = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; onStop still unbinds because serviceStartRequested may remain
			// true.
			serviceBound = false;
		}
	};
	/**
	 * On connection the cache service merges entries from "audio_cache.dat", is then given this
	 * activity's own cache file name, and a cache sync starts so the list reflects the cache
	 * states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.mergeFrom("audio_cache.dat");
			audioCacheService.setCacheFile("Radio83044_cache.dat");
			updateCacheState();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// cacheServiceBound stays true here, so onStop still calls unbindService for this
			// connection.
			audioCacheService = null;
			pendingLoader = null;
		}
	};
	/**
	 * Tracks whether the player service is bound.
	 */
	private boolean serviceBound = false;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must load or
	 * expand; it selects loading in onCreate and onRestart and saving in onStop, and survives
	 * rotation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Tracks whether the first track should be played once the playlist is shown.
	 */
	private boolean autoPlayOnLoad;
	/**
	 * onClick, playTrack and the receivers read this view's adapter, so it must be set in onCreate
	 * before any of them runs.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used to save the first fully visible row under "listIndex" in savePlaybackState and to
	 * scroll back to it in refreshPlaylistView.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action, whose progress indicator runs while the playlist is being expanded.
	 */
	private MenuItem refreshItem;
	/**
	 * Tracks whether the refresh indicator should be started once {@link #refreshItem} is ready.
	 */
	private boolean refreshPending;
	/**
	 * Tracks whether the {@link #refreshItem} action should be displayed in the action bar.
	 */
	private boolean refreshNeeded;
	private CacheSession pendingLoader;
	/**
	 * The text last shown as the track title.
	 */
	private String statusText;
	/**
	 * Looked up lazily and nulled in onStop; progressUpdater posts itself on this bar when it
	 * exists and on the time view otherwise.
	 */
	private SeekBar progressBar;
	/**
	 * Starting tints until applyToolbarColors replaces them from the theme or the toolbar swatch.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * The swatch chosen in onToolbarSwatchReady().
	 */
	private int toolbarColor;
	/**
	 * This is for synchronizing view blinking.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so work posted from showTrackInfo and
	 * onPrepareDialog runs there whichever thread calls them.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick shows or hides the time view and flips blinkVisible; because it starts false, the
	 * first tick hides the time, the second shows it again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// toggle so next run reverses state
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Redraws the position once and posts itself again one second later while the service is
	 * playing, so the ticker stops by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					// A position of -1 means the service has none; the bar gets -1 and the time
					// reads "0:00".
					int elapsedMilliseconds = audioService.getPosition();
					if (elapsedMilliseconds != -1) {
						progressBar.setProgress(elapsedMilliseconds);
						setTimeText(TimeFormatter.format(elapsedMilliseconds));
					} else {
						progressBar.setProgress(elapsedMilliseconds);
						setTimeText("0:00");
					}
					// run again in a second while playing
					if (audioService.isPlaying()) {
						// The ticker is re-posted on the view it will be removed from; onStop
						// removes it from both the bar and the time view.
						progressBar.postDelayed(this, 1000L);
					}
				} else {
					// Without a progress bar only the time text is updated and the ticker is
					// posted on the time view, which setTimeText has just looked up.
					int elapsedMilliseconds = audioService.getPosition();
					if (elapsedMilliseconds != -1) {
						setTimeText(TimeFormatter.format(elapsedMilliseconds));
					} else {
						setTimeText("0:00");
					}
					// run again in a second while playing
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000L);
					}
				}
			}
		}
	};
	private int lastRotation = -1;
	/**
	 * Together these remember which ringtone request (1 ringtone, 2 notification sound, 3 alarm)
	 * waits for which row while permission dialogs or the settings screen are open; -1 means
	 * nothing is pending, and every outcome resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Builds the "listening to" text for an item: title with artist, album and year, plus the address of remote items.
	 */
	private String describeItem(AudioItem item) {
		// An item without a title and address yields "", which the last line keeps as "" so
		// callers can fall back to the station name.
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
				// Details follow the title in parentheses, joined with ", ": title "Song" with
				// artist "A" and year "1999" but no album gives "Song (A, 1999)".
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
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				// The title is non-empty on this branch, so a remote item becomes the title, a
				// space and item.uri.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				// Without a title the address alone is used, if there is one.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// Non-empty text is wrapped in the listening_to format string; empty text is returned
		// unchanged.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}
	
	/**
	 * Needs storage write permission before setting a sound: without it the user either sees an
	 * explanation first or the system dialog directly, and onRequestPermissionsResult finishes the
	 * job. With it, the sound is set at once for request codes 1 to 3.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		// Stored before any dialog so the listeners and onRequestPermissionsResult can find the
		// request after this method has returned.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// The explanation is shown only when Android reports that a rationale is due; OK then
			// asks the system, Cancel, other buttons and dismissal drop the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio83044.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								return;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// The request code is reused as the permission request code, which
			// onRequestPermissionsResult maps back to a ringtone type.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Codes outside 1 to 3 set nothing but still clear the pending request below.
		switch (requestCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Reached only when permission was already granted; the sound request has been handed on,
		// so nothing is left pending.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * The playlist manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver; callers pass 86400000 ms (24 × 60 × 60 × 1000, one day) or 0 as the
	 * maximum age.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.action.LOAD", (Uri)(null),
				this, Radio83044_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83044_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}
	
	/**
	 * Ends a track info lookup: the task and pending item are cleared at once so
	 * onSaveInstanceState no longer saves a running lookup, and the dialog work is posted to the
	 * handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed, not just dismissed, so the next lookup
					// builds a fresh one.
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					// Set before showDialog(2) because onPrepareDialog fills the dialog only while
					// this flag is true.
					showingTrackInfo = true;
					showDialog(2);
					// A live stream whose lookup returned nothing has its address remembered, so
					// onPrepareDialog(3) shows empty info for the same address instead of fetching
					// again.
					if (isNewBadHtml(item.uri) && item.type.isLiveStream()
							&& (info == null || info == TrackInfo2.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}
	
	/**
	 * The mode goes to the activity's playlist, the service's playlist (which may be the same
	 * object) and the PLAYLIST_MODE preference that getPlaybackOrder reads first; a null or empty
	 * message shows no toast, as with the menu entries.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The service, the activity's playlist and the REPEAT_MODE preference all receive the mode;
	 * PlaylistManagerReceiver applies that preference to the next loaded playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Fills the track info dialog fields from the item and its stream metadata.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcastText;
		// TrackInfo2.empty() is compared by identity and treated like null, so an empty result
		// leaves only the item's title.
		if (info != null && info != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			// The song title goes two line breaks under the item title: item "Station" with song
			// "Tune" gives "Station", a blank line, then "Tune".
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + separator + separator + info.getSongTitle() : item.title;
			// Five lines: online or offline from status (non-zero is online), current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// These three are cleared, so for info filled here onPrepareDialog hides the artist, album
		// and year rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// A null or empty description makes onPrepareDialog hide the description rows.
		trackInfoDescription = item.description;
	}
	
	/**
	 * OK and Cancel share one click listener, which tells them apart by the button code; the
	 * cancel listener covers dismissal by back or touching outside.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button replaces play only when the service plays this playlist, so while
		// another playlist is playing this screen shows play.
		boolean showPause = playing && isPlayingThisPlaylist();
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
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}
	
	private boolean cachedFileExists(String path) {
		// The field is read once so a null set by onStop on the main thread cannot appear between
		// the check and the call; CacheSyncTask calls this from its background thread.
		AudioCacheService cacheService = audioCacheService;
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}
	
	// Runs the cache sync task again, in place of one still running
	private void updateCacheState() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads the playlist and both services through this reference, so it must be set
		// before execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * True for any non-null address other than the last one whose lookup came back empty; with no
	 * such address yet, every non-null address counts as new.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	// The track info helpers call these while they fill the info dialog's fields
	void clearTrackInfo() {
		trackInfoTask = null;
	}

	void refreshPlaybackViews() {
		// No lookup is pending any more
		pendingTrackInfoItem = null;
	}

	void updateTrackInfoViews() {
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}
	
	/**
	 * On Android 6 and later, setting a sound also needs the write settings permission: OK opens
	 * the system screen for this package with request code 50, and onActivityResult retries the
	 * ringtone request when the permission was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Stored first because the retry in onActivityResult reads them after the settings screen
		// returns.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
							startActivityForResult(intent, 50);
							return;
						}
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Hands the given playlist to the player service, keeping the service's current track where both playlists match.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Hands a freshly loaded or expanded playlist to the service while keeping the service's
		// current track; a service playing a different playlist keeps its own.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// The same object needs no index mapping, only the state copy below.
				if (servicePlaylist != loadedPlaylist) {
					// A playlist that is not the same as the service's is not handed over here.
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// The service playlist's own current index is trusted only when its item is
					// the service's current item; otherwise the current item is looked up in the
					// loaded playlist, first as an item, then by address.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// Example: the service plays item X at index 4, the reloaded list has X at
					// index 2; indexOf finds 2 and the loaded playlist's current index becomes 2.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = loadedPlaylist.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the loaded playlist's own current
					// index as it was.
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's playback state so the list shows the same playing or paused
				// state.
				loadedPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no playlist, which then receives the loaded one.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is made once with empty text; later calls only replace the text.
			if (messageToast == null) {
				messageToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (messageToast != null) {
				messageToast.setText(message);
				messageToast.show();
			}
		}
	}
	
	private void applyToolbarColors(int color) {
		// A colour of -1 means none was given: the toolbar theme's text colour is used, or the
		// current primaryColor is kept when no theme is set.
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		// The secondary colour defaults to the primary one and becomes the theme's accent only
		// when a toolbar theme exists.
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}
		// Play, pause and stop are tinted with SRC_IN so only the icon shape takes the colour; the
		// title and time text get the same colour.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setRingtone(int trackIndex, int ringtoneType) {
		// Checks run in order and each failure shows its own toast: storage mounted, a playlist, a
		// valid row, not a live stream, then the ringtone-only device check.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					// Live streams have no file that could become a sound, so they are refused.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type is refused here, and only when isWifiOnlyDevice
					// returns false; notification and alarm sounds skip this check.
					if (!isWifiOnlyDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService gets the item, the playlist folder and the type; its
					// outcome comes back as a broadcast to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem);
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
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
				.show();
	}
	
	/**
	 * The view is found lazily so a time can be shown whether or not other code has looked it up
	 * yet.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	private void playTrack(int trackIndex) {
		// The playlist's current index is moved even when nothing can be played below.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		// The adapter's item at the index serves as the range check; with no such item or no
		// service, no play request is sent.
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The play action name comes from the service instance, and the index rides in the
			// TRACK_INDEX extra.
			Intent intent = new Intent(audioService.getPlayAction(), (Uri)(null), this, audioService.getClass());
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view lets updateNowPlaying write the new track's title.
			trackTitleView = null;
			// When the service is not bound yet it is bound with the same intent and the
			// connection callback calls updateNowPlaying; otherwise the update happens here.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}
	
	/**
	 * statusText keeps the title for the saved state and for the "no track" checks in
	 * AudioServiceReceiver.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}
	
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
	 * Radio83044_playlist.json; the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast,
	 * either of which stops the refresh indicator started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.action.EXPAND", (Uri)(null),
				getApplicationContext(), Radio83044_PlaylistManager.class);
		// The builder carries the same path, order and owner that onCreate uses for a playlist
		// built from resources, with repeat OFF.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio83044/radio_playlist_416339_432666_83044";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The template reaches the manager through its static current-playlist slot, not through
		// the intent.
		Radio83044_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio83044_track_files);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio83044_track_titles);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio83044_track_descriptions);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio83044_track_types);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83044_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshIndicator();
	}
	
	/**
	 * Shows the current playlist, then restores the saved scroll position and starts any pending
	 * auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and later given each new playlist, so the list view keeps
		// its adapter across reloads.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio83044));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Cache states depend on the new playlist's items, so a sync runs after every refresh.
		updateCacheState();
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Scrolls back to the row savePlaybackState stored, or the top when none is stored.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Without a playlist or a service, autoPlayTrack and autoPlayOnLoad are left for
		// onServiceConnected to act on.
		if (playlist != null && audioService != null) {
			// Same rule as on connection: the requested row plays only if the service is stopped,
			// or paused on another playlist.
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without either request, the method returns before the flag is touched.
				if (!autoPlayOnLoad) {
					return;
				}
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
					playTrack(0);
				}
			}
			// Both requests are spent once checked, whether or not playback started.
			autoPlayOnLoad = false;
		}
	}
	
	/**
	 * A named preferences file for the playback modes, separate from getPreferences, which holds
	 * the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode getPlaybackOrder() {
		String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException if a stored name matches no ShuffleMode.
		Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			// The order is preference, then playlist, then service; with none of them available
			// the order is SEQUENTIAL.
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	private void savePlaybackState() {
		if (layoutManager != null) {
			// When no row is fully visible the result is -1, which is stored as row 0.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * False whenever the service or the playlist is missing; otherwise the playlists are compared
	 * with isSameAs, not by identity.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			// A blink may have left the time hidden, so it is shown again.
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Before Android 6 there is no runtime write settings permission, so writing counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * Returns true when no TelephonyManager is available or the phone type is anything other than
	 * PHONE_TYPE_NONE.
	 */
	private boolean isWifiOnlyDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * The refresh action may not exist yet because the menu is built later; refreshPending then
	 * makes onCreateOptionsMenu start the indicator, and the flag survives rotation.
	 */
	private void startRefreshIndicator() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshPending = pending;
	}
	
	/**
	 * Resets the bar and the time text; the bar is looked up first because onStop nulls it.
	 */
	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	
	/**
	 * The flag is cleared even without a menu item, so a later menu build does not restart the
	 * indicator.
	 */
	private void stopRefreshIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}
	
	/**
	 * Does nothing unless the service plays this playlist; otherwise it sets the title, the time,
	 * the ticker and the buttons from the service.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					// The service title is written only while the cached view is null;
					// setTrackTitle then caches the view, so later calls leave title changes to
					// the broadcasts.
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				// -1 means no position, shown as "0:00"; for example 65000 ms is passed to
				// TimeFormatter.format.
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing the ticker before posting keeps a single one-second ticker when
					// this runs several times.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * The manager's result arrives as a PLAYLIST_SAVED or ERROR broadcast.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.action.SAVE", (Uri)(null),
				this, Radio83044_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83044_playlist.json");
		// The playlist is handed over through the manager's static slot before the save request is
		// sent.
		Radio83044_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	@Override
	public final void onItemClick(int position) {
		// RecyclerView reports -1 for a row with no position, which is ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				// set menu title to the track title
				contextMenu.setHeaderTitle(audioItem.title);
				// Track info (group 6) is offered only when the row has an item.
				contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}	else {
				// set menu title to generic text
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires isWifiOnlyDevice to return true, matching the check
			// in setRingtone.
			if (ringtoneAllowed && isWifiOnlyDevice()) {
				contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio83044_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Uses the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request for the write settings permission screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// The request is retried only when both pending values were stored;
				// setRingtoneWithPermission then checks the storage permission as well.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// tell the service about the playlist and start playing
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), (Uri)(null), this, audioService.getClass());
				// Play resumes at the playlist's current index, or index 0 when there is no
				// playlist.
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), (Uri)(null), this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), (Uri)(null), this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (viewId == R.id.prev) {
			// When another playlist or nothing is playing, only the current row moves and the list
			// is redrawn; nothing starts playing.
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), (Uri)(null), this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					// Signal a change in the data.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), (Uri)(null), this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					// Signal a change in the data.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Any order other than SEQUENTIAL counts as on, so the toggle turns it to SEQUENTIAL.
			if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; with no playlist it counts as OFF, so
			// the first tap sets ONE_TRACK.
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
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		// An item ID of -1 carries no row, so the item goes to the parent class.
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int displayGroup = menuItem.getGroupId();
		switch (displayGroup) {
			default:
				return super.onContextItemSelected(menuItem);
			// Sound requests first need the write settings permission, then the storage
			// permission, before setRingtone runs.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;
			// Share text comes from describeItem, falling back to the station name when the item
			// gives no text.
			case 4:
				if (shareAllowed) {
					String currentTrackText = "";
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							currentTrackText = describeItem(audioItem);
							if (currentTrackText.length() == 0) {
								// stationIndex was set in onCreate from
								// StationNames.getDefaultIndex when it was still -1.
								String trackDescription = StationNames.getName(this, stationIndex);
								currentTrackText = getString(R.string.listening_to, trackDescription);
							}
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackText);
							startActivity(shareIntent);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					return true;
				}
				break;
			// The item is stored before showDialog(3) because onPrepareDialog for that dialog
			// reads pendingTrackInfoItem to start the lookup.
			case 6: // Track Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			// Download then play: a play intent with the row, player type, playlist ID, manager
			// prefix and title is wrapped in a PendingIntent that the cache fires once the file is
			// downloaded.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Fresh IDs as request codes keep these PendingIntents from matching
						// earlier ones, which Android would reuse with their old extras.
						int requestCode = IdGenerator.next();
						Playlist playlist = this.playlist;
						String trackTitle = audioItem.title;
						// The play intent targets AudioService directly, since the service may not
						// be bound when the download finishes.
						Intent autoPlayIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", (Uri)null, this, AudioService.class);
						autoPlayIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
						autoPlayIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							autoPlayIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", playlist.id);
						}
						autoPlayIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio83044_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							autoPlayIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", trackTitle);
						}

						// Lets the service load the saved playlist before playing
						Intent managerIntent = Radio83044_PlaylistManager.createLoadIntent(this, "Radio83044_playlist.json");
						// This PendingIntent lets the player service load the saved playlist
						// before it plays the row.
						PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0);
						autoPlayIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
						
						PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
						// queue a download and have the cache send out the autoPlayPendingIntent when it's downloaded
						if (autoPlayPendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent with the AUTOPLAY extras.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", (Uri)null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
								startService(cacheIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			// Downloads without playing; downloadable, non-live items only, as in group 11.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", (Uri)null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						return true;
					}
				}
				break;
			// Cancelling needs the bound cache service; there is no intent fallback.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			// Both groups play the row the same way as a tap on it.
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16: // Pause
				if (audioService != null && playlist != null) {
					// Pause and stop act only on the row that is the current track of the playlist
					// the service is playing.
					boolean indexIsCurrentlyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (indexIsCurrentlyPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), (Uri)(null), this, audioService.getClass());
						startService(serviceIntent);
						return true;
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					boolean indexIsCurrentlyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (indexIsCurrentlyPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), (Uri)(null), this, audioService.getClass());
						startService(serviceIntent);
						return true;
					}
				}
				break;
			// Clear stops playback if the row is playing, and resets its cache count to 0 when the
			// cache service is bound; the list is redrawn only after a change.
			case 18: // Clear
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean indexIsCurrentlyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (indexIsCurrentlyPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// stopPlayback is called directly rather than sent as an intent.
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setCount(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setCount(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						// Signal a change in the data.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(audioItem.uri);
							return true;
						} else {
							Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", (Uri)null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
							return true;
						}
					}
				}
				break;
		}
		// Groups whose conditions fail still end here and report the item as handled.
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the controls are inflated before the buttons are looked up, and the
		// list exists before any playlist is shown.
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio83044_activity_title);
		
		// Set up the player controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is empty in the layout until inflated with the radio controls; if inflation
		// returns nothing the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the ID from its own layout.
			stub.setInflatedId(View.NO_ID);
			View stubResult = stub.inflate();
			if (stubResult == null) stub.setVisibility(View.GONE);
		}
		// The controls get this activity as their click listener, handled in onClick.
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
		
		// A fixed size lets RecyclerView skip re-measuring itself when rows change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Zero or above is kept; -1 takes the default station.
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}
		
		boolean needToGetTrackInfo = false;
		// These keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			// restore data members from previous state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key name is kept as written because onSaveInstanceState uses the same string.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a lookup was running at rotation; the flag keeps the
			// playlist load below from applying the age limit.
			if (pendingTrackInfoItem != null) {
				needToGetTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown at once, before the service has connected.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// The refresh flags are restored before onCreateOptionsMenu runs, which uses them to
			// keep or remove the refresh action.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		// The launch intent's AutoPlayTrack is read only on first creation, so a rotation does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnLoad = false;
		
		// While the manager is still loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if (Radio83044_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// On first creation the flags are computed here; after rotation they were restored
				// above.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio83044_track_types, R.array.Radio83044_track_files);
			}
			
			// An expansion in progress shows the refresh indicator, which waits in refreshPending
			// if the menu does not exist yet.
			if (Radio83044_PlaylistManager.isExpanding(this)) {
				startRefreshIndicator();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio83044_track_types, R.array.Radio83044_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Skip the age limit when the track info dialog is being restored
				boolean preload = !showingTrackInfo && !needToGetTrackInfo;
				// The maximum age is 86400000 ms, one day, or 0.
				loadPlaylist((preload ? 86400000L : 0L));
			} else {
				// A playlist that needs no expansion is built straight from the resource arrays
				// and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio83044/radio_playlist_416339_432666_83044";
				builder = builder.fromResources(this, R.array.Radio83044_track_files, R.array.Radio83044_track_titles, R.array.Radio83044_track_descriptions, R.array.Radio83044_track_types);
				
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaybackOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		
		// The volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The display rotation is recorded at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 takes the toolbar theme's text colour until onToolbarSwatchReady supplies one.
		applyToolbarColors(-1);
	}
	
	/**
	 * Creates the track info dialog (2) and the progress dialog shown while track info is fetched (3).
	 */
	@Override
	protected Dialog onCreateDialog(int which) {
		Dialog dialog = null;
		android.support.v7.app.AlertDialog.Builder builder;
		switch (which) {
			case 2:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// The view is kept in a field because onPrepareDialog and onSaveInstanceState look
				// up its children.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				// OK and cancel both clear showingTrackInfo, so a later rotation does not bring
				// the dialog back.
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int button) {
							showingTrackInfo = false;  // keeps rotation from showing the dialog again
						}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;  // keeps rotation from showing the dialog again
						}
				});
				dialog = builder.create();
				return dialog;
				
			case 3:
				// An indeterminate progress dialog is shown while onPrepareDialog's lookup runs.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog, but only when a task is
				// running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				return dialog;
				
			default:
				// Other dialog IDs are left to the parent class.
				dialog = super.onCreateDialog(which);
				return dialog;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Must run after onCreate, since it reads the refresh flags restored there.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is pinned to the action bar with its icon when sharing is visible.
		if (shareMenuVisible) {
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
		// The refresh action exists only when the playlist is expandable; a waiting indicator is
		// started now that the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshIndicator();
			}
		} else {
			// Without the action, refreshItem is cleared so startRefreshIndicator only sets
			// refreshPending.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy() {
		// Stop the info task if it is running.
		if (trackInfoTask != null) {
			// Cancels the lookup started for the info dialog so its result is not delivered to
			// this destroyed instance.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true means the item was handled here, false passes it to the parent
		boolean handled = false;
		switch (item.getItemId()) {
			// Only shows a message; no track is located.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Saves the list position first so refreshPlaylistView can scroll back to it after
				// expansion.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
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
				String currentTrackText = "";
				// The service's now playing text is used unless it is empty or the "no track"
				// text.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
										!trackTitle.equals(getString(R.string.no_track))) {
						currentTrackText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					// A remote item's address is appended, after a space when there is text
					// already.
					if (audioItem != null && audioItem.isRemote()) {
						if (currentTrackText.length() > 0) {
							currentTrackText += " ";  // space before the address
						}
						currentTrackText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// The service isn't playing, so share the playlist's current track
					currentTrackText = describeItem(playlist.getCurrentItem());
				}
				// With nothing else found, the share text names the station.
				if (currentTrackText.length() == 0) {
					String trackDescription = StationNames.getName(this, stationIndex);
					currentTrackText = getString(R.string.listening_to, trackDescription);
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackText);
				startActivity(shareIntent);
				handled = true;
				break;
			// The shuffle entries leave handled false, so the parent class also sees them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), (Uri)(null), this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		
		// Items not handled here go to the parent class, whose answer is returned.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}
	
	@Override
	protected void onPause() {
		// The list position and playback state are written on every pause.
		super.onPause();
		// save current player state
		savePlaybackState();
		retainingInstance = false;
	}
	
	/**
	 * Fills in the track info dialog (2), or starts fetching track info for the progress dialog (3).
	 */
	@Override
	protected void onPrepareDialog(int which, Dialog dialog) {
		// Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup that will fill
		// them.
		super.onPrepareDialog(which, dialog);
		if (which == 2) {
			// Without the flag or the view, the dialog keeps what it showed before.
			if (showingTrackInfo && trackInfoView != null) {
				// Title
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty or missing title shows the track_has_no_title text.
					String title = getString(R.string.track_has_no_title);
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					}
					titleView.setText(title);
				}
				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section is shown only when its field has text; otherwise its heading, line
				// and text are hidden, so a reused dialog does not keep old sections.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				} else {
					// Hide the artist heading, line, and text.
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
				// Album 
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				} else {
					// Hide the album heading, line, and text.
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
				// Year 
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				} else {
					// Hide the year heading, line, and text.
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
				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				// The stream status block comes from fillTrackInfo and is empty for items with no
				// stream info.
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				}	else {
					// hide the shoutcast heading, line, and text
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
				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				// Only a description brings the scroll restore, so the scroll position is restored
				// only for dialogs with a description.
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						
						// Restore the scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has been laid out;
							// earlier the scroll view would have no content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// The description is the last section, so returning skips nothing.
						return;
					}
				} else {
					// hide the description heading, line, and text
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
		} else if (which == 3) {
			// The item is copied to a final local for the listeners created below.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams get a stream info lookup, unless their address is the last one that
				// came back empty, which shows empty info at once.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						StreamInfoTask.AudioLoadListener trackInfoTaskCaller = new Radio83044TrackInfoLoadListener(this, item);
						StreamInfoTask task = new StreamInfoTask(trackInfoTaskCaller);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					// Passing TrackInfo2.empty() makes fillTrackInfo show only the title and
					// description.
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				pendingTrackInfoItem = item;
				TrackInfoCallback trackInfoTaskCaller = new TrackInfoReadyCallback(this, item);
				// Bundled assets are read through a file descriptor from the app's assets; other
				// items are fetched by address.
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskCaller);
					trackInfoTask = assetInfoTask;
					try {
						String filePath = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The playlist folder prefixes the asset name when set: folder "music" and
						// address "a.mp3" open "music/a.mp3".
						String assetFileName = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
						// openFd throws IOException for an asset it cannot open, for example one
						// stored compressed.
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Radio83044ShowTrackInfoTask(this, item));
						}
						return;
					}
				}
				// Any other item is looked up by its address.
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoTaskCaller);
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[]{item.uri});
				return;
			}
			// No item to get info for, so close the progress dialog and say so
			if (handler != null) {
				// Without an item, a task posted to the handler closes the progress dialog and
				// reports the error.
				handler.post(new Radio83044TrackInfoErrorTask(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the requests sent by setRingtoneWithPermission; other codes go to the
		// parent class.
		switch (requestCode) {
			case 1:
				// An empty result array, as when the request is interrupted, counts as not
				// granted.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared for every request code, granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed when the activity comes back from being stopped.
		if (playlistExpandable) {
			AdManager.reset();
			// The manager's stored status decides the action: EXPANDED expands again, SAVED loads
			// with a one-day age limit, any other status does nothing.
			PlaylistStatus status = Radio83044_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				long maxAgeMilliseconds = 86400000L; // one day
				loadPlaylist(maxAgeMilliseconds);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only while a lookup is running; onCreate then restarts it.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		// The last empty stream address is saved too, so the lookup skip survives rotation.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it shows; otherwise the
		// field keeps its last value and is not saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// The dialog contents are saved so onPrepareDialog can rebuild the dialog after rotation
		// without a new lookup.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The preferred player type is read again on each start.
		playbackType = PodcastPreferences.getPlayerType(this);
		
		// Bind the player service unless it is already bound or being bound
		if (!serviceBound && !serviceStartRequested) {
			// Set before binding so a second onStart before the connection arrives does not bind
			// again; onStop clears it.
			serviceStartRequested = true;
			// The START action and player type 3 are sent with the bind; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", (Uri)null, this, AudioService.class);
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!cacheServiceBound) {
			// The cache service is bound while the activity is started; onStop unbinds it.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered once per start and matches only the actions named in its
		// filter.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Refreshes the controls when the service is already connected; before the connection this
		// does nothing, and the connection callback updates later.
		updateNowPlaying();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is saved unless the manager is already saving or expanding, in which case
		// its own save covers it.
		if (playlistExpandable && !Radio83044_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// The sync is cancelled because the cache service is unbound below.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind from the service
		if (serviceBound || serviceStartRequested) {
			// Unbinding is needed once bindService was called, even if the connection never
			// arrived.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			// The service reference is dropped at once, since onServiceDisconnected is not called
			// for an unbind.
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The blinker and the progress ticker stop here; onStart and the service
		// connection start them again.
		stopBlinking();
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (progressBar != null) {
			progressBar.removeCallbacks(progressUpdater);
		}
		
		// Dropping the cached views makes setTrackTitle, resetProgress and the position handler
		// look them up again, and a null trackTitleView lets updateNowPlaying rewrite the title on
		// the next onStart.
		trackTitleView = null;
		progressBar = null;
		stopRefreshIndicator();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		// A swatch of -1 keeps the controls' background; otherwise the swatch colours the controls
		// bar.
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// A text colour of -1 makes applyToolbarColors use the theme's colour.
		applyToolbarColors(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Receives results of the ringtone service.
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
	
	/**
	 * Receives results of the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Stays false unless the service has no playlist or plays one that isSameAs this
			// activity's.
			boolean loadOnPlay = false;
			if ("com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service should switch to the loaded playlist if it has none or plays this one
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					// Decided before the field below is replaced, so the check compares against
					// the playlist shown before loading.
					loadOnPlay = true;
				}
				// A loaded playlist starts with the stored repeat mode (OFF when none is stored)
				// and the current playback order.
				String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
				// valueOf throws IllegalArgumentException if a stored name matches no RepeatMode;
				// with nothing stored repeat is OFF.
				Playlist.RepeatMode repeat = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaybackOrder();
				// The manager leaves the loaded playlist in its static slot, read here.
				Playlist loadedPlaylist = Radio83044_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The stored modes are applied before the hand-over so the service receives
					// them with the playlist.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// The playlist is synced to the service, shown, then saved back to the
					// manager.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					// A service with no playlist or this one receives the loaded playlist, even
					// where syncServicePlaylist did not hand it over.
					if (loadOnPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// A paused service playing this playlist makes the time blink, as on
					// connection.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No playlist has been saved, so expand one now
				expandPlaylist();
				return;
			}
			if ("com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expansion follows the same steps as loading, without saving, since the expand
				// request asked the manager to save.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					loadOnPlay = true;
				}
				String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeat = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaybackOrder();
				Playlist loadedPlaylist = Radio83044_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (loadOnPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh indicator stops even when the manager returned no playlist.
				stopRefreshIndicator();
				return;
			}
			// The condition holds for the ERROR action only; PLAYLIST_SAVED needs no handling.
			if (!"com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.broadcast.ERROR".equals(action)) {
				String actionStatusString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
				if (actionStatusString != null) {
					// valueOf throws IllegalArgumentException if the status name matches no
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(actionStatusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only a failed expansion needs action here: the refresh indicator is
						// stopped.
						case ERROR_EXPANDING:
							stopRefreshIndicator();
							return;
						default:
							return;
					}
				}
			}
		}
	}
	
	/**
	 * Receives notifications of the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Receives playback update notifications of the player service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts arrive for any playlist the service plays, hence the filter below.
			String action = intent.getAction();
			// Only updates for this activity's playlist are shown
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				int playerType = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or unknown, so the service must
				// send it with every state change.
				switch (AudioService.PlaybackState.valueOf(playerStateString)) {
					// Preparing shows the new title and the pause button, stops blinking and
					// resets the position to 0.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Stopped shows the play button, resets the position and clears the title
					// unless it is the "no track" text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// clear the title unless it is "no track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing restarts the title, time and ticker through updateNowPlaying.
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and makes the position blink.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws the list and resyncs cache states, so row markers
				// such as PLAYING or PAUSED follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// The sync rewrites the current track's cache state to match the new player state.
				updateCacheState();
				return;
			}
			if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
				// The bar is looked up here because onStop nulls it.
				if (progressBar == null) {
					progressBar = (SeekBar)findViewById(R.id.seekbar);
				}
				if (progressBar != null) {
					int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
					return;
				}
				// Without a bar only the time text follows the seek position.
				int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(seekPosition));
				return;
			}
			if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track"; a new text while stopped blanks the title unless it
				// already reads "no track".
				if (title != null && title.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				} else {
					// A null or empty text is replaced by the "no track" string.
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
				return;
			}
			// The condition holds for the ERROR action only; TRACK_CHANGED does nothing here.
			if (!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)
					&& "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * Brings the cache states of the playlist's items in line with the cache settings and the player state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by updateCacheState before execute; doInBackground reads the playlist and both
		 * services through it on a background thread.
		 */
		Radio83044 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			// Each field is read once into a local so the loop works on one playlist and one pair
			// of services.
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService cacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			boolean itemsChanged = false;
			if (currentPlaylist != null && cacheService != null) {
				// Files count as usable only while external storage is mounted, and queued
				// downloads start only while the network is available.
				boolean cachingEnabled = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				boolean autoDownloadEnabled = NetworkState.isAvailable();
				if (audioService != null) {
					boolean playingThisPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, each item is compared against an
					// empty item for playingThisTrack.
					AudioItem playingAudioItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = currentPlaylist.size();
					itemsChanged = false;
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem audioItem = currentPlaylist.getItem(index);
						if (audioItem != null) {
							String audioItemUrl = audioItem.uri;
							// Marks whether this row is the service's current item.
							boolean playingThisTrack = audioItem.isSameAs(playingAudioItem);
							// Items unknown to the cache service are skipped, except for the
							// player state update below.
							if (cacheService.contains(audioItemUrl)) {
								CacheItem cacheItem = cacheService.getItem(audioItemUrl);
								// Pinned items stay pinned only while storage is mounted and their
								// file exists.
								if (cacheItem.cached) {
									// unpin items whose file is gone or when storage is not mounted
									if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										cacheService.setDownloaded(audioItemUrl, false);
										itemsChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										cacheService.setDownloaded(audioItemUrl, true);
									} else {
										cacheService.setState(audioItemUrl, CacheItem.CacheState.NONE);
									}
									itemsChanged = true;
								}
								// The state is read from the CacheItem fetched before the changes
								// above.
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when the network is up, if they
								// are downloadable and not live.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										cacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !playingThisTrack)) {
									// A PLAYING or STREAMING mark left on a row the service no
									// longer plays is replaced by STOPPED.
									cacheService.setState(audioItemUrl, CacheItem.CacheState.STOPPED);
									itemsChanged = true;
								}
							}
							// Update the current track's cache state
							if (playingThisPlaylist && playingThisTrack) {
								// The current track gets STREAMING, PLAYING or PAUSED from the
								// player; a stopped or preparing player leaves its mark as it is.
								CacheItem.CacheState playerState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										playerState = CacheItem.CacheState.STREAMING;
									} else {
										playerState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// Neither playing nor paused skips the state update for this
									// row.
									if (!audioService.isPaused()) {
										continue;
									}
									playerState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setState(audioItemUrl, playerState);
								itemsChanged = true;
							}
						}
					}
				} else {
					// Without a player service only the file checks run; player states are left as
					// they are.
					int trackCount = currentPlaylist.size();
					itemsChanged = false;
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem audioItem = currentPlaylist.getItem(index);
						if (audioItem != null) {
							String audioItemUrl = audioItem.uri;
							if (cacheService.contains(audioItemUrl)) {
								CacheItem cacheItem = cacheService.getItem(audioItemUrl);
								// Cached items with a present file on mounted storage need no
								// change and are skipped.
								if (cacheItem.cached) {
									if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									cacheService.setDownloaded(audioItemUrl, false);
								} else {
									// Only DOWNLOADED items are checked against their files here.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										cacheService.setDownloaded(audioItemUrl, true);
									} else {
										cacheService.setState(audioItemUrl, CacheItem.CacheState.NONE);
									}
								}
								itemsChanged = true;
							}
						}
					}
				}
			} else if (currentPlaylist != null) {
				AudioCacheService audioCacheService = cacheService;
			}
			// The result is boxed because this AsyncTask is untyped; onPostExecute casts it back.
			return new Boolean(itemsChanged);
		}
		
		@Override
		protected final void onCancelled() {}
		
		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread after doInBackground.
			Boolean itemsChanged = (Boolean) result;
			// The list is redrawn only when the task was not cancelled and some cache state
			// changed.
			if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
				// Signal a change in the data.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
