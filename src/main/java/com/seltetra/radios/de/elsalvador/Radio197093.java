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
 * Screen listing one station's playlist, with play, pause and stop controls, a track-info dialog,
 * ringtone setting and cache actions. It reacts to local broadcasts from the audio service, the
 * ringtone service and the playlist manager.
 */
public class Radio197093 extends AndromoActivity implements
	View.OnClickListener,
	AudioListAdapter.ItemClickListener,
	AudioListAdapter.ContextMenuListener
{
	private static boolean debugLogging = true;
	private boolean configurationRetained;

	// Station indexes from StationName array for this class
	int stationIndex = -1; // May be -1 for default

	// Handle permission responses for setting the ringtone
	private int pendingPermissionRequest = -1;
	private int pendingPermissionExtra = -1;

	// Player preferences
	private PlayerType playerType = PlayerType.STREAM;

	// List variables
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	private CacheSession playlistLoader;
	private boolean autoPlayPending;
	private boolean playlistExpandable;
	private int autoPlayTrack = -1;
	private Toast toast = null;

	// Playback controls
	private int foregroundColor = 0xdfffffff; // For tinting player control buttons
	private int accentColor = 0xdfffffff;
	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView titleView; // Track title
	private String statusText;
	private TextView timeView; // Current track position
	private SeekBar seekBar;

	private View trackInfoView;
	boolean trackInfoShowing;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Connection to audio services
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private static AndromoActivity.ActivityChecker appChecker = new AndromoActivity.ActivityChecker();
	private AudioService audioService;
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;

	// Get data from cache service
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;

	// Privilege flags
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	// Sharing
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	volatile String lastBadHtml;

	// Refresh action
	private MenuItem refreshItem;
	private boolean refreshPending;
	private boolean refreshAvailable;

	// Screen rotation at creation time
	private int deviceRotation = -1;

	// Progress indicator
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	// Connection to the audio player service
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Connecting first adopts or hands over the playlist, then starts any pending auto-play.
		// autoPlayTrack wins over autoPlayPending, and the early return clears both, so only one
		// track starts.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;
			updatePlayerUi();
			// A paused player of this playlist must not leave the time indicator blinking. The
			// Paused state broadcast does the same.
			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				stopTimeBlinker();
			}

			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					// Use the service's copy of the same playlist so the current state is kept
					if(playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// The value 3 here is the same one sent as the PLAYER_TYPE extra in
						// onClick, onStart and the download-and-play action.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// An empty or missing service playlist is simply replaced by this screen's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				if(autoPlayTrack >= 0) {
					if(audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy sets
			// it to null.
			audioServiceBound = false;
		}
	};

	// Connection to the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The file names are set as soon as the connection exists, before any other call can
			// reach the cache service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.mergeFrom("audio_cache.dat");
			audioCacheService.setCacheFile("Radio197093_cache.dat");
			updateCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheService = null;
			// Dropped with the connection, because the loader depends on the cache service.
			playlistLoader = null;
		}
	};

	// Toggles the time indicator on and off
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		// blinkVisible holds the state for the next tick. Each run shows or hides the time and
		// then flips the flag, so successive ticks alternate.
		@Override
		public final void run() {
			if(timeView != null) {
				if(blinkVisible) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and time indicator once a second while playing
	private Runnable positionUpdater = new Runnable() {
		// Reschedules itself every 1000 ms only while the service reports playing, so the chain
		// ends by itself after a pause or stop. A position of -1 means none is known and shows as
		// "0:00".
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000L);
					}
					return;
				}

				// Without a seek bar, only the time text is updated and the next tick is posted on
				// timeView.
				int position = audioService.getPosition();
				if(position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if(audioService.isPlaying()) {
					timeView.postDelayed(positionUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Build the name of an event based on this activity.
	 *
	 * @return The name of the analytics event associated with this activity.
	 */
	private static String buildEventName() {
		// Gives "radio_event". "R" is the only upper-case letter, so the default locale does not
		// change the result.
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Create the text returned by the share intent.
	 *
	 * @param item The AudioItem currently selected.
	 *
	 * @return The "listening to" text for the item.
	 */
	private String buildListeningText(AudioItem item) {
		// Builds "title (album, artist, year) url" and leaves out each empty part. For example,
		// title "Song", artist "Band", year "1999" and a URL gives "Song (Band, 1999) " followed
		// by the URL. An empty title falls back to the URL alone, and a null item gives an empty
		// text, so the caller falls back to the station name.
		String listeningText = "";

		// Add each identifier only if it is nonempty
		if(item != null) {
			String title = item.title;

			if(title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Append the available tags in parentheses
				if(hasAlbum || hasArtist || hasYear) {
					String tagged = title + " (";

					if(hasAlbum) {
						tagged += album;
						if(hasArtist) tagged += ", " + artist;
						if(hasYear) tagged += ", " + year;
					} else if(hasArtist) {
						tagged += artist;
						if(hasYear) tagged += ", " + year;
					} else if(hasYear) {
						tagged += year;
					}

					title = tagged + ")";
				}

				// Add url
				if(item.hasShareableUri()) {
					listeningText = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					listeningText = title;
				}
			} else {
				String url = item.uri;
				if(url != null && url.length() > 0) listeningText = item.uri;
			}
		}

		return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
	}

	/**
	 * Set a ringtone after making sure the storage permission is granted, asking for it if needed.
	 *
	 * @param request Request code, also identifying the kind of sound to set.
	 * @param index   Index of the affected item.
	 */
	private void requestStoragePermission(int request, int index) {
		// The pending fields carry the sound type and item index to onRequestPermissionsResult or
		// the rationale dialog. Every path that ends the request resets both to -1.
		pendingPermissionRequest = request;
		pendingPermissionExtra = index;

		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The dialog asks with the stored pending code, which equals
									// request, so the result arrives with the same code.
									ActivityCompat.requestPermissions(
										Radio197093.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingPermissionRequest
									);
									return;

								default:
									pendingPermissionRequest = -1;
									pendingPermissionExtra = -1;
									return;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingPermissionExtra = -1;
						}
					}
				);
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
			return;
		}

		// Request codes 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2)
		// and TYPE_ALARM (4). The alarm request code is therefore not the alarm type value.
		switch(request) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionExtra = -1;
	}

	/**
	 * Ask the playlist manager to load the saved playlist.
	 *
	 * @param maxAge Maximum age of the saved playlist in milliseconds.
	 */
	private void loadPlaylist(long maxAge) {
		// maxAge is passed through in milliseconds. Callers use 86400000 (24 × 60 × 60 × 1000, one
		// day) or 0.
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197093.PlaylistManager.action.LOAD", null,
			this, Radio197093_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197093_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Replace the progress dialog with the track info dialog.
	 *
	 * @param item      Item whose information is shown.
	 * @param trackInfo Retrieved stream information, if any.
	 */
	void showTrackInfoAndPlay(final AudioItem item, final TrackInfo2 trackInfo) {
		// The pending fields are cleared at once, so onSaveInstanceState no longer saves an item
		// whose info has arrived. The dialog switch is posted to the handler because the info
		// listener may call in from off the UI thread.
		pendingTask = null;
		pendingItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog (id 3) is removed before the info dialog (id 2) opens,
					// and the info dialog scroll starts at the top.
					removeDialog(3);
					setTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					if(isNewHtml(item.uri) && item.type.isLiveStream()
							&& (trackInfo == null || trackInfo == TrackInfo2.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * The mode is written to both this playlist and the service's playlist, then stored as
	 * "PLAYLIST_MODE" in the shared audio preferences. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode, and this playlist directly. The mode is
	 * then stored as "REPEAT_MODE" next to the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Fill in the track info dialog fields from the item and the stream information.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		// The none() check compares references, so it matches only the very instance that none()
		// returns. With stream info, a title "Station" and stream title "Song" become "Station", a
		// blank line, then "Song". A nonzero status reads as online.
		String shoutcast;
		if(trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0
				? item.title + separator + separator + trackInfo.getSongTitle()
				: item.title;
			shoutcast = new StringBuilder()
				.append(getString(trackInfo.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(trackInfo.peakListeners))).append(separator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(trackInfo.maxListeners))).append(separator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(trackInfo.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always emptied here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The same click listener is given to both dialog buttons. Its switch tells them apart by the
	 * button id.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Show either the play or the pause button.
	 *
	 * @param active True if playback is active.
	 */
	private void updateControls(boolean active) {
		// Pause is shown only when playback is active and the service holds this playlist. While
		// another playlist plays, this screen keeps showing Play.
		boolean playing = active && isPlayingThisPlaylist();

		if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) {
			if(playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) {
			if(playing) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when no cache service is bound or the name is null or empty. Otherwise the file path
	 * comes from the cache service.
	 */
	private boolean isCachedFileExisting(String fileName) {
		final AudioCacheService cache = audioCacheService;
		return cache != null && fileName != null && fileName.length() > 0
			&& new File(cache.getFilePath(fileName)).exists();
	}

	// The track info helpers call these while they fill the info dialog's fields
	void releaseDimLock() {
		pendingTask = null;
	}

	void releaseAfterDialogLock() {
		// No lookup is pending any more
		pendingItem = null;
	}

	void refreshTrackInfo() {
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}

	/**
	 * A null URL never counts as new, so no stream info is requested for it.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Ask the user to allow this app to modify system settings.
	 *
	 * @param request Request code, also identifying the kind of sound to set.
	 * @param index   Index of the affected item.
	 */
	private void requestWriteSettingsPermission(int request, int index) {
		// Sends the user to the system write-settings screen for this package with request code
		// 50. onActivityResult then continues to the storage permission step.
		pendingPermissionRequest = request;
		pendingPermissionExtra = index;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package in this URI must match the application id, or the
							// settings screen opens for another app.
							intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
							startActivityForResult(intent, 50);
							return;

						default:
							pendingPermissionRequest = -1;
							pendingPermissionExtra = -1;
							return;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionExtra = -1;
				}
			}
		);
	}

	/**
	 * Give the audio service the new playlist, keeping the current track when it is the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service plays a different playlist (neither the new list itself nor the same
		// as the new one), the method returns and the service keeps its own list. Otherwise the
		// new list takes over the service's track and playback state before it is handed to the
		// service.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.isLoggingEnabled();

				if(servicePlaylist != newPlaylist) {
					if(!servicePlaylist.isSameAs(newPlaylist)) return;

					int index = servicePlaylist.getCurrentIndex();

					// Look up the playing track in the new playlist if the indexes don't agree
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if(item != null) {
							index = newPlaylist.indexOf(item);
							if(index == -1) index = newPlaylist.indexOfUri(item.uri);
						} else {
							index = -1;
						}
					}

					// An index that is not valid in the new list leaves the new list's own current
					// index unchanged.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the shown text instead of queueing another
	 * toast. A null or empty message is ignored.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A value of -1 means the swatch gave no color. Because -1 is also 0xFFFFFFFF, an opaque white
	 * swatch is treated the same way and the toolbar theme's primary color is used. With no
	 * toolbar theme, foregroundColor keeps its previous value.
	 */
	private void applyToolbarColor(int swatchTitleTextColor) {
		// Use the given color, or the primary color of the toolbar theme if there is none
		if(swatchTitleTextColor == -1) {
			int toolbarThemeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(toolbarThemeID != 0) {
				swatchTitleTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeID));
				foregroundColor = swatchTitleTextColor;
			}
		} else {
			foregroundColor = swatchTitleTextColor;
		}

		accentColor = foregroundColor;

		// The toolbar theme has the color on the opposite side
		int toolbarThemeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(toolbarThemeID != 0) {
			accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeID));
		}

		// Set colors on the toolbar buttons
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if(playButton != null) playButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null) titleView.setTextColor(foregroundColor);

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if(timeView != null) timeView.setTextColor(foregroundColor);

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if(stopButton != null) stopButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Start the service that sets the item as a ringtone, notification or alarm sound.
	 *
	 * @param index        Index of the item in the playlist.
	 * @param ringtoneType RingtoneManager type of the sound.
	 */
	private void setRingtone(int index, int ringtoneType) {
		// Checks run in this order: external storage mounted, playlist present, valid index, not a
		// live stream, and for ringtones a phone. Each failure shows its own toast and sends
		// nothing to the service.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item;
				if(playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}

				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}

					// Only the ringtone type needs telephony. Notification and alarm sounds can
					// still be set on devices without a phone.
					if(!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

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

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
			Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String text) {
		if(timeView == null) timeView = (TextView) findViewById(R.id.time_current);
		if(timeView != null) timeView.setText(text);
	}

	/**
	 * Start playing the given track of this playlist.
	 *
	 * @param index Index of the track.
	 */
	private void playTrack(int index) {
		// The current index is set even when the adapter has no item at that index. Playback
		// starts only when the adapter has the item and the service is bound.
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes the next updatePlayerUi read the title from the service
			// again.
			titleView = null;

			// When not yet bound, the bind uses the same play intent. onServiceConnected then
			// refreshes the controls.
			if(!audioServiceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlayerUi();
		}
	}

	private void setTrackTitle(String title) {
		// statusText is kept so the title survives recreation through onSaveInstanceState.
		statusText = title;
		if(titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null) titleView.setText(title);
	}

	/**
	 * Accepts only the RingtoneManager values 1 (ringtone), 2 (notification) and 4 (alarm). Any
	 * other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringID;
		switch(ringtoneType) {
			case 1: stringID = R.string.ringtone; break;
			case 2: stringID = R.string.notification_sound; break;
			case 4: stringID = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return this.getString(stringID);
	}

	/**
	 * Ask the playlist manager to expand the playlist from the track resources.
	 */
	private void expandPlaylist() {
		// The expander result is set as the manager's current playlist before the service starts.
		// The manager then builds from the resource arrays and saves to the same JSON file that
		// loadPlaylist reads.
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197093.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio197093_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio197093/radio_playlist_416339_432666_197093";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio197093_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio197093_track_files);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio197093_track_titles);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio197093_track_descriptions);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio197093_track_types);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197093_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// If the menu item does not exist yet, the animation is only flagged and starts in
		// onCreateOptionsMenu.
		startRefreshAnimation();
	}

	/**
	 * Show the playlist in the list and start any pending auto-play.
	 */
	private void refreshList() {
		// The adapter is created once and later only given the new playlist, so the list keeps its
		// row layout and listeners.
		if(recyclerView == null) return;

		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio197093));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if(adapter != null) adapter.setPlaylist(playlist);
		}
		updateCacheState();

		// Restore the list position
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null) {
			// listIndex is the first fully visible row stored by savePlaybackState, and 0 when
			// nothing was saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		// If the playlist or the service is still missing, both auto-play requests stay set, and
		// onServiceConnected acts on them once the service binds.
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// This reads as isStopped() || (isPaused() && !samePlaylist). Auto-play starts
				// when the player is stopped or paused on another playlist, so it never interrupts
				// playback and never restarts this paused playlist.
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if(!autoPlayPending) return;

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Shared by name rather than tied to this activity, so the shuffle and repeat modes are stored
	 * in one place.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if(shuffleMode == null) {
			if(playlist != null) {
				return playlist.shuffleMode;
			}
			if(audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Save the list position and the playlist state.
	 */
	private void savePlaybackState() {
		// NO_POSITION (-1) is stored as 0 when no row is fully visible. The keys go to this
		// activity's own private preferences, so refreshList finds them.
		if(layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisible);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False while the service is unbound or no playlist is loaded.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Does nothing until timeView has been looked up. Starting the blinker also makes the time
	 * visible straight away.
	 */
	private void startTimeBlinker() {
		if(progressBlinker != null && timeView != null) {
			progressBlinker.start();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before API 23 the system-settings permission is granted at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE means no phone.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * refreshPending survives recreation through the saved state, so the animation resumes once
	 * the menu item exists again.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			// Start once the menu item exists
			pending = true;
		}
		refreshPending = pending;
	}

	private void resetSeekBar() {
		if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private void stopRefreshAnimation() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Update the track title, the time indicator and the controls from the player state.
	 */
	private void updatePlayerUi() {
		// Nothing is updated while the service holds another playlist.
		if(audioService != null && isPlayingThisPlaylist()) {
			if(audioService.hasTrack()) {
				if(titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// The next position tick is posted only while playing and only if timeView exists.
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if(audioService.isPlaying() && timeView != null) {
					timeView.postDelayed(positionUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Handing the playlist to the manager's static holder must come before the SAVE request,
	 * because the manager saves what that holder contains.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197093.PlaylistManager.action.SAVE", null,
			this, Radio197093_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197093_playlist.json");
		Radio197093_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopTimeBlinker() {
		if(progressBlinker != null) {
			progressBlinker.stop();
		}
	}

	/**
	 * Respond to a track being selected from the list.
	 *
	 * @param index Index of selected track in the Playlist.
	 */
	@Override
	public final void onItemClick(int index) {
		// Ignore invalid indexes we are given
		if(index < 0) return;

		playTrack(index);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Create the item context menu.
	 *
	 * @param menu ContextMenu to add items to.
	 * @param index Index of affected item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info),
		// and the item id carries the playlist index. onContextItemSelected decodes both.
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add ringtone options only if allowed and the current device is a phone
			if(ringtoneAllowed && isPhone()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if(notificationAllowed) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if(alarmAllowed) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if(shareAllowed) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio197093_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Get the class names of the parent activities.
	 *
	 * @return Class names of the parent activities.
	 */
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
		return appChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Get user response for options related to the setting of ringtones.
	 *
	 * @param requestCode Request code to help us tell if the response is for us.
	 * @param resultCode  Either RESULT_OK or RESULT_CANCELLED.
	 * @param data        Response data, if any.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
		// pending request continues only if both pending values are still set. If settings still
		// cannot be written, the request is dropped.
		if(requestCode == 50) {
			// Continue with the pending request only if settings may now be written
			if(canWriteSettings()) {
				if(pendingPermissionRequest != -1 && pendingPermissionExtra != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionExtra);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionExtra = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handle user pressing a button associated with this activity.
	 *
	 * @param view View whose click event triggered this call.
	 */
	@Override
	public void onClick(View view) {
		if(view == null) return;

		int id = view.getId();

		// Play button
		if(id == R.id.play) {
			// Play, pause and stop do nothing until the service is bound.
			if(audioService == null) return;
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;

			Intent audioPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// With no playlist, track 0 is requested.
			audioPlayIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			audioPlayIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			this.startService(audioPlayIntent);

			buildEventName();
			getActivityTitleForAnalytics();
			return;
		}

		// Pause button
		if(id == R.id.pause) {
			if(audioService == null) return;
			Intent audioPauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			this.startService(audioPauseIntent);
			return;
		}

		// Stop button
		if(id == R.id.stop) {
			if(audioService == null) return;
			Intent audioStopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			this.startService(audioStopIntent);
			return;
		}

		// Previous button
		if(id == R.id.prev) {
			// When the service holds another playlist, previous and next only move this playlist's
			// selection and redraw the list. Nothing is sent to the service.
			if(isPlayingThisPlaylist()) {
				Intent audioPrevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				this.startService(audioPrevIntent);
			} else {
				if(playlist != null) {
					// Move to the previous track in the playlist and refresh the list
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return;
		}

		// Next button
		if(id == R.id.next) {
			if(isPlayingThisPlaylist()) {
				Intent audioNextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				this.startService(audioNextIntent);
			} else {
				if(playlist != null) {
					// Move to the next track in the playlist and refresh the list
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return;
		}

		// Shuffle indicator
		if(id == R.id.indicator_shuffle) {
			// Switch to the opposite setting
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

			return;
		}

		// Repeat indicator
		if(id == R.id.indicator_repeat) {
			// Cycle through repeat modes
			Playlist.RepeatMode repeatMode = playlist != null
				? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}

			return;
		}
	}

	/**
	 * Respond to the user selecting one of the item context menu items.
	 *
	 * @param item MenuItem that is selected.
	 *
	 * @return true if the selection was handled here.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no playlist index, so the item belongs to the parent.
		int index = item.getItemId();
		if(index == -1) return super.onContextItemSelected(item);

		switch(item.getGroupId()) {
			// Show track information dialog
			case 6:
				if(playlist != null) {
					AudioItem targetItem = playlist.getItem(index);
					if(targetItem != null) {
						targetItem.type.isLiveStream();
						pendingItem = targetItem;
						showDialog(3);
					}
				}
				return true;

			// Ringtone: check for permissions first
			case 1:
				// A disabled option leaves the switch through break and still returns true as
				// handled.
				if(!ringtoneAllowed) break;

				if(canWriteSettings()) {
					requestStoragePermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
				return true;

			case 2:
				if(!notificationAllowed) break;

				if(canWriteSettings()) {
					requestStoragePermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
				return true;

			case 3:
				if(!alarmAllowed) break;

				if(canWriteSettings()) {
					requestStoragePermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
				return true;

			case 4: {
				if(!shareAllowed) break;

				Intent shareIntent = null;

				if(playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if(selectedItem != null) {
						String listeningText = buildListeningText(selectedItem);

						// Default to radio station name if List item is empty
						if(listeningText.length() == 0) {
							listeningText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				// If the share intent was filled in, start it
				if(shareIntent != null) {
					startActivity(shareIntent);
				}
				return true;
			}

			// Download to cache and play
			case 11: {
				if(playlist == null) break;

				// Make sure the item exists and can actually be cached
				AudioItem downloadItem = playlist.getItem(index);
				if(downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) break;

				// Each PendingIntent gets its own request code from IdGenerator. Two
				// PendingIntents with equal intents and equal request codes would otherwise be
				// merged into one.
				int requestCode = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String currentTitle = downloadItem.title;

				Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
				if(currentPlaylist != null) {
					playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", currentPlaylist.id);
				}

				// Lets the service reload the playlist through the playlist manager
				playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
					Radio197093_PlaylistManager.getActionPrefix());
				if(currentTitle != null && !currentTitle.isEmpty()) {
					playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", currentTitle);
				}

				// The load intent travels with the play intent, so the service can reload the
				// saved playlist before playing.
				Intent loadIntent = Radio197093_PlaylistManager.createLoadIntent(this, "Radio197093_playlist.json");
				playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

				// The service receives the play intent as a PendingIntent and sends it once the
				// download finishes.
				PendingIntent notifyIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				if(notifyIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}

				// Tell the service what to do next
				if(audioCacheService != null) {
					audioCacheService.download(downloadItem.uri, false, true, notifyIntent);
				} else {
					Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", downloadItem.uri);
					downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", notifyIntent);
					startService(downloadIntent);
				}

				buildEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Download to cache
			case 12: {
				if(playlist == null) break;

				// Make sure the item exists and can actually be cached
				AudioItem downloadItem = playlist.getItem(index);
				if(downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) break;

				if(audioCacheService != null) {
					audioCacheService.download(downloadItem.uri);
					return true;
				}

				Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", downloadItem.uri);
				downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
				startService(downloadIntent);
				return true;
			}

			// Cancel a download
			case 13: {
				if(playlist == null || audioCacheService == null) break;

				AudioItem cancelItem = playlist.getItem(index);
				if(cancelItem != null) {
					audioCacheService.cancelDownload(cancelItem.uri);
					return true;
				}
				break;
			}

			// Play option - change the track, immediately send play command
			case 14:
			case 15:
				playTrack(index);

				buildEventName();
				getActivityTitleForAnalytics();
				return true;

			// Only send pause command (if playing)
			case 16:
				if(audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(pauseIntent);
					return true;
				}
				break;

			// Only send stop command (if playing)
			case 17:
				if(audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(stopIntent);
					return true;
				}
				break;

			// Play only option - if playing, stop playback and then enqueue
			case 18: {
				if(audioService == null || playlist == null) break;

				boolean queued = false;

				// When this playlist is playing, playback is stopped before the track is queued.
				// The list is redrawn only when something was queued.
				if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if(audioCacheService != null) {
						audioCacheService.setCount(playlist.getUri(index), 0);
					}
					queued = true;
				} else if(audioCacheService != null) {
					audioCacheService.setCount(playlist.getUri(index), 0);
					queued = true;
				}

				if(queued) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
				break;
			}

			// Delete downloaded data
			case 19: {
				if(playlist == null) break;

				AudioItem deleteItem = playlist.getItem(index);
				if(deleteItem == null) break;

				if(audioCacheService != null) {
					audioCacheService.delete(deleteItem.uri);
					return true;
				}

				Intent deleteIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", deleteItem.uri);
				startService(deleteIntent);
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Set up the controls and the list, and load or build the playlist.
	 *
	 * @param savedInstanceState Saved state, if any.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: controls are inflated before the buttons are looked up, and the
		// recycler must exist before refreshList can run.
		super.onCreate(savedInstanceState);

		// Register for local events
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio197093_activity_title);

		// Music controls
		ViewStub musicControlStub = (ViewStub) this.findViewById(R.id.music_controls);
		if(musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id that the inflated layout root declares itself.
			musicControlStub.setInflatedId(View.NO_ID);

			if(musicControlStub.inflate() == null) {
				// Player view not available
				musicControlStub.setVisibility(View.GONE);
			}
		}

		if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) playButton.setOnClickListener(this);

		if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);

		if(stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if(stopButton != null) stopButton.setOnClickListener(this);

		// Get recycler view and set its properties
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// findViewById is expected to find the recycler in audio_main. Its result is used without
		// a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Init station index (the default) if we haven't been given one
		if(stationIndex == -1) stationIndex = StationNames.getDefaultIndex(this);

		// Whether track info is being shown or retrieved
		boolean gettingInfo = false;

		// Restores the dialog and title state that onSaveInstanceState wrote, under the same keys.
		// A saved pendingItem means track info was still being fetched.
		if(savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingInfo = trackInfoShowing;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null) gettingInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) setTrackTitle(statusText);

			// Refresh action
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");

			// Was the playlist expandable?
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// autoPlayTrack is -1 when the intent carries no AutoPlayTrack extra.
		Intent intent = getIntent();
		if(intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Load the playlist unless the playlist manager is already working on it
		if(!Radio197093_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if the playlist can be expanded
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Radio197093_track_types,
				R.array.Radio197093_track_files
			);

			if(playlistExpandable) {
				// A saved playlist is accepted if it is up to 24 hours old. While track info is
				// shown or being fetched, 0 is passed instead.
				refreshAvailable = true;

				// Try to load a saved playlist
				loadPlaylist(!trackInfoShowing && !gettingInfo ? 86400000L : 0L);

			} else {
				// Build the playlist from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio197093/radio_playlist_416339_432666_197093";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(
					this,
					R.array.Radio197093_track_files,
					R.array.Radio197093_track_titles,
					R.array.Radio197093_track_descriptions,
					R.array.Radio197093_track_types
				);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// While the manager is busy, expandability is computed only on a fresh start. On
			// recreation the saved value is kept.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio197093_track_types,
					R.array.Radio197093_track_files
				);
				refreshAvailable = playlistExpandable;
			}

			if(Radio197093_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// Make the volume keys change the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize ads
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// The rotation is taken once, at creation.
		Display windowDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(windowDisplay != null) deviceRotation = windowDisplay.getRotation();

		// Update toolbar fields for text color
		applyToolbarColor(-1);
	}

	/**
	 * Build dialogs needed by this activity
	 *
	 * @param whichDialog Unique ID value defined for each dialog.
	 *
	 * @return The dialog for the ID.
	 */
	@Override
	protected Dialog onCreateDialog(int whichDialog) {
		// Dialog 2 shows the track info and dialog 3 shows progress while the info is fetched.
		// onPrepareDialog fills both.
		switch(whichDialog) {
			// Track info
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							trackInfoShowing = false;
						}
					}
				);
				return dialogBuilder.create();

			// Getting track info
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup. removeDialog makes the
						// next showDialog(3) build a fresh dialog and run onPrepareDialog again.
						if(pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				}
				);
				return dialog;
		}

		return super.onCreateDialog(whichDialog);
	}

	/**
	 * Build options menu.
	 *
	 * @param menu Menu to fill.
	 *
	 * @return Whether the menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if(showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Without the refresh action the item is removed and refreshItem is null, so animation
		// requests only set refreshPending.
		if(refreshAvailable) {
			// Set up the Refresh action, and animate it if the playlist is already expanding
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshPending) startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Initialize ads
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Do stuff when this activity is closed.
	 */
	@Override
	protected void onDestroy() {
		// Only the reference to the service is dropped here. The unbinding happens in onStop.
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		if(progressBlinker != null) {
			progressBlinker.stop();
		}
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch(item.getItemId()) {

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The list position and playlist state are saved before the playlist is rebuilt.
			case R.id.refresh:
				// First save playback state
				savePlaybackState();

				// Refresh the playlist
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.repeat_mode_all:
				// Don't set repeat mode if the playlist hasn't been loaded yet
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
				// Collect text pieces and put them together, if they are nonempty
				String listeningText = "";

				// The share text comes from the service's current track when there is one,
				// otherwise from this playlist's current item. The no_track placeholder title is
				// never shared.
				if(audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasShareableUri()) {
						if(listeningText.length() > 0) {
							listeningText += " "; // Space between parts
						}
						listeningText += currentItem.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = buildListeningText(playlist.getCurrentItem());
				}

				// Default to station name if list item is empty
				if(listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}

				// Create share intent and start it
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(shareIntent);

				handled = true;
				break;

			// handled stays false for the shuffle items, so super also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(stopIntent);
				}
				handled = true;
				break;

			default:
				break;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Do stuff when this activity is paused or otherwise loses focus.
	 */
	@Override
	protected void onPause() {
		// Reset here and set again in onRetainCustomNonConfigurationInstance, so it is true only
		// during a configuration change.
		super.onPause();

		savePlaybackState();

		this.configurationRetained = false;
	}

	/**
	 * Fill in the track info dialog, or start retrieving the track information for the progress dialog.
	 *
	 * @param index  Unique ID value defined for each dialog.
	 * @param dialog Current Dialog.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int index, Dialog dialog) {
		super.onPrepareDialog(index, dialog);

		// Dialog 2 is filled only while trackInfoShowing is set. Each section is hidden when its
		// text is null or empty.
		if(index == 2) {
			if(!trackInfoShowing || trackInfoView == null)
				return;

			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if(titleView != null) {
				titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
					trackInfoTitle
					: getString(R.string.track_has_no_title)
				);
			}

			// Artist
			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if(artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
				if(artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
				if(artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if(artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
				if(artistLineView != null) artistLineView.setVisibility(View.GONE);
				if(artistTextView != null) artistTextView.setVisibility(View.GONE);
			}

			// Album
			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if(albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
				if(albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
				if(albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if(albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
				if(albumLineView != null) albumLineView.setVisibility(View.GONE);
				if(albumTextView != null) albumTextView.setVisibility(View.GONE);
			}

			// Year
			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if(trackInfoYear != null && trackInfoYear.length() > 0) {
				if(yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
				if(yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
				if(yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if(yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
				if(yearLineView != null) yearLineView.setVisibility(View.GONE);
				if(yearTextView != null) yearTextView.setVisibility(View.GONE);
			}

			// Shoutcast
			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if(shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
				if(shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
				if(shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if(shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
				if(shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
				if(shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
			}

			// Description
			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if(descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
				if(descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
				if(descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					// Scroll to saved position
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// The scroll is posted so it runs after the dialog has laid out its content,
					// which is when the scroll position can take effect.
					if(scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if(descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
				if(descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
				if(descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
			}
		} else if(index == 3) {
			// A live stream is queried only if its URL differs from lastBadHtml. Otherwise the
			// dialog opens with empty info.
			final AudioItem item = pendingItem;
			if(item != null) {
				// Live stream: get the stream information
				if(item.type.isLiveStream()) {
					if(isNewHtml(item.uri)) {
						pendingItem = item;

						StreamInfoTask task = new StreamInfoTask(new Radio197093_AudioLoadListener(this, item));
						pendingTask = task;
						task.execute(new String[]{item.uri});
						return;
					}

					showTrackInfoAndPlay(item, TrackInfo2.empty());
					return;
				}

				pendingItem = item;

				TrackInfoCallback listener = new Radio197093_TrackInfoCallback(this, item);

				// Asset tracks are read from the APK assets and other tracks remotely. Each sets
				// pendingTask so that cancelling the dialog or destroying the activity can stop
				// it.
				if(item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try {
						String track = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The folder prefixes the asset path. For example, folder "music" and URL
						// "a.mp3" open "music/a.mp3".
						if(folder != null && !"".equals(folder)) track = folder + "/" + track;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(track)});
					} catch(IOException e) {
						e.printStackTrace();

						// If the asset cannot be opened, the pending state is cleared and the
						// dialog opens with empty info.
						pendingTask = null;
						pendingItem = null;

						if(handler != null) {
							handler.post(new Radio197093_TrackInfoReadyTask(this, item));
						}
					}
				} else {
					RemoteInfoTask task = new RemoteInfoTask(listener);
					pendingTask = task;
					task.execute(new String[]{item.uri});
				}
				return;
			}

			// With no pending item, as after recreation without one, the progress dialog is
			// removed and a toast says so. The removal is posted so that it runs after prepare
			// returns.
			if(handler != null) {
				handler.post(new Radio197093_TrackInfoFailedTask(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Continue setting the sound once the storage permission has been granted.
	 *
	 * @param requestCode  Identifies the request; defined locally.
	 * @param permissions  Requested permissions.
	 * @param grantResults Result codes for the permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Maps the request code back to a RingtoneManager type. An empty grantResults, as after an
		// interrupted request, counts as denied. The pending values are cleared in every case.
		int target = -1;

		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					target = RingtoneManager.TYPE_RINGTONE;
				}
				break;

			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					target = RingtoneManager.TYPE_NOTIFICATION;
				}
				break;

			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					target = RingtoneManager.TYPE_ALARM;
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The index comes from pendingPermissionExtra, which was stored when the request started.
		if(target != -1) setRingtone(pendingPermissionExtra, target);
		pendingPermissionRequest = -1;
		pendingPermissionExtra = -1;
	}

	/**
	 * Reload the playlist if it was changed while this activity was stopped.
	 */
	@Override
	protected void onRestart() {
		// Checks whether the playlist manager changed the playlist while this screen was stopped.
		// EXPANDED rebuilds the playlist, and SAVED reloads it if it is up to 24 hours old.
		super.onRestart();

		if(playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Radio197093_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Do stuff when this activity resumes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Note that the configuration is being retained across a configuration change.
	 *
	 * @return The object returned by the parent.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Lets onPause and onRetainCustomNonConfigurationInstance tell a configuration change from
		// a normal pause.
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save activity state in case it gets terminated.
	 *
	 * @param savedInstanceState Bundle to save the state in.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The keys written here must match those read in onCreate, including "LastBad7Html".
		super.onSaveInstanceState(savedInstanceState);

		// Item whose track info is being retrieved
		if(pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		// Save the scroll position of the track info dialog
		if(trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		// Text metadata values
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Refresh action
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);

		// Playlist
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Status
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Bind to the audio service and register the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		// The player type preference is read on every start.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the player if necessary
		if(!audioServiceBound && !bindRequested) {
			// bindRequested stops a second bind while the first is still connecting.
			bindRequested = true;
			Intent audioIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if(!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receiver
		if(audioServiceReceiver == null) {
			// Each receiver is registered only while its field is null. onStop unregisters it and
			// sets the field back to null, so registrations stay paired.
			IntentFilter audioServiceFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		// Listen for broadcasts from the ring tone setting service
		if(setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		// Listen for broadcasts from the playlist manager
		if(playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio197093.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197093.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197093.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Update the time indicator and the buttons from the player state
		updatePlayerUi();
	}

	/**
	 * Unbind from audio services, unregister receivers, save the playlist.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the current playlist unless the playlist manager is busy with it
		if(playlistExpandable && !Radio197093_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Kill the cache syncing process if running
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from audio service
		if(audioServiceBound || bindRequested) {
			// bindRequested is reset together with the binding so that onStart binds again.
			unbindService(audioConnection);
			audioServiceBound = false;
			bindRequested = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		// Unregister broadcast receivers
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The position updater starts again once the service is bound again.
		if(timeView != null) {
			timeView.removeCallbacks(positionUpdater);
		}

		// The views are looked up again after a restart. Clearing titleView also makes
		// updatePlayerUi refresh the title.
		titleView = null;
		seekBar = null;

		// Animated refresh icon
		stopRefreshAnimation();
	}

	/**
	 * React to change in toolbar color
	 *
	 * @param swatchPrimaryColor   Primary color of the toolbar, or -1.
	 * @param swatchTitleTextColor Title text color of the toolbar.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchTitleTextColor) {
		// -1 means the swatch gave no primary color, so the control background keeps its color.
		if(swatchPrimaryColor != -1) {
			toolbarColor = swatchPrimaryColor;

			LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControlLayout != null) musicControlLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(swatchTitleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String result = intent.getAction();

			if(!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(result)) {
				"com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(result);
			}
		}
	}

	/**
	 * Listener for local broadcasts from the PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String result = intent.getAction();
			boolean assignPlaylist = false;

			// assignPlaylist is decided before playlist is replaced, so isSameAs compares the
			// service's list against the playlist shown until now.
			if("com.seltetra.radios.de.elsalvador.Radio197093.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(result)) {
				// Replace the audio service playlist only if it has none or the same one
				if(audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					assignPlaylist = true;
				}

				// A loaded or expanded playlist starts with the stored repeat mode (OFF when none is
				// stored) and the shuffle mode from getPlaylistMode.
				String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist otherPlaylist = Radio197093_PlaylistManager.getCurrentPlaylist();
				if(otherPlaylist != null) {
					playlist = otherPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					// Saving straight after loading rewrites the file with the repeat and shuffle
					// modes just set.
					savePlaylist();

					if(assignPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlayerUi();

					if(audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						stopTimeBlinker();
					}
				}
				return;
			}

			// When no saved playlist could be loaded, it is rebuilt from the resources.
			if("com.seltetra.radios.de.elsalvador.Radio197093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(result)) {
				expandPlaylist();
				return;
			}

			if("com.seltetra.radios.de.elsalvador.Radio197093.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(result)) {
				// Replace the audio service playlist only if it has none or the same one
				if(audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					assignPlaylist = true;
				}

				String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist otherPlaylist = Radio197093_PlaylistManager.getCurrentPlaylist();
				if(otherPlaylist != null) {
					playlist = otherPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					if(assignPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh animation stops even if the manager provided no playlist.
				stopRefreshAnimation();
				return;
			}

			if(!"com.seltetra.radios.de.elsalvador.Radio197093.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(result)
				&& "com.seltetra.radios.de.elsalvador.Radio197093.PlaylistManager.broadcast.ERROR".equals(result)) {
				String statusName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");

				if(statusName != null) {
					// The STATUS extra must be a PlaylistStatus name. An unknown name makes
					// valueOf throw IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;

						default:
							return;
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

	/**
	 * Update UI controls when AudioService triggers one of the broadcast events.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String result = intent.getAction();

			// Do not change anything if this is not the actively playing playlist
			if(!isPlayingThisPlaylist()) return;

			// State has changed, update controls
			if("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(result)) {
				String stateName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name. A missing extra makes valueOf
				// throw NullPointerException, and an unknown name throws IllegalArgumentException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
					case Preparing:
						if(audioService != null) setTrackTitle(audioService.getNowPlayingText());

						updateControls(true);
						startTimeBlinker();

						if(seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updateControls(false);
						startTimeBlinker();

						// Clear track information
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// The title is cleared unless it already shows the no_track
							// placeholder.
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlayerUi();
						updateControls(true);
						startTimeBlinker();
						break;

					case Paused:
						updateControls(false);
						stopTimeBlinker();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				updateCacheState();
				return;
			}

			// Position changed, update time indicator
			if("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(result)) {
				if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
				if(seekBar != null) {
					int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}

				int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
				return;
			}

			// Now playing text changed, update the track title
			if("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(result)) {
				String nowPlayingText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows the no_track placeholder. A text arriving while
				// the player is stopped is blanked, so no stale title stays on screen.
				if(nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// If the player is stopped, don't show an obsolete title
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
				return;
			}

			// General error response
			if(!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(result)
				&& "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(result)) {
				// A null error message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				if(errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	// Runs the cache sync task again, in place of one still running
	private void updateCacheState() {
		if(cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Brings each playlist item's cache state into line with the files on disk and the player's
	 * state. activity must be set before execute, because doInBackground reads it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio197093 activity;

		// Sync the cache states of the playlist items with the cache service
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService audioCacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			boolean mutated = false;    // Set to true if the cache is modified and the list needs to be refreshed

			if(currentPlaylist != null && audioCacheService != null) {
				// A kept or downloaded file is trusted only when storage is mounted and the file
				// exists. Otherwise its keep flag or state is reset.
				boolean onWiFi = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				boolean playOnDownload = NetworkState.isAvailable();

				if(audioService != null) {
					boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = currentPlaylist.size();
					// Each loop checks isCancelled, so onStop's cancel ends the walk early.
					for(int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if(item == null) continue;

						String uri = item.uri;
						boolean playing = item.isSameAs(currentItem);

						if(audioCacheService.contains(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if(cacheItem.cached) {
								// Clear the keep state if the file is gone
								if(!(onWiFi && activity.isCachedFileExisting(cacheItem.fileName))) {
									audioCacheService.setDownloaded(uri, false);
									mutated = true;
								}
							} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Keep downloaded files that exist, reset the others
								if(onWiFi && activity.isCachedFileExisting(cacheItem.fileName)) {
									audioCacheService.setDownloaded(uri, true);
								} else {
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}

								mutated = true;
							}

							// Resume download if state is QUEUED, or stop items that are no longer playing
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads resume only with a network, and never for live
							// streams. A PLAYING or STREAMING mark on any item that is not the
							// service's current track becomes STOPPED.
							if(playOnDownload && state == CacheItem.CacheState.QUEUED) {
								if(item.isDownloadable() && !item.type.isLiveStream()) {
									audioCacheService.download(item.uri);
								}
							} else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!sameList || !playing)) {
								audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								mutated = true;
							}
						}

						// Update playing/paused/streaming state of the current item
						if(sameList && playing) {
							// The current item's cache state follows the service: STREAMING or
							// PLAYING while it plays, PAUSED when paused. Any other player state
							// leaves the item unchanged and unmarked.
							if(audioService.isPlaying()) {
								if(audioService.isStreaming()) {
									audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								} else {
									audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
							} else {
								if(!audioService.isPaused()) {
									continue;
								}
								audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
							}
							mutated = true;
						}
					}
				} else {
					// Without the audio service nothing is playing
					int itemCount = currentPlaylist.size();
					// Without a service nothing can be playing, so only the keep and downloaded
					// states are checked.
					for(int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if(item == null) continue;

						String uri = item.uri;
						if(audioCacheService.contains(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if(cacheItem.cached) {
								if(onWiFi && activity.isCachedFileExisting(cacheItem.fileName)) {
									continue;
								}
								audioCacheService.setDownloaded(uri, false);
							} else {
								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if(onWiFi && activity.isCachedFileExisting(cacheItem.fileName)) {
									audioCacheService.setDownloaded(uri, true);
								} else {
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							mutated = true;
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(mutated);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object object) {
			// The list is redrawn only if something changed and the task was not cancelled.
			Boolean mutated = (Boolean) object;

			// Inform the adapter only if there were changes
			if(!isCancelled() && mutated.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
