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
import android.text.format.DateUtils;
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
 * Serves as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so list rows report taps and long presses back to onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio197030 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the dialog for each id and
	 * onPrepareDialog fills it every time it is shown.
	 */
	private static final int SHOW_DIALOG_TRACK_INFO = 2;
	private static final int SHOW_DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Each value is both the permission request code and the pending request type kept in
	 * pendingPermissionRequest; setTrackAsSoundWithPermission and onRequestPermissionsResult map
	 * 1, 2 and 3 to the ringtone, notification and alarm sound types.
	 */
	private static final int READ_STORAGE_PERMISSION_FOR_RINGTONE = 1;
	private static final int READ_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
	private static final int READ_STORAGE_PERMISSION_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ActivityChecker sharedHelper = new AndromoActivity.ActivityChecker();
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private MenuItem refreshMenuItem;
	
	/**
	 * The playlist shown in the list. onCreate and the playlist manager broadcasts replace it
	 * wholesale. onServiceConnected also swaps in the service's own instance when that one
	 * matches, and from then on both sides share one object.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder when the bind connects and cleared in onDestroy; most methods check it
	 * for null before use.
	 */
	private AudioService audioService;
	private CacheSession pendingConnection;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Uri of the last live stream whose lookup returned no metadata. While a stream's uri equals
	 * it, the info dialog skips the network lookup; it is saved and restored under the key
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;
	/** Preferred player type. */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the control icons and texts; applyToolbarTheme overwrites it with the toolbar text
	 * color, and this initial value stays when no toolbar theme exists.
	 */
	private int themeColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * Station index used for the share fallback text; -1 means unset, and onCreate replaces it
	 * with the default index.
	 */
	int stationId = -1;
	private int toolbarAccentColor = 0xdfffffff;
	
	/**
	 * True only between onServiceConnected and onStop or a disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop. Together with serviceBound it stops
	 * onStart and playTrack from binding twice while a connection is pending, and lets onStop
	 * unbind a bind that has not connected yet.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Holds the result of bindService for the cache service, so a bind that returned false is
	 * tried again on the next onStart.
	 */
	private boolean cacheBound;
	/**
	 * Records a refresh animation asked for before the options menu existed; onCreateOptionsMenu
	 * starts it once the refresh item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set when the playlist is expanded
	 * from resource arrays.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays need expanding by the playlist manager; it gates saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track plays once both the playlist and the service are ready; each
	 * consumer clears it after use.
	 */
	private boolean needsAutoPlay;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private boolean retainingInstance;
	private boolean titleBlinkOn = false;
	/**
	 * Sound type and track index remembered across the permission prompts; -1 in either means no
	 * request is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Created with the activity on the main thread, so tasks post dialog and field updates through
	 * it back to that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is used once, by
	 * whichever of onServiceConnected and refreshPlaylistAdapter first sees both playlist and
	 * service, and then reset.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Text last put in the title view; it survives recreation and is compared with the no_track
	 * string to decide whether to clear the title.
	 */
	private String statusText;
	
	/**
	 * Track info dialog contents, written by showTrackInfo and setTrackInfoFromMetadata, read by
	 * onPrepareDialog and saved in onSaveInstanceState; an empty or null field hides its section.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info lookup is in progress or about to start. onPrepareDialog reads it to start
	 * the lookup, and onSaveInstanceState saves it so a recreated activity starts the lookup
	 * again.
	 */
	AudioItem pendingTrack;
	/**
	 * Inflated once in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can
	 * reach its child views.
	 */
	private View trackInfoView;
	/**
	 * Running lookup, kept so the progress dialog's cancel handler and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Scroll offset of the info dialog's scroll view, captured on save and applied after the
	 * dialog lays out; zero for each newly shown info.
	 */
	int trackInfoScrollY;
	/**
	 * True while the info dialog is open; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Adopts the bound service and reconciles its playlist with this activity's playlist before
	 * any auto play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service instance, so the calls below go
			// straight to the service object.
			Radio197030.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Radio197030.this.serviceBound = true;
			
			// Sync audio service state with this activity.
			syncPlaybackUi();
			// Resumes the blinking time text when the service is already paused on this playlist.
			if(audioService != null && isPlayingThisPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			if(Radio197030.this.playlist != null && Radio197030.this.audioService != null) {
				Playlist servicePlaylist = Radio197030.this.audioService.getPlaylist();
				// A non-empty service playlist that matches is adopted, so the list shows the
				// service's current index and state; a non-empty one that does not match is left
				// alone, which keeps another station playing.
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(Radio197030.this.playlist.matches(servicePlaylist)) {
						Radio197030.this.playlist = servicePlaylist;
						Radio197030.this.audioService.playerType = 3;
						Radio197030.this.audioService.setAutoPlay(false);
						final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// An empty or absent service playlist is replaced by this activity's playlist.
					Radio197030.this.audioService.setPlaylist(Radio197030.this.playlist);
					Radio197030.this.audioService.playerType = 3;
					Radio197030.this.audioService.setAutoPlay(false);
				}
				if(Radio197030.this.autoPlayTrackIndex >= 0) {
					// The && binds tighter than ||, so this plays when the service is stopped, or
					// when it is paused on a playlist that is not the same as this one; a service
					// that is playing keeps playing.
					if(Radio197030.this.audioService.isStopped() || Radio197030.this.audioService.isPaused() && !Radio197030.this.playlist.isSameAs(Radio197030.this.audioService.getPlaylist())) {
						Radio197030.this.playTrack(Radio197030.this.autoPlayTrackIndex);
					}
					// The index is consumed whether or not it played, and the return skips the
					// needsAutoPlay branch.
					Radio197030.this.autoPlayTrackIndex = -1;
					Radio197030.this.needsAutoPlay = false;
					return;
				}
				if(Radio197030.this.needsAutoPlay) {
					Radio197030.this.playTrack(0);
					Radio197030.this.needsAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag drops; audioService keeps its reference.
			Radio197030.this.serviceBound = false;
		}
	};

	/**
	 * Binds the cache service that records per-track download and play state.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Radio197030.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Radio197030.this.cacheBound = true;
			// Merges entries from the shared cache file before switching the service to this
			// activity's own file, then runs a cache state pass so the list shows current states.
			Radio197030.this.audioCacheService.mergeFrom("audio_cache.dat");
			Radio197030.this.audioCacheService.setCacheFile("Radio197030_cache.dat");
			Radio197030.this.updateCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// With the reference gone, isCachedFileAvailable reports false and the context menu
			// sends intents to the cache service instead of calling it.
			Radio197030.this.audioCacheService = null;
			Radio197030.this.pendingConnection = null;
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible, which is how a paused track is
	 * shown; stopBlinking and onStop leave it visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(Radio197030.this.timeCurrentView != null) {
				Radio197030.this.timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time text and reposts itself every 1000 ms
	 * while the service is playing, so the loop ends on its own when playback stops.
	 */
	private Runnable progressRefreshTask = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					// A position of -1 means the service has none, and the text shows 0:00.
					int progress = audioService.getPosition();
					if(progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(Radio197030.this.progressRefreshTask, 1000L);
					}
					return;
				}
				// Without a seek bar, the loop runs on the time view instead.
				int progress = audioService.getPosition();
				if(progress != -1) {
					setTimeText(TimeFormatter.format(progress));
				} else {
					setTimeText("0:00");
				}
				if(audioService.isPlaying()) {
					timeCurrentView.postDelayed(Radio197030.this.progressRefreshTask, 1000L);
				}
			}
		}
	};

	/**
	 * Example: title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)"; a
	 * remote item then gets a space and its uri appended. An untitled item falls back to its uri
	 * alone. An empty result stays empty, so the caller falls back to the station name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if(item != null) {
			if(item.title != null && item.title.length() > 0) {
				nowPlayingText = item.title;
				final String artistName = item.artist;
				final String albumTitle = item.album;
				final String year = item.year;
				final boolean hasArtist = artistName != null && artistName.length() > 0;
				final boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// The parentheses appear only when at least one of artist, album and year is
				// non-empty, and the parts are joined with a comma and a space.
				if(hasArtist || hasAlbum || hasYear) {
					nowPlayingText = nowPlayingText + " (";
					if(hasArtist) {
						nowPlayingText = nowPlayingText + artistName;
						if(hasAlbum) {
							nowPlayingText = nowPlayingText + ", " + albumTitle;
						}
						if(hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else if(hasAlbum) {
						nowPlayingText = nowPlayingText + albumTitle;
						if(hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else if(hasYear) {
						nowPlayingText = nowPlayingText + year;
					}
					nowPlayingText = nowPlayingText + ")";
				}
				// A remote item's uri is appended after the title part.
				if(item.isRemote()) {
					if(nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + item.uri;
				}
			} else if(item.uri != null && item.uri.length() > 0) {
				nowPlayingText = item.uri;
			}
		}
		if(nowPlayingText.length() > 0) {
			// Wraps the text in the listening_to format string; an empty text is returned
			// unwrapped.
			nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		}
		return nowPlayingText;
	}

	/**
	 * Records the request first so the permission callbacks can finish it. If storage permission
	 * is not granted, it either shows the rationale dialog or requests directly with the sound
	 * type as request code, and returns with the pending values still set for
	 * onRequestPermissionsResult. With permission held, it sets the sound at once and clears the
	 * pending values.
	 */
	private void setTrackAsSoundWithPermission(int type, int track) {
		this.pendingPermissionRequest = type;
		this.pendingPermissionTrack = track;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's OK asks for the permission with the stored type; its cancel
			// button and dismissing it both forget the pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio197030.this,
									new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
									Radio197030.this.pendingPermissionRequest);
								break;
							default:
								Radio197030.this.pendingPermissionRequest = -1;
								Radio197030.this.pendingPermissionTrack = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Radio197030.this.pendingPermissionRequest = -1;
							Radio197030.this.pendingPermissionTrack = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
					type);
			}
			return;
		}
		
		// Maps the request type to a RingtoneManager type; any other value does nothing.
		switch(type) {
		case READ_STORAGE_PERMISSION_FOR_RINGTONE:
			setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
			break;
		case READ_STORAGE_PERMISSION_FOR_NOTIFICATION:
			setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case READ_STORAGE_PERMISSION_FOR_ALARM:
			setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		
		this.pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * Asks the playlist manager to load this station's saved playlist JSON, passing the maximum
	 * age in milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * latter triggers expansion from resources. onCreate passes one day, or 0 while a track info
	 * dialog is being restored.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		final Intent service = new Intent("com.seltetra.radios.de.elsalvador.Radio197030.PlaylistManager.action.LOAD",
			null, this, Radio197030_PlaylistManager.class);
		service.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197030_playlist.json");
		service.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(service);
	}

	/**
	 * Finishes a lookup. The work is posted through the handler, so it runs on the main thread
	 * even when a background task calls this. It closes the progress dialog, builds the info
	 * fields and shows the info dialog, which onPrepareDialog fills.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
		this.trackInfoTask = null;
		this.pendingTrack = null;
		if(this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(SHOW_DIALOG_GETTING_TRACK_INFO);
					String description;
					// TrackInfo2.empty() is compared by identity, so only that exact instance or
					// null counts as no metadata.
					if(metadata == null || metadata == TrackInfo2.empty()) {
						trackTitle = item.title;
						description = "";
					} else {
						final String newline = System.getProperty("line.separator");
						// With a song title, the title becomes the item title, a blank line and
						// the song; for example item Radio with song Tune gives Radio, two
						// newlines, Tune.
						trackTitle = metadata.getSongTitle().length() > 0
							? item.title + newline + newline + metadata.getSongTitle() : item.title;
						// Description lines in order: online or offline status, current and unique
						// listeners, peak listeners, max listeners and bitrate, each from its
						// format string.
						description = getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline);
						description += newline;
						description += getString(R.string.metadata_current_listeners, metadata.currentListeners,
							metadata.uniqueListeners);
						description += newline;
						description += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						description += newline;
						description += getString(R.string.metadata_max_listeners, metadata.maxListeners);
						description += newline;
						description += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackShoutcast = description;
					// Stream info has no artist, album or year, so these are blanked and their
					// dialog sections hide.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_DIALOG_TRACK_INFO);
					// A live stream that returned no metadata has its uri stored in lastBadHtml,
					// so the next info request for it shows the empty info without another lookup.
					if(isTrackInfoChanged(item.uri) && item.type.isLiveStream()
							&& (metadata == null || metadata == TrackInfo2.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, which can be
	 * different objects. It then stores the mode under PLAYLIST_MODE, which getDefaultPlaylistMode
	 * reads before anything else.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = mode;
		}
		final Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		final SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode through the service and on the local playlist, then stores it under
	 * REPEAT_MODE, which the playlist broadcasts read back when a playlist arrives; a null or
	 * empty toast message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if(this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener) {
		// The negative button uses the same listener as the positive one, so listeners tell them
		// apart by the which argument and treat anything but BUTTON_POSITIVE as a refusal; back or
		// an outside touch goes to cancelListener.
		new android.support.v7.app.AlertDialog
			.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	private void updatePlayPauseButtons(boolean activeTrack) {
		// Only show pause controls if playing back this playlist.
		final boolean pauseControls = activeTrack && isPlayingThisPlaylist();
		// Exactly one of play and pause is visible; the views are looked up lazily because the
		// controls come from an inflated stub.
		if(this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if(this.playButton != null) {
			if(pauseControls) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(this.pauseButton != null) {
			if(pauseControls) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fills the same fields as showTrackInfo, with the same title and description rules, but
	 * synchronously and without touching any dialog.
	 */
	private void setTrackInfoFromMetadata(AudioItem item, TrackInfo2 metadata) {
		String description;
		if(metadata != null && metadata != TrackInfo2.empty()) {
			final String newline = System.getProperty("line.separator");
			trackTitle = metadata.getSongTitle().length() > 0
				? item.title + newline + newline + metadata.getSongTitle() : item.title;
			description = getString(metadata.status != 0 ? R.string.metadata_status_online
				: R.string.metadata_status_offline);
			description += newline;
			description += getString(R.string.metadata_current_listeners, metadata.currentListeners,
				metadata.uniqueListeners);
			description += newline;
			description += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			description += newline;
			description += getString(R.string.metadata_max_listeners, metadata.maxListeners);
			description += newline;
			description += getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackTitle = item.title;
			description = "";
		}
		trackShoutcast = description;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service gives for it.
	 */
	private boolean isCachedFileAvailable(String filename) {
		final AudioCacheService cache = this.audioCacheService;
		return cache != null && filename != null && filename.length() > 0
			&& new File(cache.getFilePath(filename)).exists();
	}

	/**
	 * Any non-null uri other than lastBadHtml counts as changed; a null uri never does.
	 */
	private boolean isTrackInfoChanged(String trackUrl) {
		return trackUrl != null && !trackUrl.equals(this.lastBadHtml);
	}

	// The track info helpers call these while they fill the info dialog's fields
	void clearTrackInfo() {
		// Forget the info task
		this.trackInfoTask = null;
	}

	void refreshDisplay() {
		// No lookup is pending any more
		this.pendingTrack = null;
	}

	void refreshTrackViews() {
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		this.trackInfoScrollY = 0;
	}

	/**
	 * Stores the request, then asks for confirmation before opening the system write-settings
	 * screen for this package; onActivityResult resumes the request when that screen returns.
	 */
	private void requestWriteSettingsPermission(final int type, final int track) {
		this.pendingPermissionRequest = type;
		this.pendingPermissionTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break; }
					default:
						Radio197030.this.pendingPermissionRequest = -1;
						Radio197030.this.pendingPermissionTrack = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Radio197030.this.pendingPermissionRequest = -1;
					Radio197030.this.pendingPermissionTrack = -1;
				}
			});
	}

	/**
	 * Syncs the given playlist's current track and state with the playlist of the audio service and
	 * hands it to the service.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a playlist.
		if(this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// When the service already holds this very object there is nothing to align, so
				// only the state copy and hand-over below run.
				if(servicePlaylist != newPlaylist) {
					// A different service playlist that does not match means another station is
					// playing, and the method returns without handing over.
					if(!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int servicePlayingIndex = servicePlaylist.getCurrentIndex();
					// The service's index counts only when the item at it is the service's current
					// item. Otherwise that item is searched in the new playlist by item, then by
					// uri. For example, a service index of 3 whose item is not the playing one
					// leads to a search, and a miss leaves the new playlist's index unchanged.
					if(servicePlayingIndex == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(servicePlayingIndex),
							this.audioService.getCurrentItem())) {
						final AudioItem currentAudioItem = this.audioService.getCurrentItem();
						if(currentAudioItem != null) {
							servicePlayingIndex = newPlaylist.indexOf(currentAudioItem);
							if(servicePlayingIndex == -1) {
								servicePlayingIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
							}
						} else {
							servicePlayingIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(servicePlayingIndex)) {
						newPlaylist.setCurrentIndex(servicePlayingIndex);
					}
				}
				// The new playlist takes the service's playback state, so the list draws the right
				// row state.
				newPlaylist.playbackState = this.audioService.getState();
			}
			// Hands the playlist over even when the service had none.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the one showing instead of queuing
			// behind it.
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * A color of -1 means take the text color of the toolbar theme; with no such theme, themeColor
	 * keeps its previous value. The accent color comes from the theme and themeColor, and
	 * themeColor then tints the play, pause and stop icons and the title and time texts.
	 */
	private void applyToolbarTheme(int color) {
		if(color == -1) {
			final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}
		toolbarAccentColor = themeColor;
		final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(themeResId != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
		}
		final ImageView playImage = (ImageView) findViewById(R.id.play);
		if(playImage != null) {
			playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if(pauseImage != null) {
			pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if(trackTitleText != null) {
			trackTitleText.setTextColor(themeColor);
		}
		final TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if(timeTextView != null) {
			timeTextView.setTextColor(themeColor);
		}
		final ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if(stopImage != null) {
			stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and for ringtones that a phone radio exists; each failure shows
	 * its own long toast. On success SetRingtoneService does the work, and its result arrives as a
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(this.playlist != null) {
				final AudioItem item = this.playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					if(!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist folder and the sound type travel as extras.
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
			Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String text) {
		if(this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if(this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	/**
	 * Moves the playlist's current index, hands the playlist to the service and starts playback of
	 * that index. Nothing is sent unless the adapter has an item at the index and the service
	 * reference is set.
	 */
	private void playTrack(int index) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
				this.audioService.getClass());
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes syncPlaybackUi look it up again and write the
			// service's now-playing text, which it only does when the reference is null.
			this.trackTitleView = null;
			// If the service is not bound yet, the same intent binds it and onServiceConnected
			// syncs the UI later.
			if(!this.serviceBound) {
				this.serviceBindRequested = true;
				bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			syncPlaybackUi();
		}
	}

	/**
	 * Also records the text in statusText so it survives recreation.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Only the three RingtoneManager types are valid; any other value throws
	 * IllegalArgumentException, so callers pass one of those constants.
	 */
	private String getSoundTypeName(int soundType) {
		final int nameId;
		switch(soundType) {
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(nameId);
	}

	/**
	 * Builds radio_event from the activity type.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase()
			+ "_event";
	}

	/**
	 * Publishes an empty playlist carrying the id, default shuffle mode, repeat OFF and owner
	 * class. It then asks the playlist manager to expand the four resource arrays into it and save
	 * the result. PLAYLIST_EXPANDED later stops the refresh animation started here.
	 */
	private void loadPlaylistFromResources() {
		final Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197030.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Radio197030_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio197030/radio_playlist_416339_432666_197030";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getDefaultPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio197030_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio197030_track_files);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio197030_track_titles);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio197030_track_descriptions);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio197030_track_types);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197030_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Updates the adapter view when a new playlist is set.
	 */
	// Runs the cache state task again, in place of one still running
	private void updateCacheState() {
		// A cancelled task skips the redraw in onPostExecute, and its loop stops at the next
		// isCancelled check.
		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
		}
		this.cacheSyncTask = new CacheSyncTask();
		// The task reads the playlist and both services through this reference, so it is set
		// before execute.
		this.cacheSyncTask.activity = this;
		this.cacheSyncTask.execute();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, re-checks cache
	 * states, and restores the list position saved by savePlaybackState. It then runs any pending
	 * auto play.
	 */
	private void refreshPlaylistAdapter() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist,
				R.layout.audio_list_row_radio197030));
		} else {
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		updateCacheState();
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			// The saved first visible row, 0 when none was saved.
			final int listIndex = prefs.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if(this.playlist != null && this.audioService != null) {
			// Same rule as in onServiceConnected: the requested track plays only if the service is
			// stopped or paused on another playlist.
			if(this.autoPlayTrackIndex >= 0) {
				boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				// Auto play if stopped, or if paused on a different playlist.
				if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					playTrack(this.autoPlayTrackIndex);
				}
				// The track index value has been consumed, so reset it.
				this.autoPlayTrackIndex = -1;
			} else {
				// Without a pending auto play there is nothing to consume.
				if(!this.needsAutoPlay) {
					return;
				}
				boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			// Reached after either branch, so the flag is cleared once the playlist and service
			// were both present.
			this.needsAutoPlay = false;
		}
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes; list position and playback
	 * state go instead to the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getDefaultPlaylistMode() {
		// The stored mode comes first; without one the playlist, the service, then SEQUENTIAL.
		final String stored = getPrefs().getString("PLAYLIST_MODE", null);
		// A stored name that is not a ShuffleMode constant makes valueOf throw
		// IllegalArgumentException.
		Playlist.ShuffleMode result = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if(result == null) {
			if(this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if(this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Save the current list position and playback settings to the activity preferences file.
	 */
	private void savePlaybackState() {
		if(this.layoutManager == null) {
			return;
		}
		// Saves the first fully visible row; when none is fully visible, NO_POSITION becomes 0.
		int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if(listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null) {
			return;
		}
		editor.putInt("listIndex", listIndex);
		if(this.playlist != null) {
			editor.putString("playerState", this.playlist.playbackState.name());
			editor.putInt("currentTrack", this.playlist.getCurrentIndex());
		}
		// commit writes synchronously before returning.
		editor.commit();
	}

	/**
	 * Compares with matches rather than identity, so a separately loaded copy of the same playlist
	 * counts.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null
			&& this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Makes the time text visible after stopping, so it never stays hidden mid-blink.
	 */
	private void stopBlinking() {
		if(this.blinkTimer != null && this.timeCurrentView != null) {
			this.blinkTimer.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before API 23 there is no write-settings grant to check, so this is always true there.
	 */
	private boolean canWriteSettings() {
		final boolean canWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
			|| Settings.System.canWrite(this);
		return canWrite;
	}
	
	/**
	 * No TelephonyManager counts as available; only PHONE_TYPE_NONE rules out ringtones.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view as the progress indicator; if the menu is not built
	 * yet, the request waits in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void resetSeekBar() {
		if(this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Also clears any deferred start, so a menu built later does not start an animation for work
	 * already finished.
	 */
	private void stopRefreshAnimation() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Acts only when the service plays this playlist. While the service is active, the title is
	 * refreshed if the view reference was dropped, the time text shows the position, and the
	 * refresh loop restarts if playing. An inactive service shows 0:00.
	 */
	private void syncPlaybackUi() {
		if(this.audioService != null && isPlayingThisPlaylist()) {
			if(this.audioService.isActive()) {
				if(this.trackTitleView == null) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				final int position = this.audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if(this.audioService.isPlaying() && this.timeCurrentView != null) {
					this.timeCurrentView.postDelayed(this.progressRefreshTask, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		// Save the playlist to private storage for this activity.
		final Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197030.PlaylistManager.action.SAVE",
			null, this, Radio197030_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197030_playlist.json");
		// Publishes the activity's playlist for the manager to write to Radio197030_playlist.json;
		// success arrives as PLAYLIST_SAVED.
		Radio197030_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void startBlinking() {
		if(this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * Negative positions are ignored; any other tap plays that row.
	 */
	@Override
	public final void onItemClick(int position) {
		if(position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item's group id names the action and its item id carries the track index, which
	 * onContextItemSelected reads back. Only valid indexes get a menu. The ringtone entry also
	 * needs a phone radio, and the other sound and share entries follow their allowed flags.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				// The info entry is added only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(this.ringtoneAllowed && isPhoneAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(this.notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(this.alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(this.shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio197030_activity_title);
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
		return sharedHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * When the write-settings screen returns with the grant given, the stored request resumes, and
	 * it may still ask for storage permission; without the grant it is forgotten.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if(canWriteSettings()) {
				if(this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
					setTrackAsSoundWithPermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingPermissionTrack = -1;
			}
			break;
		}
		// Every request code, this one included, is also passed to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if(v != null) {
			final int id = v.getId();
			// Play hands the playlist to the service and plays its current index, or index 0 when
			// there is no playlist.
			if(id == R.id.play) {
				if(this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
	
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					
					int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
					
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this,
						this.audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				// Previous and next go through the service only when it plays this playlist;
				// otherwise only the playlist's cursor moves and the list redraws.
				if(isPlayingThisPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this,
						this.audioService.getClass()));
				} else if(this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isPlayingThisPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this,
						this.audioService.getClass()));
				} else if(this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// Reads the effective mode, with the stored preference first, and toggles between
				// SEQUENTIAL and SHUFFLE.
				if(getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it
				// starts from OFF and moves to ONE_TRACK.
				switch(this.playlist != null
					? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int trackIndex = item.getItemId();
		// An item id of -1 carries no track index, so the superclass handles it.
		if(trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		
		// Groups 1 to 4 and 6 come from onCreateItemContextMenu; groups 11 to 19 are handled for
		// any items carrying those ids. A case that breaks out of the switch still returns true at
		// the end.
		switch(item.getGroupId()) {
		case 1:
			// Each sound entry checks its allowed flag, then proceeds at once or first asks for
			// the write-settings grant, with the request type and track remembered.
			if(this.ringtoneAllowed) {
				if(canWriteSettings()) {
					setTrackAsSoundWithPermission(READ_STORAGE_PERMISSION_FOR_RINGTONE, trackIndex);
				} else {
					requestWriteSettingsPermission(READ_STORAGE_PERMISSION_FOR_RINGTONE, trackIndex);
				}
				return true;
			}
			break;
		case 2:
			if(this.notificationAllowed) {
				if(canWriteSettings()) {
					setTrackAsSoundWithPermission(READ_STORAGE_PERMISSION_FOR_NOTIFICATION, trackIndex);
				} else {
					requestWriteSettingsPermission(READ_STORAGE_PERMISSION_FOR_NOTIFICATION, trackIndex);
				}
				return true;
			}
			break;
		case 3:
			if(this.alarmAllowed) {
				if(canWriteSettings()) {
					setTrackAsSoundWithPermission(READ_STORAGE_PERMISSION_FOR_ALARM, trackIndex);
				} else {
					requestWriteSettingsPermission(READ_STORAGE_PERMISSION_FOR_ALARM, trackIndex);
				}
				return true;
			}
			break;
		// Share sends the row's now-playing text as plain text through ACTION_SEND.
		case 4: {
			if(!this.shareAllowed) {
				break;
			}
			Intent intent = null;
			if(this.playlist != null) {
				final AudioItem audioItem = this.playlist.getItem(trackIndex);
				if(audioItem != null) {
					String nowPlayingText = buildNowPlayingText(audioItem);
					// A row that yields no text, such as one with neither title nor uri, falls
					// back to the station name.
					if(nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.listening_to,
							StationNames.getName(this, this.stationId));
					}
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if(intent != null) {
				startActivity(intent);
				return true;
			}
			break; }
		// Stores the item and shows the progress dialog; onPrepareDialog starts the actual lookup.
		case 6:
			if(this.playlist != null) {
				final AudioItem audioItem = this.playlist.getItem(trackIndex);
				if(audioItem != null) {
					audioItem.type.isLiveStream();
					this.pendingTrack = audioItem;
					showDialog(SHOW_DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		// Downloads a non-live downloadable track and plays it when done. A play intent for the
		// track is wrapped in a PendingIntent and handed to the cache service, directly when
		// bound, otherwise through a DOWNLOAD intent.
		case 11:
			if(this.playlist != null) {
				final AudioItem audioItem = this.playlist.getItem(trackIndex);
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// A fresh request code from IdGenerator keeps this PendingIntent from being
					// matched to an earlier one built from an equal intent.
					final int autoplayRequestCode = IdGenerator.next();

					// Create a service intent for playing the item.
					final Playlist audioList = this.playlist;
					final String audioTitle = audioItem.title;
					final Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null,
						this, AudioService.class);
					playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
					if(audioList != null) {
						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", audioList.id);
					}
					playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
						Radio197030_PlaylistManager.getActionPrefix());
					if(audioTitle != null && !audioTitle.isEmpty()) {
						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", audioTitle);
					}
					// The play intent also carries a PendingIntent for loading this station's
					// saved playlist, built with its own fresh request code.
					final Intent loadIntent = Radio197030_PlaylistManager.createLoadIntent(this,
						"Radio197030_playlist.json");
					playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					final PendingIntent autoplayServiceIntent = PendingIntent.getService(
						this, autoplayRequestCode, playIntent, 0);
					if(autoplayServiceIntent != null) {
						if(this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.uri, false, true,
								autoplayServiceIntent);
						}
						else {
							// Ask the cache service to download the track and play it afterwards.
							final Intent getIntent = new Intent(
								"com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							getIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
							getIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
							getIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT",
								autoplayServiceIntent);
							startService(getIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					// A null PendingIntent shows an error, and the item still counts as handled.
					Toast.makeText(this,
						R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		// Download only: AUTOPLAY is false and no play intent is attached.
		case 12:
			if(this.playlist != null) {
				final AudioItem audioItem = this.playlist.getItem(trackIndex);
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if(this.audioCacheService != null) {
						this.audioCacheService.download(audioItem.uri);
						return true;
					}
					final Intent downloadIntent = new Intent(
						"com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			break;
		// Cancelling needs the bound cache service; there is no intent route here.
		case 13:
			if(this.playlist != null && this.audioCacheService != null) {
				final AudioItem audioItem = this.playlist.getItem(trackIndex);
				if(audioItem != null) {
					this.audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		// Both groups play the row.
		case 14:
		case 15:
			playTrack(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only when the service plays this playlist and the row is its current
		// track.
		case 16:
			if(this.audioService != null && this.playlist != null
				&& this.playlist.matches(this.audioService.getPlaylist())
				&& this.playlist.isCurrentIndex(trackIndex)) {
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
				startService(new Intent(this.audioService.getPauseAction(), null, this,
					this.audioService.getClass()));
				return true;
			}
			break;
		case 17:
			if(this.audioService != null && this.playlist != null
				&& this.playlist.matches(this.audioService.getPlaylist())
				&& this.playlist.isCurrentIndex(trackIndex)) {
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
				startService(new Intent(this.audioService.getStopAction(), null, this,
					this.audioService.getClass()));
				return true;
			}
			break;
		// Stops playback if the row is the service's current track, resets the row's cache count
		// to 0 when the cache service is bound, and redraws the list.
		case 18:
			if(this.audioService != null && this.playlist != null) {
				boolean updated = false;
				if(this.playlist.matches(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(trackIndex)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					this.audioService.stopPlayback();
					if(this.audioCacheService != null) {
						this.audioCacheService.setCount(this.playlist.getUri(trackIndex), 0);
					}
					updated = true;
				} else if(this.audioCacheService != null) {
					this.audioCacheService.setCount(this.playlist.getUri(trackIndex), 0);
					updated = true;
				}
				if(updated) {
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19:
			if(this.playlist != null) {
				final AudioItem audioItem = this.playlist.getItem(trackIndex);
				if(audioItem != null) {
					if(this.audioCacheService != null) {
						this.audioCacheService.delete(audioItem.uri);
						return true;
					}
					final Intent deleteIntent = new Intent(
						"com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
					startService(deleteIntent);
					return true;
				}
			}
			break;
		// These groups are left to the superclass.
		case 5:
		case 7:
		case 8:
		case 9:
		case 10:
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the controls and list, restores the track info and title state, then picks how to
	 * obtain the playlist, and finally loads the ad banner, records the rotation and applies the
	 * toolbar colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio197030_activity_title);
		// The stub is inflated with the radio controls layout; with NO_ID the inflated layout
		// keeps the ids set in its own XML.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if(this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if(this.stopButton == null) {
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if(this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		// A fixed-size linear list; the layout manager is kept for saving and restoring the scroll
		// position.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// stationId is -1 only on a fresh instance, which takes the default station index.
		if(this.stationId == -1) {
			this.stationId = StationNames.getDefaultIndex(this);
		}
		boolean trackInfoPending;
		// Restores the track info fields and flags saved by onSaveInstanceState; a saved pending
		// item also counts as a track info in progress.
		if(savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.pendingTrack != null) {
				trackInfoPending = true;
			}
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// A restored status text is written back to the title view.
			if(this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		final Intent intent = getIntent();
		// The auto play index is read only on a first start, so a recreated activity does not play
		// again.
		if(intent != null && savedInstanceState == null) {
			this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.needsAutoPlay = false;
		// When the playlist manager is idle, an expandable playlist is loaded from its saved file,
		// and a plain one is built straight from the resource arrays and shown. When the manager
		// is busy, the activity waits for its broadcast and shows the refresh animation only if it
		// is expanding.
		if(!Radio197030_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio197030_track_types,
				R.array.Radio197030_track_files);
			if(this.playlistExpandable) {
				this.needRefreshAction = true;
				// One day is the normal maximum age; 0 is passed while a track info dialog is
				// shown or pending.
				loadPlaylistWithMaxAge(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio197030/radio_playlist_416339_432666_197030";
				final Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Radio197030_track_files,
					R.array.Radio197030_track_titles, R.array.Radio197030_track_descriptions,
					R.array.Radio197030_track_types);
				filled.source = Playlist.PlaylistSource.AUTOMATIC;
				filled.shuffleMode = getDefaultPlaylistMode();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				filled.ownerClassName = getClass().getName();
				this.playlist = filled.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start the expandable flags are computed here; after recreation the
			// restored values stand.
			if(savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio197030_track_types, R.array.Radio197030_track_files);
			}
			if(Radio197030_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Records the starting display rotation.
		final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null) {
			this.lastRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyToolbarTheme for the toolbar theme's text color.
		applyToolbarTheme(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch(dialogId) {
		case SHOW_DIALOG_TRACK_INFO:
			// The view is kept in trackInfoView so its fields can be filled and its scroll read
			// later.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog
				.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(this.trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// OK and cancel both end the info display, so onPrepareDialog and
						// onSaveInstanceState stop treating it as open.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
		case SHOW_DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// If the user manually closes the dialog, cancel the task and
					// remove the dialog.
					if(trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(SHOW_DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(dialogId);
		}
	}
	
	/**
	 * Pins share to the action bar or removes it, and keeps refresh only when needRefreshAction is
	 * set, starting any animation deferred by startRefreshAnimation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if(this.showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if(this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup and drops the pending item and the service reference before the
	 * superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if(this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrack = null;
		this.audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Handled items return true; the others, including both shuffle items, go on to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		
		switch(menuItem.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// Refresh saves the list position, then re-expands the playlist from resources.
			savePlaybackState();
			loadPlaylistFromResources();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if(this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if(this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if(this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share: {
			String nowPlayingText = "";
			// Share prefers the service's now-playing text, skipped when it equals no_track, with
			// a remote item's uri appended. With no active service it uses the playlist's current
			// item, and an empty result falls back to the station name.
			if(this.audioService != null && this.audioService.isActive()) {
				final String title = this.audioService.getNowPlayingText();
				if(title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}
				// If this is a remote item, append its address.
				final AudioItem audioItem = this.audioService.getCurrentItem();
				if(audioItem != null && audioItem.isRemote()) {
					if(nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + audioItem.uri;
				}
			} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
			}
			final String shareText = nowPlayingText.length() == 0
				? getString(R.string.listening_to, StationNames.getName(this, this.stationId))
				: nowPlayingText;
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break; }
		// The shuffle items apply the mode but report unhandled, so the superclass also sees them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if(this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this,
					this.audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		if(!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}
	
	/**
	 * Saves the list position on every pause so refreshPlaylistAdapter can restore it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		this.retainingInstance = false;
	}
	
	/**
	 * Runs on every showDialog, so the info dialog is refilled each time and the progress dialog
	 * starts a new lookup each time.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch(dialogId) {
		case SHOW_DIALOG_TRACK_INFO:
			// Each of the five sections shows heading, divider and text only when its field is
			// non-empty, otherwise all three are GONE; info from showTrackInfo always hides
			// artist, album and year.
			if(this.showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0
						? this.trackTitle : getString(R.string.track_has_no_title));
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(this.trackArtist != null && this.trackArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(this.trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(this.trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(this.trackYear != null && this.trackYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(this.trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(this.trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView
					.findViewById(R.id.description_text);
				if(this.trackDescription != null && this.trackDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(this.trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it happens after the dialog lays out its
						// content; it is restored only when a description is shown.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio197030.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Starts the lookup for pendingTrack. Live streams fetch stream info unless the uri equals
		// lastBadHtml; assets read the bundled file; everything else is fetched remotely. Every
		// path ends in a track info helper, which closes this dialog.
		case SHOW_DIALOG_GETTING_TRACK_INFO:
			final AudioItem audioItem = this.pendingTrack;
			if(audioItem != null) {
				if(audioItem.type.isLiveStream()) {
					// A live stream is looked up remotely unless its uri equals lastBadHtml.
					if(isTrackInfoChanged(audioItem.uri)) {
						this.pendingTrack = audioItem;
						final StreamInfoTask task = new StreamInfoTask(new Radio197030AudioLoadListener(this, audioItem));
						this.trackInfoTask = task;
						task.execute(new String[] {audioItem.uri});
						return;
					}
					// The metadata hasn't changed, so display the existing track info.
					showTrackInfo(audioItem, TrackInfo2.empty());
					return;
				}
				this.pendingTrack = audioItem;
				final TrackInfoCallback listener = new Radio197030TrackInfoCallback(this, audioItem);
				// Assets are opened under the playlist folder, for example folder music and uri
				// a.mp3 give music/a.mp3; with no folder the uri is used alone.
				if(audioItem.isAsset()) {
					final AssetInfoTask task = new AssetInfoTask(listener);
					this.trackInfoTask = task;
					try {
						final String relPath = audioItem.uri;
						final String parentPath = playlist != null ? playlist.folder : null;
						final String path = parentPath != null && !"".equals(parentPath)
							? parentPath + "/" + relPath : relPath;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					} catch(IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrack = null;
						if(this.handler != null) {
							this.handler.post(new Radio197030ResetInfoRunnable(this, audioItem));
						}
						return;
					}
				}
				final RemoteInfoTask task = new RemoteInfoTask(listener);
				this.trackInfoTask = task;
				task.execute(new String[] {audioItem.uri});
				return;
			}
			// Unable to get selected item. Dismiss the progress dialog and say so.
			if(this.handler != null) {
				this.handler.post(new Radio197030ToastRunnable(this));
			}
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Completes a storage permission request for the track kept in pendingPermissionTrack; a
	 * denial or an empty result does nothing. The pending values are cleared for every request
	 * code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case READ_STORAGE_PERMISSION_FOR_RINGTONE:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case READ_STORAGE_PERMISSION_FOR_NOTIFICATION:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case READ_STORAGE_PERMISSION_FOR_ALARM:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
	}
	
	/**
	 * When expandable, checks the playlist manager's last status: EXPANDED re-expands from
	 * resources and SAVED reloads the saved file with a one-day maximum age; other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if(this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Radio197030_PlaylistManager.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED) {
				loadPlaylistFromResources();
				return;
			}
			if(playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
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
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the pending lookup item, the info fields and flags, and the title under the keys
	 * onCreate reads; the scroll offset is read from the live view only while the dialog is
	 * showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Save text of now playing message.
		outState.putString("StatusText", this.statusText);
	}
	
	/**
	 * Binds the audio service once and binds the cache service. It then registers the three
	 * receivers on the local broadcast manager and syncs the controls with any playback already
	 * running.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Both flags are checked so a bind already requested by playTrack is not repeated.
		if(!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			final Intent service = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this,
				AudioService.class);
			service.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(service, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if(!this.cacheBound) {
			this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if(this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if(this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}
		
		if(this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if(this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		
		if(this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.seltetra.radios.de.elsalvador.Radio197030.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197030.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197030.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if(this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		syncPlaybackUi();
	}

	/**
	 * Undoes onStart. It saves the playlist unless the manager is saving or expanding, cancels the
	 * cache pass, unbinds both services, unregisters the receivers, and stops the blink and the
	 * progress loop.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// If an ongoing operation is save or expand then don't save the playlist
		// as it is now or will be changed.
		if(this.playlistExpandable && !Radio197030_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		
		// A requested but not yet connected bind is unbound too.
		if(this.serviceBound || this.serviceBindRequested) {
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if(this.cacheBound) {
			unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
			this.audioCacheService = null;
		}
		
		if(this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		
		if(this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		
		if(this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// The blink and the progress refresh start again once the service is bound again.
		if(this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		if(this.timeCurrentView != null) {
			this.timeCurrentView.setVisibility(View.VISIBLE);
			this.timeCurrentView.removeCallbacks(this.progressRefreshTask);
		}
		// Dropping the view references makes the next syncPlaybackUi look them up again and
		// rewrite the title.
		this.trackTitleView = null;
		this.seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int bkgndColor, int textColor) {
		// A background color of -1 leaves the controls' background alone.
		if(bkgndColor != -1) {
			toolbarColor = bkgndColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
		// Intentionally ignored.
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Handles the playlist manager's results: adopts loaded or expanded playlists, expands when
	 * nothing was loaded, and ends the refresh animation on expand results.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// keepPlaying is computed against the old playlist before it is replaced: true when
			// the service has no playlist or holds a matching one.
			if("com.seltetra.radios.de.elsalvador.Radio197030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// If the service is playing this playlist, keep it playing with the new one.
				boolean keepPlaying = audioService != null && (
					audioService.getPlaylist() == null
					|| audioService.getPlaylist().matches(playlist));
				// The stored repeat mode is applied, or OFF when none is stored; a stored name
				// that is not a constant makes valueOf throw.
				final String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				final Playlist newPlaylist = Radio197030_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					// A loaded playlist gets the stored repeat mode (OFF when none is stored) and the
					// default shuffle mode, whatever was stored with it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Aligns the new playlist with the service's, then shows it and saves it.
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					if(keepPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Refreshes the controls and resumes the blink for a service paused on this
					// playlist.
					syncPlaybackUi();
					if(audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// A playlist that could not be loaded is rebuilt by expanding the resource arrays.
			if("com.seltetra.radios.de.elsalvador.Radio197030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadPlaylistFromResources();
				return;
			}
			// Same adoption as PLAYLIST_LOADED but without the save, since the expand request
			// already asked the manager to save, and the refresh animation stops.
			if("com.seltetra.radios.de.elsalvador.Radio197030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean keepPlaying = audioService != null && (
					audioService.getPlaylist() == null
					|| audioService.getPlaylist().matches(playlist));
				final String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				final Playlist newPlaylist = Radio197030_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if(keepPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// Saved broadcasts need no action; for errors only a failed expansion stops the
			// refresh animation. The status extra must name a PlaylistStatus constant.
			if(!"com.seltetra.radios.de.elsalvador.Radio197030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.seltetra.radios.de.elsalvador.Radio197030.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String errorString = intent.getStringExtra(
					"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
				if(errorString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(errorString);
					switch(status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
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

	/**
	 * Applies the audio service's broadcasts to the controls; broadcasts while the service plays
	 * another playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(!isPlayingThisPlaylist()) {
				// This is not the active playlist - do nothing.
				return;
			}
			
			if("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
				final String playerStateName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; valueOf rejects anything
				// else.
				switch(AudioService.PlaybackState.valueOf(playerStateName)) {
				// Preparing shows the pause control, stops the blink, writes the now-playing title
				// and resets the progress to 0:00.
				case Preparing:
					if(audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is cleared unless it already shows no_track.
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing restarts the progress loop through syncPlaybackUi.
				case Playing:
					syncPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused shows the play control and blinks the time text.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Every state change redraws the rows and re-checks the cache states.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				updateCacheState();
				return;
			}
			if("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if(seekBar != null) {
					// The position extra defaults to 0 and updates the seek bar, when found, and
					// the time text.
					final int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}
				final int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
				return;
			}
			if("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				// An empty or absent text shows no_track; a non-empty one is cleared while
				// playback is stopped, unless the title already shows no_track.
				if(title != null && title.length() != 0) {
					// Clear the text if playback has stopped.
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
				return;
			}
			// Only ERROR is acted on: its message, if any, replaces the title.
			if(!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)
				&& "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
				final String errorText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				if(errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}
	
	/**
	 * Reconciles the cache service's per-track entries with the files on storage and with the
	 * service's playback, off the main thread, and redraws the list when anything changed.
	 * updateCacheState cancels a running pass before starting a new one.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio197030 activity;
		
		@Override
		protected final Object doInBackground(Object[] unused) {
			// The shared references are read once, so a service dropped mid-pass is not seen until
			// the next pass.
			final Playlist playlist = activity.playlist;
			final AudioCacheService cache = activity.audioCacheService;
			final AudioService audioService = activity.audioService;
			boolean updated = false;
			if(playlist != null && cache != null) {
				// Files count only while external storage is mounted, and queued downloads start
				// only when the network is available.
				final boolean useStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				final boolean downloadAllowed = NetworkState.isAvailable();
				if(audioService != null) {
					// Rows outside the service's playlist are never treated as playing, because
					// the playing checks below also require isServicePlaylist.
					final boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
					final AudioItem serviceItem = isServicePlaylist ? audioService.getCurrentItem()
						: AudioItem.empty();
					final int count = playlist.size();
					// The loop stops early once the task is cancelled.
					for(int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if(item != null) {
							final String itemId = item.uri;
							final boolean isPlayingTrack = item.isSameAs(serviceItem);
							if(cache.contains(itemId)) {
								final CacheItem cacheItem = cache.getItem(itemId);
								// A row marked cached whose file is gone, or whose storage is
								// unmounted, is unmarked; a DOWNLOADED row not yet marked is
								// marked when its file exists and reset to NONE otherwise.
								if(cacheItem.cached) {
									if(!(useStorage && activity.isCachedFileAvailable(cacheItem.fileName))) {
										cache.setDownloaded(itemId, false);
										updated = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(useStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
										cache.setDownloaded(itemId, true);
									} else {
										cache.setState(itemId, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// A queued downloadable, non-live track starts downloading; a
								// PLAYING or STREAMING row that is not the service's current track
								// becomes STOPPED.
								if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										cache.download(item.uri);
									}
								} else if((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!isServicePlaylist || !isPlayingTrack)) {
									cache.setState(itemId, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; in any other service
							// state it is left as it is.
							if(isServicePlaylist && isPlayingTrack) {
								final CacheItem.CacheState newState;
								if(audioService.isPlaying()) {
									if(audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if(!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								cache.setState(itemId, newState);
								updated = true;
							}
						}
					}
				} else {
					// Without a service only the file reconciliation runs.
					final int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if(item != null) {
							final String itemId = item.uri;
							if(cache.contains(itemId)) {
								final CacheItem cacheItem = cache.getItem(itemId);
								if(cacheItem.cached) {
									if(useStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									cache.setDownloaded(itemId, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if(useStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
										cache.setDownloaded(itemId, true);
									} else {
										cache.setState(itemId, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changed = (Boolean) result;
			// Redraws only when the pass changed something and was not cancelled.
			if(!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
