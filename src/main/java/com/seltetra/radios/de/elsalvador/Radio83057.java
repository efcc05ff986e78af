/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and track cache state through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or obtained from
 * Radio83057_PlaylistManager through LOAD and EXPAND intents, whose results come back as local
 * broadcasts handled by PlaylistManagerReceiver. Broadcasts from the audio service update the
 * title, seek bar, clock and play/pause buttons, and a runnable polls the position once a second
 * while playing. Context-menu and options-menu actions send intents to the services, share text,
 * open the track info dialogs (id 3 fetches, id 2 displays) or set ringtones after a chain of
 * permission requests. onStart binds both services and registers three receivers, and onStop
 * unbinds and unregisters each of them.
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
 * context-menu listener for the list adapter, so every row action comes back into the methods
 * below.
 */
public class Radio83057 extends AndromoActivity implements View.OnClickListener, 
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * with the "material" key.
	 */
	private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

	protected LinearLayoutManager layoutManager;
	/**
	 * Looked up in onCreate without a null check, and several methods dereference it directly, so
	 * the audio_main layout must contain R.id.recycler.
	 */
	protected RecyclerView recyclerView;

	// Services and receivers:
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and onStop or a disconnect; playTrackAt binds again
	 * when this is false.
	 */
	private boolean playerBound = false;
	/**
	 * Set before bindService so a second onStart cannot issue another bind while the first
	 * connection is still pending; onStop unbinds when either this or playerBound is set.
	 */
	private boolean playerBinding = false;
	private AudioCacheService audioCacheService;
	/**
	 * Holds the return value of bindService, so it turns true as soon as the bind request is
	 * accepted, before the connection callback runs.
	 */
	private boolean cacheBound;

	/**
	 * Local broadcasts only reach receivers in this process; all three receivers register here in
	 * onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one cache sync task is kept; updateCacheState cancels the old one before starting a
	 * new one, and onStop cancels it.
	 */
	private CacheSyncTask pendingLoadTask;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	private Playlist playlist;
	private CacheSession cacheServiceRef;

	/** Controls */
	private TextView timeCurrentView;
	/**
	 * Cached view; cleared in onStop and playTrackAt so that updatePlaybackUi, which only sets the
	 * title while this is null, refreshes the title next time.
	 */
	private TextView trackTitleView;

	/**
	 * Looked up lazily by the broadcast receiver and resetProgress, and cleared in onStop; the
	 * progress runnable falls back to the clock view when it is null.
	 */
	private SeekBar seekBar;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the instance state and compared with the no_track string to decide whether to blank the
	 * title on stop.
	 */
	private String statusText;
	/** Track to play automatically once the service is bound */
	private int autoPlayTrack = -1;
	/** Play the first track once the service is bound */
	private boolean pendingRefresh;

	/**
	 * Play and pause buttons swap visibility in updatePlayPauseButtons; stop is always visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/** Show/hide the track info dialog */
	boolean showingTrackInfo;
	/** Last bad metadata HTML, so we don't keep fetching it for the same URI */
	volatile String lastBadHtml;

	/** TrackInfo text: */
	String trackInfoTitle;
	/**
	 * Artist, album and year are cleared by showTrackInfo, so their dialog sections only show when
	 * restored from saved state with text.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/** Station index used for the share text */
	int stationId = -1;

	/** View holding the track info */
	private View trackInfoView;
	/**
	 * Last item for which we were getting metadata. Used to recover 
	 * from screen orientation changes.
	 */
	AudioItem trackInfoItem;

	/** Asynchronously fetch track info */
	TrackInfoTask cacheTask;

	/** Scroll position of the track info dialog */
	int trackInfoScrollY;

	/** Are we expandable? */
	private boolean playlistExpandable;
	/** Do we need an action item for refresh? */
	private boolean refreshNeeded;
	/** Start the refresh progress once the menu item is ready */
	private boolean progressActive;
	/** menu item for refresh */
	private MenuItem refreshMenuItem;

	/** Permission info */
	private int pendingPermissionType = -1;
	/**
	 * Pairs with pendingPermissionType; both are -1 when no ringtone request is in progress, and
	 * they carry the request across the system settings screen and the permission prompt.
	 */
	private int pendingPermissionTrack = -1;

	/** State info */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Dark muted color from the toolbar swatch, used as the background of the control bar.
	 */
	private int toolbarColor;

	/**
	 * Reused by showToast so that repeated shuffle or repeat toggles replace the visible text
	 * instead of queuing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Tint for the control icons and text; applyThemeColor replaces it, and the toolbar variant is
	 * derived from it there.
	 */
	private int themeColor = 0xdfffffff;
	private int toolbarThemeColor = 0xdfffffff;
	/**
	 * These flags gate both the context-menu entries built in onCreateItemContextMenu and their
	 * handling in onContextItemSelected; with the values set here only sharing is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is shown or removed.
	 */
	private boolean shareVisible = true;

	/**
	 * Toggled by every blink tick, so the clock alternates between visible and invisible while
	 * paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it from
	 * task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/** Runnable to update the playback progress */
	private Runnable progressUpdater = new Runnable() {
		// Runs on the UI thread. A position of -1 from the service means none is known, shown as
		// 0:00. The runnable re-posts itself after one second only while the service reports
		// playing, so the chain ends by itself on pause or stop; updatePlaybackUi starts it again.
		// It posts through the seek bar when one is cached and through the clock view otherwise.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// re-queue ourselves to be run again in 1 second
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L); 
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					// re-queue ourselves to be run again in 1 second
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L); 
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the clock between visible and invisible; stopProgressBlink stops the timer
	 * and forces the clock visible so it is never left hidden.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Set theme colors.
	 * 
	 * newThemeColor Theme color or -1 to use the theme's default.
	 */
	private void applyThemeColor(int newThemeColor) {
		// A value of -1 means "use the theme default": the text color of the context themed with
		// the toolbar_theme attribute. When that attribute resolves to 0 the previous themeColor
		// is kept.
		if (newThemeColor == -1) {
			int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
				themeColor = color;
			}
		} else {
			themeColor = newThemeColor;
		}

		// Update the Toolbar color to match the theme color 
		toolbarThemeColor = themeColor;
		// Without a toolbar theme the toolbar color equals themeColor; otherwise the accent color
		// of the themed context is taken, with themeColor passed to getAccentColor as well.
		int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			toolbarThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), 
					themeColor);
		}

		// Each control is looked up by id and tinted only if present, so layouts that omit a
		// control still work.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = 
				(TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	//
	// AudioListAdapter.ItemClickListener:
	//

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored instead of
		// being passed to playTrackAt.
		if (position < 0) {
			return;
		}
		playTrackAt(position);

		// Analytics
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Shows the track info dialog for the given item, in the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Clearing the task and pending item first marks the lookup as finished, so
		// onSaveInstanceState no longer saves the item and a cancel of the progress dialog does
		// nothing. The dialog work itself is posted to the handler because task callbacks can
		// arrive off the UI thread.
		cacheTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					/* Remove this in case we're already showing it */
					removeDialog(3);
					// The shared empty instance is compared by identity and treated the same as
					// null: no stream metadata.
					if (info != null && info != TrackInfo2.empty()) {
						String newline = 
								System.getProperty("line.separator");
						// With a song title the dialog title becomes the item title, an empty
						// line, then the song title; without one it is the item title alone.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + 
									newline + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds a block of lines joined by the platform line separator: online
						// when status is non-zero and offline when it is 0, then current and
						// unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = 
								getString(info.status != 0 
										? R.string.metadata_status_online 
										: R.string.metadata_status_offline) + newline + 
								getString(R.string.metadata_current_listeners, 
								info.currentListeners, info.uniqueListeners) + newline + 
								getString(R.string.metadata_peak_listeners, 
								info.peakListeners) + newline + 
								getString(R.string.metadata_max_listeners, 
								info.maxListeners) + newline + 
								getString(R.string.metadata_bitrate, 
								info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog(2) builds the dialog the first time through onCreateDialog, and
					// onPrepareDialog then fills its views from the trackInfo fields set above.
					showDialog(2);
					// A live stream that produced no metadata has its URI recorded, so the next
					// info request for the same URI skips the network lookup and shows the dialog
					// at once.
					if (isNewTrackInfo(item.uri) && item.type.isLiveStream()
							&& (info == null || info == TrackInfo2.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * A null URI is never new. Example: after a stream at URI u returned no info, lastBadHtml is u
	 * and isNewTrackInfo(u) returns false.
	 */
	private boolean isNewTrackInfo(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Reads the cache service field once into a local because the sync task calls this from a
	 * background thread. It returns false while the cache is unbound or the path is null or empty,
	 * and otherwise checks the file at the path the cache service maps the name to.
	 */
	private boolean isFilePresent(String path) {
		AudioCacheService cache = audioCacheService;
		return cache != null && path != null && path.length() > 0 
				&& new File(cache.getFilePath(path)).exists();
	}

	//
	// AudioListAdapter.ContextMenuListener:
	//
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		// Each entry's item id is the track index and its group id the action code, which
		// onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
		// sound, 4 share.
		if (playlist == null || !playlist.isValidIndex(itemIndex)) {
			return;
		}
		AudioItem item = playlist.getItem(itemIndex);
		if (item != null) {
			/** Set context menu title to track title */
			menu.setHeaderTitle(item.title);
			/** Track Info */
			menu.add(6, itemIndex, 0, 
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also requires a telephony-capable device, which isCellularPhone
		// checks.
		if (ringtoneAllowed && isCellularPhone()) {
			menu.add(1, itemIndex, 0, 
					R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, itemIndex, 0, 
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, itemIndex, 0, 
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, itemIndex, 0, 
					R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio83057_activity_title);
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
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return activityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			Intent data) {
		// Request code 50 is the one requestWriteSettingsPermission passes when it opens the
		// system write-settings screen.
		switch (requestCode) {
		case 50:
			// Part of requestWriteSettingsPermission
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					// Get leftover values from the original request
					requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				// User chose not to grant permission
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() { 
		super.onBackPressed(); 
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		// Dispatches on the clicked view's id; play, pause and stop only act while the audio
		// service is bound.
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service is given this playlist before the intent is sent, so the TRACK_INDEX
				// extra refers to this list; the index is the playlist's current one, or 0 without
				// a playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, 
						this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", 
						trackIndex);
				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 
						3);
				startService(intent);

				// Analytics
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), 
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, previous and next go through the service;
			// otherwise only the local current index moves and the list is redrawn so the
			// highlighted row follows.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), 
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), 
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as shuffled, so this tap switches it back to
			// SEQUENTIAL.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, 
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a playlist the
			// mode is taken as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode rMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (rMode) {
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
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index set when the menu was built, and the group id
		// selects the action.
		int itemIndex = item.getItemId();
		String trackError = "";
		if (itemIndex == -1) {
			// No adapter position, default to the base class.
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		Intent shareIntent = null;
		switch (group) {
		// Ringtone, notification and alarm follow one path: with write-settings access the storage
		// permission step runs next, otherwise the user is first sent to the system settings
		// screen. When the matching flag is off the case breaks and the selection is still
		// reported as handled.
		case 1: 
			// Ringtone
			if (!ringtoneAllowed) {
				break;
			}
			if (canWriteSettings()) {
				requestRingtonePermission(1, itemIndex);
			} else {
				requestWriteSettingsPermission(1, itemIndex);
			}
			return true;
		case 2: 
			// Notification
			if (!notificationAllowed) {
				break;
			}
			if (canWriteSettings()) {
				requestRingtonePermission(2, itemIndex);
			} else {
				requestWriteSettingsPermission(2, itemIndex);
			}
			return true;
		case 3: 
			// Alarm
			if (!alarmAllowed) {
				break;
			}
			if (canWriteSettings()) {
				requestRingtonePermission(3, itemIndex);
			} else {
				requestWriteSettingsPermission(3, itemIndex);
			}
			return true;

		case 4:
			// Share
			if (!shareAllowed) {
				break;
			}
			// Share uses describeItem's text; when the item yields nothing, the text falls back to
			// listening_to with the station name.
			if (this.playlist != null) {
				AudioItem track = this.playlist.getItem(itemIndex);
				if (track != null) {
					String shares = describeItem(track);
					if (shares.length() == 0) {
						shares = getString(R.string.listening_to, 
								StationNames.getName(this, stationId));
					}
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shares);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}

			if (shareIntent != null) {
				this.startActivity(shareIntent);
				return true;
			}
			break;
		// Storing the item before showDialog(3) lets onPrepareDialog find it and start the lookup,
		// and lets onSaveInstanceState keep it across recreation.
		case 6:	// Track Info
			if (this.playlist != null) {
				AudioItem track = this.playlist.getItem(itemIndex);
				if (track != null) {
					track.type.isLiveStream();
					/* Retain the item, so we can recover it if the 
					 * app resets, and call showDialog() which will 
					 * call onCreateDialog() and then onPrepareDialog()
					 */
					trackInfoItem = track;
					showDialog(3);
				}
			}
			return true;
		// Download then play: only for downloadable tracks that are not live streams. A PLAY
		// intent is wrapped in a PendingIntent and handed to the cache, which fires it once the
		// file is cached.
		case 11: 
			// Download and play
			if (this.playlist != null) {
				AudioItem track = this.playlist.getItem(itemIndex);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// The play intent and the playlist-load intent each get a request code from
					// their own IdGenerator.next() call.
					int pendingCode = IdGenerator.next();
					Playlist playlist = 
							Radio83057.this.playlist;
					String trackTitle = track.title;

					/* Intent that plays the track once it is cached */
					Intent playIntent = 
							new Intent(
							"com.seltetra.radios.de.elsalvador.audio.action.PLAY", 
							null, this, AudioService.class);
					playIntent.putExtra(
							"com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", 
							itemIndex);
					playIntent.putExtra(
							"com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 
							3);

					/* For recreating the playlist */
					if (playlist != null) {
						playIntent.putExtra(
								"com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", 
								playlist.id);
					}

					playIntent.putExtra(
							"com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", 
							Radio83057_PlaylistManager.getPackagePrefix());

					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra(
								"com.seltetra.radios.de.elsalvador.extra.TITLE", 
								trackTitle);
					}

					/* We may need to reload a playlist that was cleared from memory */
					Intent loadPlaylist = Radio83057_PlaylistManager.
							createLoadPlaylistIntent(
							this, 
							"Radio83057_playlist.json");
					playIntent.putExtra(
							"com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", 
							PendingIntent.getService(this, 
							IdGenerator.next(), loadPlaylist, 0));

					PendingIntent pending = 
							PendingIntent.getService(this, pendingCode, 
							playIntent, 0);
					if (pending == null) {
						Toast.makeText(this, 
								R.string.error_unable_to_start_audio_service, 
								Toast.LENGTH_LONG).show();
						return true;
					}
					// With the cache service bound the download is requested directly; otherwise
					// the same request is sent as a DOWNLOAD intent with the autoplay extras,
					// which starts the cache service if needed.
					if (audioCacheService != null) {
						audioCacheService.download(track.uri, 
								false, true, pending);
					} else {
						Intent downloadIntent = 
								new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", 
								null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra(
								"com.seltetra.radios.de.elsalvador.extra.FROM_URI", track.uri);
						downloadIntent.putExtra(
								"com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
						downloadIntent.putExtra(
								"com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pending);
						startService(downloadIntent);
					}

					// Analytics
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		// Enqueue download: same eligibility as download-and-play, but the AUTOPLAY extra is false
		// and no play intent is attached.
		case 12: 
			// Enqueue download
			if (this.playlist != null) {
				AudioItem track = this.playlist.getItem(itemIndex);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(track.uri);
					} else {
						Intent downloadIntent = new Intent(
								"com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", 
								null, this.getApplicationContext(), 
								AudioCacheService.class);
						downloadIntent.putExtra(
								"com.seltetra.radios.de.elsalvador.extra.FROM_URI", track.uri);
						downloadIntent.putExtra(
								"com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					return true;
				}
			}
			return true;
		case 13: 
			// Cancel download
			if (this.playlist != null && audioCacheService != null) {
				AudioItem track = this.playlist.getItem(itemIndex);
				if (track != null) {
					audioCacheService.cancelDownload(track.uri);
					return true;
				}
			}
			return true;
		case 14:
		case 15:
			// Play
			playTrackAt(itemIndex);

			// Analytics
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16: 
			// Pause
			if (audioService != null && this.playlist != null && 
					this.playlist.isSameAs(audioService.getPlaylist()) && 
					this.playlist.isPlayable(itemIndex)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), 
						null, this, audioService.getClass());
				startService(pauseIntent);
				return true;
			}
			return true;
		case 17: 
			// Stop
			if (audioService != null && this.playlist != null && 
					this.playlist.isSameAs(audioService.getPlaylist()) && 
					this.playlist.isPlayable(itemIndex)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass());
				startService(stopIntent);
				return true;
			}
			return true;
		case 18: 
			// Remove
			if (audioService != null && this.playlist != null) {
				boolean remove = false;
				if (this.playlist.isSameAs(audioService.getPlaylist()) && 
						this.playlist.isPlayable(itemIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					// Removing the playing item? Stop playing.
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setCount(this.playlist.getUri(itemIndex), 0);
					}
					remove = true;
				} else if (audioCacheService != null) {
					audioCacheService.setCount(this.playlist.getUri(itemIndex), 0);
					remove = true;
				}
				if (remove) {
					RecyclerView.Adapter adapter = 
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		case 19: 
			// Delete file
			if (this.playlist != null) {
				AudioItem track = this.playlist.getItem(itemIndex);
				if (track != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFile(track.uri);
					} else {
						Intent deleteIntent = new Intent(
								"com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, 
								this.getApplicationContext(), 
								AudioCacheService.class);
						deleteIntent.putExtra(
								"com.seltetra.radios.de.elsalvador.extra.FROM_URI", track.uri);
						startService(deleteIntent);
					}
					return true;
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		// Reached when a case breaks, either because its feature flag is off or because sharing
		// produced no intent; the selection still counts as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched before anything below can register receivers; onStart uses it for all three
		// receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio83057_activity_title);

		// Inflate the controls from the stub
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The control bar layout is inflated into the stub before the buttons are looked up below.
		// With NO_ID as the inflated id, the inflated root keeps its own id from the layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's size, so it can skip a full layout pass when the
		// adapter changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			this.stationId = StationNames.getDefaultIndex(this);
		}

		boolean pendingTrackInfo = false;
		// A saved trackInfoItem means a lookup was still running when the activity was destroyed;
		// pendingTrackInfo then makes the playlist load below accept a saved file of any age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				pendingTrackInfo = true;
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
				setTrackTitle(statusText);
			}

			progressActive = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh start, so recreating the activity, for
		// example on rotation, does not replay the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on every creation; only the playlist manager and service paths set or consume it
		// afterwards.
		pendingRefresh = false;

		// When the manager is already loading or expanding, no new request is made; the result
		// arrives later as a broadcast to the receiver registered in onStart. Without saved state
		// the expandable flag is computed fresh, since otherwise it was restored above.
		if (Radio83057_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Make sure to set refreshNeeded so the menu item is shown.
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Radio83057_track_types, R.array.Radio83057_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio83057_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio83057_track_types, R.array.Radio83057_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Load the saved playlist, without a maximum age if we are 
				// restoring the track info.
				loadPlaylist(pendingTrackInfo || showingTrackInfo ? 0L : 24 * 3600 * 1000L);
			} else {
				// A non-expandable playlist is built at once from four parallel resource arrays
				// (files, titles, descriptions, types) and shown straight away, with no manager
				// round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio83057/radio_playlist_416339_432666_83057";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, 
						R.array.Radio83057_track_files,
						R.array.Radio83057_track_titles, 
						R.array.Radio83057_track_descriptions,
						R.array.Radio83057_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is the playlist's owner, and an identical expression appears in
				// expandPlaylist.
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshAdapter();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = 
				(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		WindowManager windowManager = 
				(WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Applies the default theme color last, once the inflated controls exist to be tinted.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2: 
			// Inflate track info layout and store it for later use in onPrepareDialog()
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Both OK and cancel clear showingTrackInfo, so onSaveInstanceState
							// stops saving the dialog for restoration and onPrepareDialog stops
							// filling it.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).
					create();
			break;
		case 3:	
			// Progress while getting track info:
			ProgressDialog pdialog = new ProgressDialog(this);
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel only acts while a lookup task exists: it stops the task and forgets
					// the item so its callback cannot open the info dialog. Removing dialog 3
					// makes the next showDialog(3) build a fresh one.
					if (cacheTask != null) {
						// Cancel the task
						cacheTask.cancel(true);
						cacheTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = pdialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the action bar with its icon when visible, and removed
		// from the menu otherwise.
		if (shareVisible) {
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

		// The refresh item is kept only for expandable playlists; progressActive means a refresh
		// started before the menu existed, so the progress view is started now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressActive) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = 
				(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// The lookup task is cancelled so its callback cannot show dialogs on a destroyed
		// activity, and the blinker is stopped so it no longer toggles the clock.
		if (cacheTask  != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		trackInfoItem = null;
		progressBlinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		switch (item.getItemId()) {
		case R.id.share:
			// The share text prefers the service's now-playing text plus the current item's
			// shareable URI. Example: now-playing "Song" with a shareable URI gives
			// listening_to("Song"), a space, then the URI. Without a track it describes the
			// playlist's current item, and the last fallback is the station name.
			String shares = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && 
						!title.equals(getString(R.string.no_track)))	{
					shares = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					if (shares.length() > 0) {
						shares += " ";
					}
					shares += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shares = describeItem(playlist.getCurrentItem());
			}

			if (shares.length() == 0) {
				shares = getString(R.string.listening_to, 
						StationNames.getName(this, stationId));
			}

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shares);
			startActivity(sharingIntent);
			handled = true;
			break;
		// The shuffle options leave handled false, so the base class also receives the item after
		// the mode is set.
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(shuffleMode, null);
			break;
		// Repeat options only count as handled when a playlist exists; otherwise the base class
		// gets the item.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, 
					R.string.no_current_track, 
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved first, so refreshAdapter can scroll back to it after the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();

			// Analytics
			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}

		boolean defaultHandled = false;
		if (!handled) {
			defaultHandled = super.onOptionsItemSelected(item);
		}
		return handled || defaultHandled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the scroll position and playback index in preferences before
		// the activity can be stopped.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView textView;
		ScrollView scrollView;
		View heading;
		View line;

		switch (id) {
		case 2:
			// Nothing is filled when the dialog is not marked as shown or its view was never
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			// Track title
			textView = 
					(TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 
						? trackInfoTitle 
						: getString(R.string.track_has_no_title));
			}

			// Artist
			heading = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			textView = 
					(TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// Album
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = 
					(TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// Year
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = 
					(TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// Shoutcast:
			heading = 
					trackInfoView.findViewById(R.id.shoutcast_heading);
			line = 
					trackInfoView.findViewById(R.id.shoutcast_line);
			textView = 
					(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			/* Description */
			heading = 
					trackInfoView.findViewById(R.id.description_heading);
			line = 
					trackInfoView.findViewById(R.id.description_line);
			textView = 
					(TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// Restore the scroll position
					scrollView = 
							(ScrollView)trackInfoView.
							findViewById(R.id.scrollview);
					if (scrollView != null) {
						final ScrollView scroll = scrollView;
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			break;

		case 3:
			// Dialog 3 starts the lookup each time it is shown. Without an item, for example after
			// state was lost, an error runnable is posted instead.
			final AudioItem item = trackInfoItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Radio83057ErrorRunnable(this));
				}
				break;
			}
			// Live streams use StreamInfoTask unless their URI already gave no metadata, in which
			// case the info dialog opens at once with empty info.
			boolean isLive = item.type.isLiveStream();
			if (isLive) {
				if (isNewTrackInfo(item.uri)) {
					trackInfoItem = item;
					StreamInfoTask task = new StreamInfoTask(
							new Radio83057AudioLoadListener(this, item));
					cacheTask = task;
					task.execute(new String[] {item.uri});
				} else {
					showTrackInfo(item, TrackInfo2.empty());
				}
				break;
			}
			trackInfoItem = item;
			final TrackInfoCallback callback = new Radio83057TrackInfoCallback(this, item);
			// Asset files are opened through the asset manager, with the playlist folder
			// prepended: folder "music" and URI "a.mp3" give "music/a.mp3". If opening fails, the
			// lookup is dropped and the info runnable is posted directly for the item.
			if (item.isAsset()) {
				AssetInfoTask assetInfoTask = 
						new AssetInfoTask(callback);
				cacheTask = assetInfoTask;
				try {
					String assetPath = item.uri;
					String folder = playlist != null ? playlist.folder : null;
					if (folder != null && !"".equals(folder)) {
						assetPath = folder + "/" + assetPath;
					}
					AssetFileDescriptor afd = getAssets().openFd(assetPath);
					assetInfoTask.execute(afd);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					cacheTask = null;
					trackInfoItem = null;
					if (handler != null) {
						handler.post(new Radio83057ShowInfoRunnable(this, item));
					}
				}
			} else {
				// Other tracks are looked up from their URI by RemoteInfoTask.
				RemoteInfoTask task = new RemoteInfoTask(
						callback);
				cacheTask = task;
				task.execute(new String[] {item.uri});
			}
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
		// Request codes 1, 2 and 3 are the ringtone types that requestRingtonePermission passes as
		// request codes; each maps to the RingtoneManager type for the track saved in
		// pendingPermissionTrack.
		switch (requestCode) {
		case 1: // ringtone
			if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSelectedAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2: // notification
			if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSelectedAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3: // alarm
			if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSelectedAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, 
					grantResults);
			break;
		}
		// Reset regardless of whether the user granted the permission
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed here: an EXPANDED status expands again, and a
		// SAVED status reloads the saved file if it is under one day old.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status =
					Radio83057_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 3600 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change will recreate the activity; onPause clears the flag
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		/* Keep track of the item in case we are destroyed while we 
		 * are waiting for a callback that sets trackInfoTitle, etc. */
		if (trackInfoItem != null) {
			// Keys written here must match those read in onCreate, including "LastBad7Html"
			// exactly as spelled.
			savedInstanceState.putParcelable("GettingTrackInfo", 
					trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", 
				lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", 
				showingTrackInfo);
		/* Only save the scroll position while the track info dialog is shown */
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", 
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", 
				trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", 
				trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", 
				trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", 
				trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", 
				trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", 
				trackInfoDescription);

		/* Preserve progress display and refreshNeeded */
		savedInstanceState.putBoolean("StartProgressWhenActionReady", 
				progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", 
				refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", 
				playlistExpandable);
		savedInstanceState.putString("StatusText", 
				statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reads the preferred player type on every start, so a change made elsewhere takes effect
		// when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is skipped while bound or while a bind is pending; the START intent carries
		// player type 3, as do the intents this class sends to the service.
		if (!playerBound && !playerBinding) {
			playerBinding = true;
			Intent mediaPlayerIntent = new Intent(
					"com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
			mediaPlayerIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 
					3);
			bindService(mediaPlayerIntent, playerConnection, 
					Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null; onStop unregisters and nulls
		// them, so every start registers exactly one instance.
		if (audioServiceReceiver == null) {
			IntentFilter filter = 
					new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.seltetra.radios.de.elsalvador.Radio83057.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.seltetra.radios.de.elsalvador.Radio83057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.seltetra.radios.de.elsalvador.Radio83057.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.seltetra.radios.de.elsalvador.Radio83057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.seltetra.radios.de.elsalvador.Radio83057.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = 
					new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}
		// Uses whatever service reference is held at this point; on a first start it is still null
		// and nothing changes, and the connection callback calls this again once bound.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when no save or expansion is already running in the manager.
		if (playlistExpandable && !Radio83057_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (pendingLoadTask != null) {
			pendingLoadTask.cancel(true);
			pendingLoadTask = null;
		}

		// Unbinding while still binding also cancels the pending connection; the flags are reset
		// so the next onStart binds again.
		if (playerBound || playerBinding) {
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		// The cached title view and seek bar are dropped so they are looked up again, and the
		// refresh progress view is collapsed.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int darkMutedColor, 
			int lightMutedColor) {
		// A dark color of -1 means the swatch had none and the control bar keeps its background;
		// the light color goes to applyThemeColor, where -1 selects the theme default.
		if (darkMutedColor != -1) {
			toolbarColor = darkMutedColor;
			LinearLayout controlsLayout = 
					(LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(lightMutedColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// The track info helpers (Radio83057TrackInfoCallback, Radio83057ShowInfoRunnable) call these while they fill the info dialog's fields
	void cancelTrackInfoRequest() {
		// Forget the info task
		cacheTask = null;
	}

	void stopTrackInfoTimer() {
		// No lookup is pending any more
		trackInfoItem = null;
	}

	void updateTrackInfoText() {
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}

	// Runs the cache sync task again, in place of one still running
	private void updateCacheState() {
		// cancel(true) only asks the old task to stop: its loop checks isCancelled, and its
		// onPostExecute skips the redraw once cancelled.
		if (pendingLoadTask != null) {
			pendingLoadTask.cancel(true);
		}
		pendingLoadTask = new CacheSyncTask();
		// The task reads the playlist and both service references from this activity on its
		// background thread.
		pendingLoadTask.activity = this;
		pendingLoadTask.execute();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** Receives broadcasts from the AudioService and converts them to UI changes */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this activity's playlist, so another
			// screen's playback does not change these controls.
			if (!Radio83057.this.isPlayingThisPlaylist()) {
				return;
			}

			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = 
						intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title and resets the clock; Stopped clears the title
				// unless it already reads no_track; Playing refreshes the whole playback UI;
				// Paused starts the clock blinking.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopProgressBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopProgressBlink();
					if (statusText != null && 
							!statusText.equals(
							getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopProgressBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					// Blink the clock while paused
					startProgressBlink();
					break;
				default:
					break;
				}
				// After every state change the list is redrawn and a cache sync runs, so row
				// states follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				updateCacheState();

			} else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					// The seek position extra defaults to 0 when absent.
					int position = intent.getIntExtra(
							"com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra(
							"com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}

			} else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				// An empty title becomes no_track. While the service is stopped, a real title is
				// blanked unless the current status already reads no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && 
							!statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);

			} else if (!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action) 
					&& "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
				String error = 
						intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/** Receives broadcasts from the PlaylistManager */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches the playlist manager's results: LOADED and EXPANDED install the new
			// playlist, NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING ends the
			// refresh progress.
			String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.Radio83057.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old local one: the service adopts the new list only if it had none
				// or held this same list.
				boolean useServiceList = 
						audioService != null && 
						(audioService.getPlaylist() == null || 
						audioService.getPlaylist().isSameAs(playlist));

				// Repeat mode comes from preferences (OFF when never stored) and shuffle from
				// getPlaylistMode, because a loaded or expanded list does not keep the user's
				// current choices.
				String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = 
						Radio83057_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// A freshly loaded list is saved again; an expanded one is not, since the
					// expand request already asks the manager to save after expanding.
					savePlaylist();

					if (useServiceList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() 
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startProgressBlink();
					}
				}
			} else if ("com.seltetra.radios.de.elsalvador.Radio83057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When the saved playlist could not be loaded, it is rebuilt by expansion instead.
				expandPlaylist();
			} else if ("com.seltetra.radios.de.elsalvador.Radio83057.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean useServiceList = 
						audioService != null && 
						(audioService.getPlaylist() == null || 
						audioService.getPlaylist().isSameAs(playlist));

				String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = 
						Radio83057_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();

					if (useServiceList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The progress view is collapsed even when no new list was available.
				hideRefreshProgress();
			} else if (!"com.seltetra.radios.de.elsalvador.Radio83057.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action) 
					&& "com.seltetra.radios.de.elsalvador.Radio83057.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String s = intent.getStringExtra(
						"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
				if (s != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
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

	/**
	 * Hands the new playlist to the service, keeping the service's current 
	 * track and playback state when the service is playing the same list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Example: the service's list has current index 2 and is playing item X. If the new list
		// is the same playlist, X is searched in it, first as an item and then by URI; finding it
		// at index 5 makes 5 the new current index. The service's playback state is copied as
		// well.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = 
					audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.isLoggingEnabled();
				// If the service already holds the new list itself, the index is not carried
				// over. If its list is not the same playlist as the new one, the method returns
				// and the service keeps its own list.
				if (oldPlaylist != newPlaylist) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int newIndex = 
							oldPlaylist.getCurrentIndex();
					if (newIndex == -1 || 
							!AudioItem.areSame(oldPlaylist.getItem(newIndex), 
							audioService.getCurrentItem())) {
						AudioItem item = 
								audioService.getCurrentItem();
						if (item != null) {
							newIndex = newPlaylist.indexOf(item);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// An index of -1 from both searches fails this check, so the new list keeps
					// its own current index.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				newPlaylist.playbackState = 
						audioService.getState();
			}
			// The service always ends up holding the new list when it is bound, unless the early
			// return above kept its own list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later playlists are swapped into it, so scroll state and
		// listeners stay.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(
					this, this, this, playlist, 
					R.layout.audio_list_row_radio83057));
		} else {
			AudioListAdapter adapter = 
					(AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		updateCacheState();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the first fully visible row saved by saveListPosition, or to the top
			// when nothing was saved.
			int listPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}
		if (playlist != null && audioService != null) {
			// A pending autoplay track plays only when the service is active, or paused on a
			// different list; either way it is consumed. Without a bound service both the track
			// and pendingRefresh stay set for the service connection callback.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = 
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingRefresh) {
				boolean samePlaylist = 
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// Nothing was pending, so pendingRefresh is left as it is.
				return;
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Order of precedence: the stored PLAYLIST_MODE preference, then the local playlist's mode,
	 * then the service's, and SEQUENTIAL when none of these exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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

	private SharedPreferences getPrefs() {
		// These settings are stored under a fixed name, separate from the activity-private
		// preferences that hold the list position.
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", 
				Context.MODE_PRIVATE);
	}

	/**
	 * NO_POSITION, for example an empty list, is stored as 0. The playback state name and current
	 * track are written together with the scroll position.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listPosition = 
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == RecyclerView.NO_POSITION) {
				listPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listPosition);
					if (playlist != null) {
						editor.putString("playerState", 
								playlist.playbackState.name());
						editor.putInt("currentTrack", 
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist that isSameAs this one, whether or not it is
	 * playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && 
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The mode is written to the local list, the service's list and preferences, so a later load,
	 * expansion or restart picks it up.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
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
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service gets the repeat mode through its setter, the local list directly, and
	 * preferences keep it for lists loaded later.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/** Shows the message, reusing a single Toast */
	private void showToast(String message) {
		// A single Toast is created on first use and its text replaced each time.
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

	private void setTimeText(String text) {
		// The clock view is looked up lazily and cached; calls made before the control bar exists
		// do nothing.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void playTrackAt(int itemIndex) {
		if (playlist != null) {
			// The local index moves even when no service is bound, so the list highlight follows
			// the choice.
			playlist.setCurrentIndex(itemIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(itemIndex) : null;
		// Playback needs both a row in the adapter and a service reference. When not currently
		// bound, the play intent is also used to bind again, and the UI is updated later by the
		// connection callback.
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), 
					null, this, audioService.getClass());
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", 
					itemIndex);
			startService(intent);
			// Dropping the cached title view makes updatePlaybackUi rewrite the title for the new
			// track.
			trackTitleView = null;
			if (!playerBound) {
				playerBinding = true;
				bindService(intent, playerConnection, 
						Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setTrackTitle(String title) {
		// The text is stored even when the view is missing, so onSaveInstanceState keeps it and
		// onCreate shows it again.
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = 
					(TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private String getRingtoneTypeName(int type) {
		int nameId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		default:
			// Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted. Callers must map the
			// context-menu alarm code 3 to TYPE_ALARM before calling this.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		String eventName = "Radio".toLowerCase() + "_event";
		return eventName;
	}

	private boolean canWriteSettings() {
		// Write-settings access is a runtime grant only from API 23 (M); on older systems it is
		// always available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The manager's current playlist is set to an unexpanded one with the same path, source, modes
	 * and owner class name as onCreate builds; the intent then passes the four resource array ids
	 * and the file name, and asks for a save afterwards. The refresh progress stays until the
	 * EXPANDED broadcast or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.seltetra.radios.de.elsalvador.Radio83057.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), 
				Radio83057_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio83057/radio_playlist_416339_432666_83057";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio83057_PlaylistManager.
				setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Radio83057_track_files);
		intent.putExtra(
				"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Radio83057_track_titles);
		intent.putExtra(
				"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Radio83057_track_descriptions);
		intent.putExtra(
				"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Radio83057_track_types);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", 
				"Radio83057_playlist.json");
		intent.putExtra(
				"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);
		startService(intent);

		showRefreshProgress();
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.seltetra.radios.de.elsalvador.Radio83057.PlaylistManager.action.SAVE", 
				null, this, Radio83057_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", 
				"Radio83057_playlist.json");
		// The list is handed over through the manager's shared current playlist before the SAVE
		// intent is sent.
		Radio83057_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Returns an empty string for a null item or one with neither title nor URI, so callers can
	 * fall back to the station name.
	 */
	private String describeItem(AudioItem item) {
		String shares = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				// Examples: title "Song" with album "A" and artist "B" gives "Song (A, B)". With
				// only an artist it gives "Song (B)". Streamable items get " " plus their URI
				// appended. With no title the URI alone is used. A non-empty result is wrapped in
				// listening_to.
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum ||
						hasArtist ||
						hasYear) {
					shares = title + " (";
					if (hasAlbum) {
						shares += album;
						if (hasArtist) {
							shares += ", " + artist;
						}
						if (hasYear) {
							shares += ", " + year;
						}
					} else if (hasArtist) {
						shares += artist;
						if (hasYear) {
							shares += ", " + year;
						}
					} else if (hasYear){
						shares += year;
					}
					shares += ")";
				} else {
					shares = title;
				}
				if (item.hasShareableUri()) {
					if (shares.length() > 0) {
						shares += " ";
					}
					shares += item.uri;
				}
			} else {
				title = item.uri;
				if (title != null && title.length() > 0) {
					shares = item.uri;
				}
			}
		}
		shares = shares.length() > 0 ? getString(R.string.listening_to, shares) : shares;
		return shares;
	}

	private boolean isCellularPhone() {
		// A device without a TelephonyManager counts as a phone; otherwise any phone type except
		// NONE does.
		TelephonyManager tm = 
				(TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != 
				TelephonyManager.PHONE_TYPE_NONE;
	}

	private void requestWriteSettingsPermission(final int ringtoneType, 
			int itemIndex) {
		// The type and track are stored before the dialog so the result in onActivityResult can
		// resume the request.
		this.pendingPermissionType = ringtoneType;
		this.pendingPermissionTrack = itemIndex;
		String writeSettingsMessage = 
				getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				// The same listener serves both buttons: OK opens the system write-settings screen
				// for this package with request code 50, and any other button drops the pending
				// request.
				switch (button) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		};
		showPermissionDialog(writeSettingsMessage, onClick,
				new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	private void requestRingtonePermission(final int ringtoneType, 
			int itemIndex) {
		// The request is stored first because the permission answer arrives later in
		// onRequestPermissionsResult.
		this.pendingPermissionType = ringtoneType;
		this.pendingPermissionTrack = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, a dialog explains it and only OK triggers the
			// system request; otherwise the system prompt appears directly. Either way the
			// ringtone type doubles as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio83057.this,
									new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE
									},
									pendingPermissionType);
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				};
				showPermissionDialog(
						getString(
								R.string.file_save_permission_request), 
								onClick,
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialogInterface) {
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
									}
								});
				return;
			}
			ActivityCompat.requestPermissions(Radio83057.this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			return;
		}
		// With storage access already granted, codes 1, 2 and 3 map to the RingtoneManager types
		// and the pending request is cleared.
		switch (ringtoneType) {
		case 1:
			setSelectedAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setSelectedAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setSelectedAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private void setSelectedAsRingtone(int itemIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		// Setting a sound needs mounted external storage and a valid index; live streams cannot be
		// used, and a ringtone cannot be set on a device without telephony.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(
								(R.string.unable_to_set_live_stream),
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService receives the item, the playlist folder and the
						// RingtoneManager type; its result comes back through the RINGTONE_SET or
						// ERROR broadcasts.
						Intent intent = new Intent(this, 
								SetRingtoneService.class);
						intent.putExtra(
								"com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", 
								item);
						intent.putExtra(
								"com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", 
								playlist.folder);
						intent.putExtra(
								"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", 
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(
					(R.string.unable_to_set_no_external_storage), 
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void showPermissionDialog(String message, 
			DialogInterface.OnClickListener onClick, 
			DialogInterface.OnCancelListener onCancel) {
		// OK and cancel share one click listener, which tells them apart by the button argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * The manager loads the named playlist file and answers with a LOADED or NOT_LOADED broadcast;
	 * onCreate passes 0 or one day as the age limit, and onRestart one day.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.seltetra.radios.de.elsalvador.Radio83057.PlaylistManager.action.LOAD", 
				null, this, Radio83057_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", 
				"Radio83057_playlist.json");
		intent.putExtra(
				"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void showRefreshProgress() {
		// When the menu item does not exist yet, progressActive stays true so onCreateOptionsMenu
		// starts the progress view once the item is created.
		boolean hidden = refreshMenuItem == null;
		if (!hidden) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		// Remember to start the progress once the menu item exists
		progressActive = hidden;
	}

	private void hideRefreshProgress() {
		// Collapsing is skipped when no menu item exists, but the pending flag is cleared either
		// way.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	private void startProgressBlink() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	private void stopProgressBlink() {
		// Nothing is stopped before the clock view has been looked up, because the clock must be
		// made visible again at the same moment.
		if (progressBlinker != null && timeCurrentView != null) {
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// The seek bar is looked up lazily because onStop clears the cached one.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void updatePlaybackUi() {
		// Acts only when the service holds this playlist. The title is rewritten only when the
		// cached title view is null, that is after onStop or playTrackAt.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				// Set the time TextView
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				// Start the Runnable to update seekBar and timeCurrentView
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing pending callbacks first keeps a single progress chain running even
					// when this method is called repeatedly.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while playing this same playlist; in every other case play shows, so
		// exactly one of the two is visible.
		boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		// Show either the play or the pause button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private ServiceConnection playerConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, 
						IBinder service) {
					// The service comes from the binder's serviceReference. The UI is refreshed
					// and the clock starts blinking if the service is paused on this list.
					audioService = 
							(AudioService)((ServiceBinder)service).serviceReference.get();
					playerBound = true;
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() 
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startProgressBlink();
					}
					if (playlist != null && audioService != null) {
						Playlist newPlaylist = audioService.getPlaylist();
						// A service already holding a non-empty copy of this playlist keeps it,
						// and the activity switches to the service's instance so both share one
						// object; a service without a list, or with an empty one, is given the
						// local list.
						if (newPlaylist != null && newPlaylist.size() != 0) {
							if (playlist.isSameAs(newPlaylist)) {
								playlist = newPlaylist;
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(newPlaylist);
								}
							}
						} else {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
						}
						// A pending autoplay track takes precedence over pendingRefresh, and both
						// are cleared once one of them plays.
						if (autoPlayTrack >= 0) {
							playTrackAt(autoPlayTrack);
							autoPlayTrack = -1;
							pendingRefresh = false;
							return;
						}
						if (pendingRefresh) {
							playTrackAt(0);
							pendingRefresh = false;
						}
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					// Only the bound flag is cleared; the service reference stays until onDestroy.
					playerBound = false;
				}
			};

	private ServiceConnection cacheConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, 
						IBinder service) {
					// After connecting, the cache merges entries from "audio_cache.dat", switches
					// to this screen's own cache file, and a sync runs so the rows show current
					// cache states.
					audioCacheService = 
							(AudioCacheService)((ServiceBinder)service).serviceReference.get();
					cacheBound = true;
					audioCacheService.mergeFrom("audio_cache.dat");
					audioCacheService.setCacheFile("Radio83057_cache.dat");
					updateCacheState();
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					audioCacheService = null;
					cacheServiceRef = null;
				}
			};

	/** 
	 * Task that syncs the audio cache with files that are present, 
	 * and updates the UI if it makes any changes. 
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Runs the cache reconciliation on a background thread; the service and playlist
		 * references are read once at the start of doInBackground.
		 */
		Radio83057 activity;

		@Override
		protected final Object doInBackground(Object[] parameters) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			AudioCacheService audioCacheService = activity.audioCacheService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				// wifiOnly is true when external storage is mounted; files are only counted as
				// present while it is.
				boolean wifiOnly = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				// Queued downloads start only while the network is available.
				boolean allowDownload = NetworkState.isAvailable();
				if (audioService != null) {
					boolean playingThisList = 
							playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, the current item is the empty item, so
					// no playlist item matches it.
					AudioItem currentItem = playingThisList ? 
							audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String path = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						if (audioCacheService.contains(path)) {
							CacheItem cacheItem = 
									audioCacheService.getItem(path);
							// A cached entry whose file is gone, or whose storage is unmounted, is
							// marked not downloaded. A DOWNLOADED entry that is not yet marked
							// cached becomes cached when its file exists and drops to NONE
							// otherwise.
							if (cacheItem.cached) {
								if (!(wifiOnly && activity.isFilePresent(cacheItem.fileName))) {
									audioCacheService.setDownloaded(path, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Make sure a downloaded file is actually there
								if (wifiOnly && activity.isFilePresent(cacheItem.fileName)) {
									audioCacheService.setDownloaded(path, true);
								} else {
									audioCacheService.setState(path, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;

							if (allowDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									audioCacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || 
									state == CacheItem.CacheState.STREAMING) && 
									(!playingThisList || !isCurrent)) {
								audioCacheService.setState(path, 
										CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// Reflect the service's state on the current item
						if (playingThisList && isCurrent) {
							CacheItem.CacheState newState;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							audioCacheService.setState(path, newState);
							changed = true;
						}
					}
				} else {
					// Without a service only file presence is reconciled, with the same rules as
					// above; play states are left untouched.
					int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String path = item.uri;
						if (!audioCacheService.contains(path)) {
							continue;
						}
						CacheItem cacheItem = 
								audioCacheService.getItem(path);
						if (cacheItem.cached) {
							if (wifiOnly && activity.isFilePresent(cacheItem.fileName)) {
								continue;
							}
							audioCacheService.setDownloaded(path, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							// Make sure a downloaded file is actually there
							if (wifiOnly && activity.isFilePresent(cacheItem.fileName)) {
								audioCacheService.setDownloaded(path, true);
							} else {
								audioCacheService.setState(path, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// The result says whether any cache entry changed, so the UI only redraws when needed.
			return new Boolean(changed);
		}

		@Override 
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
