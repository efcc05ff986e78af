/*
 * Shows one radio station's playlist in a list, binds to a playback service and a cache service,
 * and drives playback by sending action intents to the playback service. The playlist is either
 * built at once from resource arrays or obtained from a playlist manager service. That service's
 * load, expand, save and error results arrive as local broadcasts in PlaylistManagerReceiver,
 * which syncs each new playlist with the service playlist and hands it to the list adapter.
 * AudioServiceReceiver keeps the title, time text, seek bar, play/pause buttons and blinking pause
 * display in step with service broadcasts, and CacheSyncTask reconciles cache records with files
 * on storage in the background. Service bindings and receivers are set up in onStart and released
 * in onStop, so every service-dependent path checks for a null service first.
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so one instance routes every user action to the playback service, the
 * cache service or the playlist.
 */
public class Radio249188 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {
	/**
	 * Lowercased and joined with "_event" by getEventTag, giving "radio_event".
	 */
	private final static String TAG_PREFIX = "Radio";

	/**
	 * File name the playlist manager saves this station's playlist under and loads it from; the
	 * same name goes into the load intent attached to download-and-play requests.
	 */
	private final static String PLAYLIST_FILENAME = "Radio249188_playlist.json";

	/**
	 * Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE; the list scroll position
	 * and playback state go to the activity's own getPreferences file instead.
	 */
	private final static String PLAYER_PREFERENCES_FILE = "com.seltetra.radios.de.elsalvador.AudioActivity";

	/**
	 * -1 until onCreate resolves it from StationNames.
	 */
	int stationId = -1;

	/**
	 * Sound type waiting for permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
	 * value doubles as the permission request code, which is how onRequestPermissionsResult maps a
	 * result back to a sound type.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Playlist index of the track waiting to become a sound; -1 when nothing is pending. It is
	 * reset to -1 together with pendingRingtoneType on every completion, denial or cancel.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Dialogs
	protected static final int TRACK_INFO_DIALOG = 2;

	/**
	 * Showing this progress dialog is what starts a track info lookup: onPrepareDialog starts the
	 * background task when the dialog is shown.
	 */
	protected static final int WAITING_TO_GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Created once by showToast and reused, so a rapid series of shuffle or repeat messages
	 * replaces the text of a single toast instead of queueing several.
	 */
	private Toast toast = null;

	// Views
	private View trackInfoView;

	/**
	 * Tint for the play, pause and stop icons and color of the title and time texts; this is only
	 * the starting value, replaced by applyThemeColors in onCreate and again when the toolbar
	 * swatch is ready.
	 */
	private int foregroundColor = 0xDFFFFFFF;

	/**
	 * Derived from the toolbar theme by applyThemeColors, falling back to foregroundColor when the
	 * theme gives none.
	 */
	private int accentColor = 0xDFFFFFFF;

	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
	 * when it is false.
	 */
	private boolean serviceBound = false;

	/**
	 * Set as soon as bindService is called so a second onStart or playTrack does not bind twice
	 * before the connection arrives; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * These three flags gate both the context menu entries and their handling in
	 * onContextItemSelected; with the values here the ringtone, notification and alarm entries are
	 * not offered.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	/**
	 * Gates the per-track share entry in the context menu and its handling.
	 */
	private boolean shareAllowed = true;

	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share action is shown or removed.
	 */
	private boolean shareVisible = true;

	/**
	 * Flipped on every blink tick; decides whether the next tick shows or hides the time text.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so it runs posted work on the main thread; track info results
	 * coming from background callbacks are posted through it before they touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Screen rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1. It is consumed
	 * once both the playlist and the service are available and then reset to -1, so it plays at
	 * most once per launch.
	 */
	private int autoPlayTrack = -1;

	// Track information
	int trackInfoScrollY;

	/**
	 * Fields of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them into
	 * the dialog views, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose info lookup is pending. It is saved as a parcelable so that a recreated activity
	 * re-shows the waiting dialog and starts the lookup again; it is cleared when the result or an
	 * error is handled.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Background lookup currently running for the info dialog; cancelled when the waiting dialog
	 * is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Uri of the last live stream whose lookup returned no info. isNewHtml compares against it so
	 * a second request for the same stream shows empty info at once instead of starting another
	 * task.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the info dialog is meant to be visible; onPrepareDialog only fills the dialog
	 * when it is set and onSaveInstanceState only saves the scroll offset then.
	 */
	boolean showingTrackInfo;

	// Tracks
	private Playlist playlist;

	// Our connection to local and external services
	private AudioService audioService;

	/**
	 * Set by cacheConnection and cleared in onStop; when null, cache actions fall back to sending
	 * intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;

	private CacheSession cacheSession;

	/**
	 * At most one sync pass is kept; updateCacheState cancels the old one before starting another.
	 */
	private CacheSyncTask cacheSyncTask;

	// Playlist controls
	protected RecyclerView recyclerView;

	/**
	 * Used both to restore the saved scroll position and to read the first fully visible row when
	 * saving it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Looked up lazily by setTrackTitle. Setting it to null makes the next updatePlaybackUi
	 * rewrite the title from the service's now-playing text.
	 */
	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * Looked up lazily by the Stopped and position broadcasts; while it is null progressRunnable
	 * updates only the time text.
	 */
	private SeekBar seekBar;

	/**
	 * Looked up lazily by setTimeText; it is also the view progressRunnable is posted on and the
	 * view the blink timer hides and shows.
	 */
	private TextView timeCurrentView;

	// Refresh playlist action item.
	private MenuItem refreshMenuItem;

	/**
	 * Records a refresh-progress request made before the refresh menu item exists;
	 * onCreateOptionsMenu starts the progress once the item is inflated.
	 */
	private boolean startProgressWhenReady;

	// Indicates that the refresh action should be present (after it has been inflated).
	private boolean needRefreshAction;

	/**
	 * True when the resource arrays describe a playlist that the manager must expand; it decides
	 * between the manager path and the direct build, and whether onStop saves and onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;

	// Saved instance state
	private String statusText;

	/**
	 * Last toolbar swatch color, also used as the music controls background.
	 */
	private int toolbarColor;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// Our connection to audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// The binder carries a reference to the service object, so the activity calls it
			// directly instead of through intents.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The calls run in this order: merge records from the shared cache file, point the
			// service at this station's own cache file, then start a sync pass so the list shows
			// the cache states.
			audioCacheService.mergeFrom("audio_cache.dat");
			audioCacheService.setCacheFile("Radio249188_cache.dat");
			updateCacheState();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// The service object is dropped so cache actions fall back to intents.
			audioCacheService = null;
			cacheSession = null;
		}
	};

	/**
	 * Taken from bindService's result in onStart and set again when the connection arrives; onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheBound;

	// Whether the first track should be played once the playlist and the service are ready
	private boolean autoPlayPending;

	// Set while the activity is being recreated for a configuration change.
	private boolean retainingInstance;

	/**
	 * Each tick toggles the time text between visible and invisible. It is started when playback
	 * is paused on this playlist, and every stop of it forces the text back to VISIBLE so the text
	 * never stays hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// The time view may not have been looked up yet; setTimeText looks it up on first use.
			if (null == timeCurrentView) {
				return;
			}
			if (blinkVisible) {
				timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				timeCurrentView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	});

	// Our connection to the playback service
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// The UI is refreshed right away from the service's state, because broadcasts sent
			// before the binding finished were missed.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Initialize our UI based on the service's state
			updatePlaybackUi();
			// Resumes the blinking time when the service is already paused on this playlist.
			if (null != audioService && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (null != blinkTimer) {
					blinkTimer.start();
				}
			}

			if (null != playlist && null != audioService) {
				// An empty service gets this activity's playlist; a service already holding the
				// same playlist keeps its own copy and the activity and adapter switch to it, so
				// both share one current index. A service playing another playlist is left alone.
				Playlist serviceList = audioService.getPlaylist();

				// If there is no service playlist, assign ours to the service.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(serviceList)) {
					// The service already plays this playlist, so take over its copy.
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					// The adapter switches to the service's copy so highlighted rows follow the
					// service's current index.
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (null != adapter) {
						adapter.setPlaylist(serviceList);
					}
				}

				// Example: launched with AutoPlayTrack 2 while the service is stopped, track 2
				// plays; while the service plays anything, or is paused on this same playlist,
				// nothing starts. The request is dropped either way.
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
		public final void onServiceDisconnected(final ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Updates the time text and seek bar from the service position once a second. It reposts
	 * itself only while the service reports playing, so pausing or stopping ends the loop without
	 * explicit cancellation.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (null == audioService) {
				return;
			}
			// Without a seek bar only the text is updated, and the loop reposts on the time view
			// instead.
			if (null == seekBar) {
				int position;
				position = audioService.getPosition();
				// A position of -1 means the service has none, shown as 0:00.
				if (position != -1) {
					Radio249188.this.setTimeText(TimeFormatter.format(position));
				} else {
					Radio249188.this.setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
				return;
			}
			int position;
			position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				Radio249188.this.setTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				Radio249188.this.setTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	@Override
	public final void onItemClick(final int trackIndex) {
		// Negative indices, such as a row without a position, are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventTag();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		// Menu item ids carry the track index and group ids the action, which
		// onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
		// share.
		if (null == playlist || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (null != item) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone is offered only on devices with a phone radio.
		if (ringtoneAllowed && isPhoneDevice()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A remote
	 * item then gets " " plus its uri. With no title, the uri alone is used, or "" if that is
	 * empty. A non-empty result is wrapped in the listening_to string; an empty one stays empty,
	 * so the caller's station-name fallback applies.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
		String b = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parts go in the order album, artist, year. Example: title "Song", no album,
				// artist "B", year "2001" gives "Song (B, 2001)"; with only a title the text stays
				// "Song".
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}
				b = title;

				// For remote items the uri follows the title, separated by one space.
				if (audioItem.isRemote()) {
					if (b.length() > 0) {
						b += " ";
					}
					b += audioItem.uri;
				}
			} else {
				// An item without a title falls back to its uri; the remote uri is not added a
				// second time on this path.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					b = audioItem.uri;
				} else {
					b = "";
				}
			}
		}
		// Only a non-empty text is wrapped, so callers can test for "" and apply their own
		// station-name fallback.
		b = b.length() > 0 ? getString(R.string.listening_to, b) : "";
		return b;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio249188_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static String getEventTag() {
		// "Radio".toLowerCase() + "_" + "event" yields "radio_event".
		return TAG_PREFIX.toLowerCase() + "_" + "event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names come from a string array resource, so the parent chain is configured outside this
		// class.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private SharedPreferences getPlayerPreferences() {
		// Opens the shared player preferences file in private mode; every shuffle and repeat read
		// and write goes through here.
		SharedPreferences preferences = getSharedPreferences(PLAYER_PREFERENCES_FILE, Context.MODE_PRIVATE);
		return preferences;
	}

	private static boolean sEnabled = true;

	private static AndromoActivity.ActivityChecker activityHelper = new AndromoActivity.ActivityChecker();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates the reachability test to the shared static checker with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Records the pending type and index first so the permission callbacks can complete the
	 * request later. With storage permission granted the sound is set at once; otherwise the
	 * permission is requested, after a rationale dialog when the system asks for one. The request
	 * code is the sound type, 1 to 3.
	 */
	private void handleRingtoneRequest(final int ringtoneType, final int index) {
		// Check if we have write permissions
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously, then request the permission if accepted.
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						// OK requests the permission with the pending type as request code; Cancel
						// or any other button drops the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio249188.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Maps 1, 2, 3 to the ringtone, notification and alarm types; any other value sets
			// nothing, but the pending state is still cleared.
			switch (ringtoneType) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 50 is the request code handleWriteSettingsRequest uses for the system write-settings
		// screen. On return the right is checked again; if granted, the pending request moves on
		// to the storage permission step, otherwise it is dropped.
		if (50 == requestCode) {
			if (canWriteSettings()) {
				if (-1 != pendingRingtoneType && -1 != pendingTrackIndex) {
					handleRingtoneRequest(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		// Called for every request code, including those handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		if (null == v) {
			return;
		}
		int id = v.getId();

		// Hands the activity's playlist to the service and starts it at the playlist's current
		// index, or 0 without a playlist. Nothing happens while the service is not bound.
		if (id == R.id.play) {
			if (null != audioService) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex;
				if (null != playlist) {
					trackIndex = playlist.getCurrentIndex();
				} else {
					trackIndex = 0;
				}
				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventTag();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			// Pause and stop are sent as service intents and need a bound service.
			if (null != audioService) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (null != audioService) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist the service moves to the previous track;
			// otherwise only the playlist's current index moves and the list redraws, without
			// starting playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (null != playlist) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Same split as previous: the service advances when it plays this playlist, otherwise
			// only the highlighted index moves, with a MANUAL advance reason.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (null != playlist) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes; the current mode comes from getShuffleMode,
			// so a stored preference wins over the playlist's own field.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the mode
			// counts as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode r = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (r) {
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
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the track index; -1 marks items without one, which go to the base class.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		// A known group that breaks out without acting still reaches the final return true, so the
		// event counts as consumed even when its action is not allowed.
		switch (item.getGroupId()) {
			// Sound groups need two rights in order: the write-settings right on Android M and
			// later, handled by handleWriteSettingsRequest, then the storage permission, handled
			// by handleRingtoneRequest.
			case 1:
				if (!ringtoneAllowed) {
					break;
				}
				if (canWriteSettings()) {
					handleRingtoneRequest(1, itemId);
				} else {
					handleWriteSettingsRequest(1, itemId);
				}
				return true;

			case 2:
				if (!notificationAllowed) {
					break;
				}
				if (canWriteSettings()) {
					handleRingtoneRequest(2, itemId);
				} else {
					handleWriteSettingsRequest(2, itemId);
				}
				return true;

			case 3:
				if (!alarmAllowed) {
					break;
				}
				if (canWriteSettings()) {
					handleRingtoneRequest(3, itemId);
				} else {
					handleWriteSettingsRequest(3, itemId);
				}
				return true;

			case 4: {
				if (!shareAllowed) {
					break;
				}
				// The share text is built from the selected item; an empty result falls back to
				// listening to the station name.
				Intent shareIntent = null;
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (null != audioItem) {
						String b = buildNowPlayingText(audioItem);
						if (b.length() == 0) {
							b = getString(R.string.listening_to, StationNames.getName(this, stationId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, b);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;

			case 6:
				// Only stores the item and shows the waiting dialog; onPrepareDialog starts the
				// actual lookup.
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (null != audioItem) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(WAITING_TO_GET_TRACK_INFO_DIALOG);
					}
				}
				break;

			case 11: {
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(itemId);
					// Download then play: live streams and items that cannot be downloaded are
					// skipped. The play intent carries the track index, playlist id, manager
					// prefix and, when present, the title, plus a pending intent that loads the
					// saved playlist file.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A fresh request code per PendingIntent keeps it from matching, and so
						// replacing, another pending intent for the same service.
						int requestCode = IdGenerator.next();
						String title = audioItem.title;
						Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
								Radio249188_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
						}
						Intent loadIntent = Radio249188_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						// Without a pending intent the play step cannot be scheduled, so the
						// download is not started.
						if (null == service) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// The bound cache service is called directly; when it is not bound the
						// same request goes out as a DOWNLOAD intent with autoplay on.
						if (null != audioCacheService) {
							audioCacheService.download(audioItem.uri, false, true, service);
						} else {
							Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", service);
							startService(intent);
						}
						getEventTag();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			}
			break;

			case 12: {
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(itemId);

					// Download only: the same path as above with autoplay off and no play intent.
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.type.isLiveStream()) {
							if (null != audioCacheService) {
								audioCacheService.download(audioItem.uri);
								return true;
							}
							Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
				}
			}
			break;

			case 13: {
				// Cancelling a download needs the bound cache service; without it the event is
				// still consumed.
				if (null != playlist && null != audioCacheService) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
			}
			break;

			case 14:
			case 15: {
				// Both groups start playback of the chosen track.
				playTrack(itemId);

				getEventTag();
				getActivityTitleForAnalytics();
				return true;
			}

			case 16: {
				// Pause is sent only when the chosen row is the current track of this playlist in
				// the service; other rows do nothing.
				if (null != audioService && null != playlist
						&& (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			break;

			case 17: {
				// Same rule as pause: stop is sent only for the service's current track of this
				// playlist.
				if (null != audioService && null != playlist && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			break;

			case 18: {
				if (null != audioService && null != playlist) {
					boolean changed = false;
					// For the service's current track, playback stops and the track's cache count
					// is set to 0; for any other track only the count is set, which needs the
					// bound cache service. The list redraws when something changed.
					if ((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (null != audioCacheService) {
							String uri = playlist.getUri(itemId);
							audioCacheService.setCount(uri, 0);
						}
						changed = true;
					} else if (null != audioCacheService) {
						String uri = playlist.getUri(itemId);
						audioCacheService.setCount(uri, 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
			break;

			case 19: {
				// Deletes the track's cached file through the bound cache service, or through a
				// DELETE intent when the service is not bound.
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (null != audioCacheService) {
							audioCacheService.delete(audioItem.uri);
							return true;
						}
						Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Steps run in this order: views and controls, list, station, saved state, launch intent,
		// playlist source, volume stream, ad, rotation, colors.
		super.onCreate(savedInstanceState);

		// Local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio249188_activity_title);

		ViewStub stub;
		// The stub inflates the radio controls layout; an inflated id of -1 leaves the inflated
		// root's own id unchanged, and a failed inflate hides the stub.
		stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons live in the inflated controls, so they can only be found after the stub
		// above.
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}

		if (null == stopButton) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (null != stopButton) {
			stopButton.setOnClickListener(this);
		}

		// The list has a fixed size so content changes do not trigger a relayout of the list
		// itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			// Resolves the station when no other value was assigned before onCreate.
			stationId = StationNames.getDefaultIndex(this);
		}

		// Set when the info dialog was showing or a lookup was pending; it makes the playlist load
		// below ask for max age 0 instead of a day.
		boolean pausedOrDay = false;
		if (savedInstanceState != null) {
			// Read track info state saved across orientation change
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pausedOrDay = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// Restoring the pending item makes the re-shown waiting dialog start the lookup again.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != pendingTrackItem) {
				pausedOrDay = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore any status text that was saved.
			statusText = savedInstanceState.getString("StatusText");
			// The saved title text is put back at once, before any service broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// A recreated activity does not start the launch track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		// The autoplay-from-start flag starts cleared on every creation; only the launch intent's
		// track index can request autoplay here.
		autoPlayPending = false;
		// When the manager is idle an expandable playlist is loaded through it with a maximum age
		// of 86,400,000 ms (24 hours) or 0, and the result arrives as a broadcast. A plain
		// playlist is built straight from the resource arrays and shown at once.
		if (!Radio249188_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio249188_track_types, R.array.Radio249188_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 86400000L;
				if (showingTrackInfo || pausedOrDay) {
					maxAge = 0;
				}
				startPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Radio249188/radio_playlist_416339_432666_249188";
				playlistExpander = playlistExpander.fromResources(this, R.array.Radio249188_track_files, R.array.Radio249188_track_titles, R.array.Radio249188_track_descriptions, R.array.Radio249188_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				// The built playlist takes the stored shuffle mode and starts with repeat off; a
				// later load applies the stored repeat mode.
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is busy only a fresh start decides whether the refresh action is
			// needed; a recreated activity keeps the saved value. A running expansion shows
			// refresh progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio249188_track_types, R.array.Radio249188_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio249188_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The banner goes into the content ad layout; onDelayedAdLoad repeats this later.
		LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adContent);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	private void applyThemeColors(int colorFilter) {
		// -1 means derive the foreground from the toolbar theme's text color; if the theme gives
		// none the previous value stays. Since -1 is also the int for opaque white, a swatch font
		// color of opaque white takes this theme path too.
		if (colorFilter == -1) {
			int foregroundThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (foregroundThemeId != 0) {
				colorFilter = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, foregroundThemeId));
				this.foregroundColor = colorFilter;
			}
		} else {
			this.foregroundColor = colorFilter;
		}

		// The accent falls back to the foreground when the toolbar theme gives no accent.
		accentColor = this.foregroundColor;
		int accentThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (accentThemeId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentThemeId), this.foregroundColor);
		}

		// The icons are tinted with SRC_IN, so only their shapes take the foreground color.
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (null != iv) {
			iv.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (null != iv) {
			iv.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (null != tv) {
			tv.setTextColor(this.foregroundColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (null != tv) {
			tv.setTextColor(this.foregroundColor);
		}

		iv = (ImageView) findViewById(R.id.stop);
		if (null != iv) {
			iv.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialogs are created once per id and prepared before each show; removeDialog throws the
		// cached one away so the next show creates it again.
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								// OK and cancel both clear the flag, so a later recreation does
								// not reopen the dialog and onPrepareDialog stops filling it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case WAITING_TO_GET_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait stops the running lookup and drops the pending item, so no
				// result dialog appears later; removeDialog forces a new progress dialog next
				// time. With no task running, cancelling changes nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(WAITING_TO_GET_TRACK_INFO_DIALOG);
						}
					}
				});

				dialog = progressDialog;
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Show share if music source should be shared
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareItem) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int iconResourceId = R.drawable.ic_share_black_24dp;
					shareItem.setIcon(iconResourceId);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist can be refreshed; a progress request
		// made before the menu existed starts now that the item is there.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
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
		// Loads the banner again once the delayed ad load fires.
		LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adContent);
	}

	@Override
	protected void onDestroy() {
		// The running lookup is cancelled and the references dropped, so a late result does not
		// open dialogs on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// The list position and playback state are saved before the playlist is rebuilt by the
			// expansion.
			case R.id.refresh: {
				savePlaybackState();
				startPlaylistExpand();
				getEventTag();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.share: {
				// The text is chosen in order: the service's now-playing text (unless it is the
				// no-track text), with a remote item's uri appended after a space; otherwise the
				// playlist's current item; otherwise listening to the station name.
				String b = "";

				if (null != audioService && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (null != title && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						b = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (null != audioItem && audioItem.isRemote()) {
						if (b.length() > 0) {
							b += " ";
						}
						b += audioItem.uri;
					}
				} else if (null != playlist) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						b = buildNowPlayingText(audioItem);
					}
				}
				if (b.length() == 0) {
					b = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

				Intent shareIntent;
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, b);

				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.stop: {
				if (null != audioService) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			// These two leave handled false, so the item also goes to the base class after the
			// mode is set.
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat items count as handled only when a playlist exists; otherwise they go to the
			// base class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track: {
				// Always answers with the no-current-track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and playback state each time the activity leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			// A dismissed dialog is not refilled; showTrackInfo sets the flag before showing it.
			if (!showingTrackInfo) {
				return;
			}
			if (null == trackInfoView) {
				return;
			}
			TextView tv;
			View labelView;
			View lineView;
			tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				// An empty title is replaced by the no-title text, so the title row is always
				// shown.
				String title = trackInfoTitle;
				if (title == null || title.length() == 0) {
					title = getString(R.string.track_has_no_title);
				}
				tv.setText(title);
			}

			// Fields without a value are hidden.
			labelView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
			String artist = trackInfoArtist;
			if (artist != null && artist.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(artist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			// Same visibility rule as the artist block: album heading, line and text are shown
			// together or all hidden.
			labelView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text);
			String album = trackInfoAlbum;
			if (album != null && album.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(album);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			// Year follows the same show-or-hide rule.
			labelView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) trackInfoView.findViewById(R.id.year_text);
			String year = trackInfoYear;
			if (year != null && year.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(year);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			// The status block built by showTrackInfo follows the same rule; it is empty for items
			// without stream info.
			labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			String shoutcast = trackInfoShoutcast;
			if (shoutcast != null && shoutcast.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(shoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			// The description is the only block with a scroll restore, because it can be longer
			// than the dialog.
			labelView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView.findViewById(R.id.description_text);
			String description = trackInfoDescription;
			if (description != null && description.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(description);
					tv.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (null != scrollView) {
						// Posted so the saved offset is applied after the new text is laid out;
						// scrolling at once would be clamped to the old content height.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			return;
		}

		if (id == WAITING_TO_GET_TRACK_INFO_DIALOG) {
			// Live streams with a new uri get a stream info task; a uri already known to give no
			// info shows empty info at once. Other items use an asset task on a file descriptor or
			// a remote task on the uri.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask task = new StreamInfoTask(new Radio249188AudioLoadListener(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						TrackInfo2 trackInfo = TrackInfo2.empty();
						showTrackInfo(item, trackInfo);
					}
				} else {
					pendingTrackItem = item;
					TrackInfoCallback receiver = new Radio249188TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(receiver);
						trackInfoTask = task;
						AssetFileDescriptor afd;
						try {
							String filename = item.uri;
							// The asset path is the playlist folder plus "/" plus the item uri, or
							// the uri alone when the folder is null or empty. Example: folder
							// "audio" and uri "a.mp3" open "audio/a.mp3".
							String assetFolder = playlist != null ? playlist.folder : null;
							if (null != assetFolder && !"".equals(assetFolder)) {
								assetFolder = assetFolder + "/" + filename;
							} else {
								assetFolder = filename;
							}
							afd = getAssets().openFd(assetFolder);
						} catch (IOException ioe) {
							ioe.printStackTrace();

							trackInfoTask = null;
							pendingTrackItem = null;
							if (null != handler) {
								handler.post(new Radio249188ShowInfoRunnable(this, item));
							}
							return;
						}
						task.execute(new AssetFileDescriptor[]{afd});
					} else {
						RemoteInfoTask task = new RemoteInfoTask(receiver);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without a pending item there is nothing to look up, so an error runnable is
				// posted instead.
				if (null != handler) {
					handler.post(new Radio249188ErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Request codes 1 to 3 are the sound types handleRingtoneRequest used. An empty result
		// array means the request was cancelled and nothing is set.
		boolean handled = false;

		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			}
		}
		if (!handled) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending request is cleared after every result, handled or not, so a stale index is
		// never reused.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist the saved manager status decides the next step: EXPANDED
		// starts a new expansion, SAVED reloads the file with a maximum age of 86,400,000 ms (24
		// hours).
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio249188_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys mirror the ones onCreate reads back; the scroll offset is saved only while the
		// info dialog is showing.
		if (null != pendingTrackItem) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		View scrollView;
		if (showingTrackInfo && (null != trackInfoView)) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent creates the service if needed; binding is skipped while a bind is
		// already requested or connected.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent audioIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!cacheBound) {
			// The cache binding counts as made only when bindService reports success.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register our receivers
		IntentFilter filter;
		// Each receiver is registered only when none exists; onStop unregisters them and clears
		// the fields, so one start registers each receiver at most once.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio249188.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio249188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio249188.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio249188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio249188.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls now in case the service is already bound.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio249188_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even when the connection has not arrived yet, because the bind request itself
		// must be released.
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			// The cache service reference is dropped so later cache actions use intents until the
			// next binding.
			audioCacheService = null;
		}

		// Unregister our receivers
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

		// The progress loop and the blinking stop here; onStart and onServiceConnected start them
		// again.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		if (null != blinkTimer && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// Cleared so the next updatePlaybackUi looks the views up again and rewrites the title.
		// The Stopped and position broadcasts look the seek bar up on demand.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchFontColor) {
		// -1 means no swatch color; the controls keep their background in that case.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// The swatch font color becomes the foreground through applyThemeColors.
		int colorFilter = swatchFontColor;
		applyThemeColors(colorFilter);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private boolean canWriteSettings() {
		// Before Android M no special right is needed to write system settings, so the check
		// reports true.
		boolean writeSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeSettings = Settings.System.canWrite(this);
		}
		return writeSettings;
	}

	/**
	 * Whether this device is a phone or not.
	 */
	private boolean isPhoneDevice() {
		// A device without a telephony manager is treated as a phone.
		boolean isPhoneDevice = true;
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (null != telephonyManager) {
			isPhoneDevice = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return isPhoneDevice;
	}

	private void startRefreshProgress() {
		// Without the menu item yet, only the flag is set; onCreateOptionsMenu expands the item
		// once it exists.
		if (null != refreshMenuItem) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		// Collapsing the action view hides the progress; the flag is cleared so a later menu
		// inflation does not start it again.
		if (null != refreshMenuItem) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void startPlaylistExpand() {
		// A seed playlist with this station's name and modes is handed to the manager through its
		// static setter before the EXPAND intent, which names the resource arrays and asks the
		// manager to save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio249188.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249188_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio249188/radio_playlist_416339_432666_249188";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio249188_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249188_track_files);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249188_track_titles);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249188_track_descriptions);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249188_track_types);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	private void startPlaylistLoad(long maxPlaylistAgeMillis) {
		// The manager loads the saved file if it is no older than the given age and answers
		// PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio249188.PlaylistManager.action.LOAD", null, this, Radio249188_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
		startService(intent);
	}

	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds the same playlist, whether it is playing, paused or
		// stopped.
		return (null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist()));
	}

	// The track info helpers (Radio249188TrackInfoCallback, Radio249188ShowInfoRunnable) call these while they fill the info dialog's fields
	void clearTrackInfo() {
		// Forget the info task
		trackInfoTask = null;
	}

	void refreshTrackInfoState() {
		// No lookup is pending any more
		pendingTrackItem = null;
	}

	void updateTrackInfoViews() {
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}

	// Runs the cache sync task again, in place of one still running
	private void updateCacheState() {
		// The old pass is cancelled so only the newest one redraws the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.radio = this;
		cacheSyncTask.execute();
	}

	private boolean isNewHtml(String uri) {
		// A null uri counts as not new, so no lookup is started for it.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on the first call and only given the new playlist afterwards,
		// keeping the list's view state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249188));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}

		// A new playlist needs a new cache pass to show each track's cache state.
		updateCacheState();

		SharedPreferences preferences;
		preferences = getPreferences(Context.MODE_PRIVATE);
		if (null != preferences) {
			// The saved first visible row is restored, 0 when none was saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (null != playlist && null != audioService) {
			// Example: a launch requested track 3 and the service is stopped, so track 3 plays; if
			// the service plays anything, or is paused on this playlist, nothing starts. The
			// request is cleared either way.
			if (autoPlayTrack >= 0) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean playingThisPlaylist = playlist.isSameAs(audioPlaylist);
				boolean isPlaying = audioService.isStopped()
						|| (audioService.isPaused() && !playingThisPlaylist); // Only automatically play if stopped or paused on another playlist.
				if (isPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean playingThisPlaylist = playlist.isSameAs(audioPlaylist);
				boolean isPlaying = audioService.isStopped()
						|| (audioService.isPaused() && !playingThisPlaylist); // Only automatically play if stopped or paused on another playlist.
				if (isPlaying) {
					playTrack(0);
				}
			} else {
				// With no autoplay request the method returns here and leaves the flag unchanged.
				return;
			}

			autoPlayPending = false;
		}

	}

	private void savePlaylist() {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio249188.PlaylistManager.action.SAVE", null, this, Radio249188_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager reads the playlist from its static field, so it must be set before the SAVE
		// intent is sent.
		Radio249188_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void savePlaybackState() {
		if (null == layoutManager) {
			return;
		}
		// The first fully visible row is saved; NO_POSITION, as for an empty list, saves 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putInt("listIndex", listIndex);

				if (null != playlist) {
					AudioService.PlaybackState playbackState = playlist.playbackState;
					editor.putString("playerState", playbackState.name());
					int trackIndex = playlist.getCurrentIndex();
					editor.putInt("currentTrack", trackIndex);
				}

				// commit writes synchronously, so the values are on disk before the activity goes
				// further.
				editor.commit();
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Order of sources: the stored preference, then the activity's playlist, then the service,
		// then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
		String stored = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

		// A stored mode is returned as it is.
		if (null != shuffleMode) {
			return shuffleMode;
		}

		// Otherwise take the playlist's or the service's shuffle mode.
		if (null != playlist) {
			shuffleMode = playlist.shuffleMode;
			return shuffleMode;
		}

		if (null != audioService) {
			shuffleMode = audioService.getShuffleMode();
			return shuffleMode;
		}

		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		// The mode is set on both the activity's and the service's playlist, so it takes effect at
		// once even when they are different objects, and is stored for later loads.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}

		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (null != msg && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Adjusts the repeat mode of the current play list and optionally displays a toast. Passing a msg null or length zero does not
	 * show a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		// The service gets the mode through its setter and the activity's playlist through its
		// field; the stored value is applied again to every loaded or expanded playlist.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (null != msg && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		// Both buttons share one listener, which tells them apart by the button argument; cancel
		// has its own listener.
		new AlertDialog.Builder(this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, onClick)
					.setNegativeButton(android.R.string.cancel, onClick)
					.setOnCancelListener(onCancel)
					.create()
					.show();
	}

	private void updatePlayPauseButtons(boolean updateCurrentTrack) {
		// Show/hide play/pause buttons depending if playing or not
		boolean isPlaying = updateCurrentTrack && isPlayingThisPlaylist();

		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String msg) {
		// Empty or null messages are ignored; one toast is reused so a new message replaces the
		// shown text.
		if (null == msg || msg.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	private void handleWriteSettingsRequest(int requestCode, int track) {
		// Stores the pending request, then on OK opens the system screen that grants this package
		// the write-settings right. Its result returns with code 50 to onActivityResult, which
		// continues the request; Cancel or dismissal drops it.
		pendingRingtoneType = requestCode;
		pendingTrackIndex = track;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resourceId = 0;
		String name = null;

		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		name = getString(resourceId);

		return name;
	}

	// Start playback of specified track selected by user.
	private void playTrack(int trackIndex) {
		// The playlist's current index moves even when nothing can play, so the list highlight
		// follows the tap.
		if (null != playlist) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (null != adapter) {
			audioItem = adapter.getItem(trackIndex);
		}

		// Playback starts only when the adapter has the item and the service is bound: the service
		// gets this playlist and a PLAY intent with the index.
		if (null != audioItem && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Cleared so the next updatePlaybackUi writes the new track's title.
			trackTitleView = null;

			// Without a binding the same intent is used to bind, and onServiceConnected refreshes
			// the controls; otherwise they are refreshed now.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void setTrackTitle(String t) {
		// The text is kept for onSaveInstanceState and for the Stopped checks against the no-track
		// text.
		statusText = t;

		if (null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(t);
		}
	}

	private void setTimeText(String t) {
		if (null == timeCurrentView) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (null != timeCurrentView) {
			timeCurrentView.setText(t);
		}
	}

	private void updatePlaybackUi() {
		// Does nothing unless the service is bound and holds this playlist.
		if (null == audioService) {
			return;
		}
		boolean samePlaylist = isPlayingThisPlaylist();
		if (!samePlaylist) {
			return;
		}
		if (audioService.hasTrack()) {
			// The title is written only when the view reference was cleared, so broadcast titles
			// are not overwritten on every refresh.
			if (trackTitleView == null) {
				String title = audioService.getNowPlayingText();
				setTrackTitle(title);
			}

			int position;
			position = audioService.getPosition();
			if (position != -1) {
				setTimeText(TimeFormatter.format(position));
			} else {
				setTimeText("0:00");
			}
			// Starts the one-second progress loop, in place of one still pending.
			// progressRunnable keeps reposting itself only while the service reports playing.
			if (audioService.isPlaying() && null != timeCurrentView) {
				timeCurrentView.removeCallbacks(progressRunnable);
				timeCurrentView.postDelayed(progressRunnable, 1000);
			}
		} else {
			setTimeText("0:00");
		}

		// The pause button shows only while the service is playing this playlist.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void setAsSound(int trackIndex, int ringtoneType) {
		// Check if external storage is available
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (null != playlist) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (null != audioItem) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneDevice() && RingtoneManager.TYPE_RINGTONE == ringtoneType) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		// Called from lookup callbacks; the task and pending item are cleared at once, and the
		// dialog work is posted to the main thread.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio249188.this.removeDialog(WAITING_TO_GET_TRACK_INFO_DIALOG);
					String shoutcast;

					// Only non-empty info builds the title and status lines. Example: item title
					// "Station" and song title "Song" give "Station", two line separators, then
					// "Song".
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						String description = trackInfo.getSongTitle();
						if (description.length() > 0) {
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						shoutcast = "";
						// A non-zero status shows online, zero offline; listener counts, peak,
						// maximum and bitrate follow on separate lines.
						shoutcast += getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

						shoutcast += lineSeparator;
						shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						shoutcast += lineSeparator;

						shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						shoutcast += lineSeparator;

						shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						shoutcast += lineSeparator;

						shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared, so those rows are hidden for info shown
					// here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					// A live stream that gave no info is remembered, so the next request for that
					// uri shows empty info without starting a task.
					if (isNewHtml(audioItem.uri) && audioItem.type.isLiveStream()
							&& (trackInfo == null || trackInfo == TrackInfo2.empty())) {
						lastBadHtml = audioItem.uri;
					}
				}
			});
		}
	}

	// Carries the service's current track and state over to a newly loaded playlist and hands that playlist to the service.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Without a service or a loaded playlist nothing is synced.
		if (null == audioService || null == loadedPlaylist) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.isLoggingEnabled();
			// When the service already holds the loaded playlist object itself, the index search
			// is skipped and only the playback state is copied over.
			if (servicePlaylist != loadedPlaylist) {
				if (!servicePlaylist.isSameAs(loadedPlaylist)) {
					return;
				}
				// Example: if the service playlist's index is -1 or its item differs from the
				// service's current item, the loaded playlist is searched by item, then by uri; an
				// index not found leaves the loaded playlist's current index as it was.
				int activityTrackIndex = servicePlaylist.getCurrentIndex();
				if (activityTrackIndex == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(activityTrackIndex), audioService.getCurrentItem())) {
					// Service track index is not synchronized. Find the track by item or by uri.
					AudioItem activityCurrentAudioItem = audioService.getCurrentItem();
					if (activityCurrentAudioItem != null) {
						activityTrackIndex = loadedPlaylist.indexOf(activityCurrentAudioItem);
						if (activityTrackIndex == -1) {
							activityTrackIndex = loadedPlaylist.indexOfUri(activityCurrentAudioItem.uri);
						}
					} else {
						activityTrackIndex = -1;
					}
				}

				if (loadedPlaylist.isValidIndex(activityTrackIndex)) {
					loadedPlaylist.setCurrentIndex(activityTrackIndex);
				}
			}
			// The playback state is copied even when no index was found, then the service gets the
			// loaded playlist.
			loadedPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(loadedPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
	 * activity's, a missing file starts an expansion, and an expansion error ends the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.Radio249188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, comparing the service's playlist with
				// the old activity playlist; the service is called clean when it has none or holds
				// that same playlist.
				boolean audioServicePlaylistIsClean = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Repeat takes the stored mode on every load (OFF when none is stored), whatever the
				// loaded file held.
				String storedRepeat = getPlayerPreferences().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode mixMode = getShuffleMode();

				Playlist currentList;
				currentList = Radio249188_PlaylistManager.getLoadedPlaylist();
				if (currentList != null) {
					// The loaded playlist takes the stored repeat and shuffle modes before it is
					// synced with the service and shown.
					playlist = currentList;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mixMode;

					// Synchronize the new playlist with the playback service
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					// The loaded playlist is saved again right after it is shown.
					savePlaylist();

					// Update service playlist to new version if it is clean
					if (audioServicePlaylistIsClean) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// If playback is paused, start blinking the time.
					if (null != audioService && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (null != blinkTimer) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.seltetra.radios.de.elsalvador.Radio249188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt by expansion.
				startPlaylistExpand();
			} else if ("com.seltetra.radios.de.elsalvador.Radio249188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, without saving (the expand request already asked for a
				// save) and without restarting the blinking; the refresh progress always ends
				// here.
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				Playlist currentList;
				boolean audioServicePlaylistIsClean;

				audioServicePlaylistIsClean = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				String storedRepeat = getPlayerPreferences().getString("REPEAT_MODE", null);
				repeatMode = storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;

				shuffleMode = getShuffleMode();

				currentList = Radio249188_PlaylistManager.getLoadedPlaylist();
				if (null != currentList) {
					playlist = currentList;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Synchronize the new playlist with the playback service
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					// Update service playlist to new version if it is clean
					if (audioServicePlaylistIsClean) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
			} else if ("com.seltetra.radios.de.elsalvador.Radio249188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.seltetra.radios.de.elsalvador.Radio249188.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
				PlaylistStatus status;
				// Only an expansion error ends the refresh progress; load and save errors change
				// nothing visible.
				if (statusString != null) {
					status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast it receives.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Runs on a background thread and reads the activity's playlist and services through radio,
	 * which must be set before execute. It returns whether any cache record changed, so
	 * onPostExecute redraws the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio249188 radio;

		@Override
		protected final Object doInBackground(final Object[] params) {
			Playlist playlist = radio.playlist;
			AudioCacheService cache = radio.audioCacheService;
			AudioService audioService = radio.audioService;
			boolean updated = false;

			if (playlist != null && cache != null) {
				// Storage and network state are read once per pass and used for every track.
				boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				boolean canDownload = NetworkState.isAvailable();
				if (audioService != null) {
					boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
					AudioItem activeAudioItem;
					if (playlistIsActive) {
						activeAudioItem = audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, the empty item matches no
						// track, so no track is treated as current.
						activeAudioItem = AudioItem.empty();
					}

					int audioItemCount = playlist.size();
					for (int index = 0; index < audioItemCount && !isCancelled(); index++) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						boolean activeAudioItemMatches = audioItem.isSameAs(activeAudioItem);

						if (cache.contains(uri)) {
							CacheItem cacheItem = cache.getItem(uri);
							// A file counts as present only if storage is mounted and the record
							// has a non-empty file name whose file exists.
							boolean exists = storageMounted && null != cache && cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File(cache.getFilePath(cacheItem.fileName)).exists();
							// A record flagged cached whose file is gone is marked not downloaded;
							// a DOWNLOADED record not yet flagged is flagged when its file exists,
							// or reset to NONE when it does not.
							if (cacheItem.cached) {
								if (!exists) {
									cache.setDownloaded(uri, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (exists) {
									cache.setDownloaded(uri, true);
								} else {
									cache.setState(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads restart only while the network is available.
							if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
								// Restart the download of a queued item
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									cache.download(audioItem.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!playlistIsActive || !activeAudioItemMatches)) {
								// Items marked as playing that are not the current track are stopped
								cache.setState(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// The current track's state is set from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (playlistIsActive && activeAudioItemMatches) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cache.setState(uri, CacheItem.CacheState.STREAMING);
								} else {
									cache.setState(uri, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							} else if (audioService.isPaused()) {
								cache.setState(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; records already consistent are
					// skipped and do not count as changes.
					int audioItemCount = playlist.size();
					for (int index = 0; index < audioItemCount && !isCancelled(); index++) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						if (cache.contains(uri)) {
							CacheItem cacheItem = cache.getItem(uri);
							boolean exists = storageMounted && null != cache && cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File(cache.getFilePath(cacheItem.fileName)).exists();
							if (cacheItem.cached) {
								if (exists) {
									continue;
								}
								cache.setDownloaded(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (exists) {
									cache.setDownloaded(uri, true);
								} else {
									cache.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// A cancelled pass never redraws, so only the newest pass updates the list.
			if (!isCancelled() && updated && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies playback service broadcasts to the controls; broadcasts are ignored unless the
	 * service holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// A new track is starting: title from the service, pause button shown,
					// blinking stopped, time and seek bar at zero.
					case Preparing:
						if (null != audioService) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if (null != blinkTimer && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// Stopped resets time and seek bar, shows play, stops blinking, and blanks the
					// title unless it already shows the no-track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						Radio249188.this.setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (null != blinkTimer && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing: {
						// updatePlaybackUi restarts the one-second progress loop and rewrites the
						// title when the view reference was cleared.
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (null != blinkTimer && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused:
						// Paused shows play and starts blinking; the progress loop ends by itself
						// since the service no longer reports playing.
						updatePlayPauseButtons(false);
						if (null != blinkTimer) {
							blinkTimer.start();
						}
						break;

					default:
						break;
				}
				// Every state change redraws the list and starts a new cache pass so row states
				// follow playback.
				RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				updateCacheState();
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is looked up on demand here because onStop clears it.
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				int max;
				if (null != seekBar) {
					max = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					seekBar.setProgress(max);
					Radio249188.this.setTimeText(TimeFormatter.format(max));
				} else {
					max = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					Radio249188.this.setTimeText(TimeFormatter.format(max));
				}
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no-track text; while stopped, a non-empty text is
				// blanked unless the title already shows the no-track text.
				String nowPlaying = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				if (null == nowPlaying || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (null != audioService
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title; a null message leaves it unchanged.
				String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				if (null != errorMessage) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Recognizes the ringtone-set and error broadcasts but changes nothing for either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
