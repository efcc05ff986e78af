/*
 * Drives a radio station list screen: it shows a playlist in a RecyclerView, hands playback to a
 * bound AudioService and tracks per-track download state through a bound AudioCacheService. The
 * playlist is either built straight from resource arrays in onCreate or, when those arrays are
 * expandable, loaded or expanded by Radio83067_PlaylistManager, which passes the result back
 * through a static current-playlist slot and a local broadcast handled by PlaylistManagerReceiver.
 * onStart binds both services and registers three local broadcast receivers, and onStop saves,
 * unbinds and unregisters them. Row taps and context menu entries lead to playTrack, cache
 * downloads, a track info dialog fed by background tasks, ringtone setting behind a two-step
 * permission flow, and share intents. A CacheSync task reconciles the cache entries with files on
 * storage and with what the service is playing, and redraws the list when anything changed.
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

@SuppressWarnings({ "deprecation" })
public class Radio83067 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean enabled = true;

	// Static, so one checker serves all instances; isParentReachable asks it whether the parent
	// screen can be reached.
	private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

	// Set from onToolbarSwatchReady and used as the background of the controls strip.
	private int toolbarColor;
	// Index into StationNames, -1 until onCreate fills it from StationNames.getDefaultIndex; the
	// share actions pass it to StationNames.getName when no track text is available.
	int stationId = -1;
	// Last text passed to setTrackTitle, kept even when the title view is missing so
	// onSaveInstanceState can store it and onCreate can put it back; the service receiver compares
	// it with the no_track string.
	private String statusText;
	protected RecyclerView recyclerView;
	// The playlist the list shows. It can be replaced by the service's own instance when
	// onServiceConnected finds they match, or by the PlaylistManager's result when a load or
	// expansion broadcast arrives.
	private Playlist playlist;
	// Request code of the ringtone flow that is waiting on a dialog or a permission answer (one of
	// the MY_PERMISSION_REQUEST_ values), -1 when none is pending.
	private int pendingRequestCode = -1;
	// Despite its name this holds the list position of the track chosen in the context menu:
	// saveAudioAsRingtone and requestWriteSettingsPermission store their second argument here, and
	// the permission result passes it to setAudioAs as the track index. -1 means none.
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	// One Toast reused by showToast, so a new message replaces the text of the one on screen
	// instead of queuing another.
	private Toast toast = null;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSession cacheStatusTask;

	// Created with the activity, so runnables posted to it from task callbacks run on the thread
	// that created the activity and can touch its views and dialogs.
	private final Handler handler = new Handler();

	private AudioService audioService;
	// serviceBound is set once onServiceConnected runs; serviceBinding marks a bind request in
	// flight. onStart checks both so it does not bind twice, and onStop clears both after
	// unbinding.
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	// Asks for track 0 to start once both the service and the playlist are ready; onCreate clears
	// it, and onServiceConnected and updateAdapter clear it after acting.
	private boolean autoPlayPending;
	// Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	private boolean configChanging;
	// Display rotation read in onCreate; stays -1 when no display was returned.
	private int rotation = -1;

	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Switches for the context menu's ringtone, notification sound, alarm sound and share entries;
	// onContextItemSelected checks them again before acting.
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	// Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	// means no auto-play. It takes precedence over autoPlayPending and is reset to -1 once used.
	private int autoPlayTrack = -1;

	private boolean shareMenuVisible = true;
	// Set when a refresh animation is asked for before the refresh menu item exists;
	// onCreateOptionsMenu starts the animation once the item is found. Saved across recreation.
	private boolean progressWhenReady;
	// Whether the options menu keeps its refresh item; set from playlistExpandable in onCreate.
	private boolean needRefresh;

	// The inflated track info layout, held so onPrepareDialog can fill it and onSaveInstanceState
	// can read its scroll offset.
	private View trackInfoView;
	// Fields shown by the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
	// into the views, and they round-trip through the saved instance state so a reopened dialog
	// shows the same text and scroll position.
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Item whose info is being fetched, non-null from the context menu choice until showTrackInfo
	// or a cancel clears it. Saved as a parcelable so a lookup cut off by recreation is restarted.
	AudioItem pendingTrackInfoItem;
	// Running info lookup; cancelled when the wait dialog is cancelled or the activity is
	// destroyed.
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;

	// URI of a live stream whose metadata lookup came back empty. isNewHtml compares against it so
	// the same stream is not queried again; volatile so reads see the latest write from any
	// thread.
	volatile String lastBadHtml;

	// True when the resource arrays describe a playlist that the PlaylistManager must load or
	// expand; decides whether onStop saves and onRestart reloads.
	private boolean playlistExpandable;

	private MenuItem refreshMenuItem;

	// Colour applied to the control icons and text. applyToolbarTheme replaces it with the theme's
	// primary colour or with the text colour passed from onToolbarSwatchReady.
	private int toolbarTint = 0xdfffffff;
	private int toolbarTintResolved = 0xdfffffff;

	// Receives the AudioService binding. Its connect callback decides which playlist instance both
	// sides share and runs any auto-play the activity was waiting to start.
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object itself, so the activity calls
			// it directly; the code below checks the result of get() for null.
			final ServiceBinder audioServiceBinder = (ServiceBinder) service;
			audioService = (AudioService) audioServiceBinder.serviceReference.get();
			serviceBound = true;

			updateNowPlayingUi();

			// If playback of this playlist is paused, the time display starts blinking to mark the
			// pause.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// When the service already holds a matching playlist, the activity switches to the
			// service's instance and gives it to the adapter, so index and state changes made by
			// the service show in the list. A service with an empty or missing playlist gets the
			// activity's playlist instead. A service holding a different playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Share the service's playlist instance
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (audioListAdapter != null) {
							audioListAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist yet - hand it this activity's playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A track requested by the launching intent wins over a pending start at track 0,
				// and the early return skips the second check.
				if (autoPlayTrack >= 0) {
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
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	// Each tick flips the time view between visible and invisible. mIsBlinkOn holds the visibility
	// for the next tick; ticks do nothing until the time view has been looked up.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(mIsBlinkOn ? View.VISIBLE : View.INVISIBLE);
				mIsBlinkOn = !mIsBlinkOn;
			}
		}
	});
	private boolean mIsBlinkOn = false;

	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	// Receives the cache service binding. On connect it merges entries from the shared cache file,
	// switches the service to this activity's own cache file, and then runs a cache sync so rows
	// show the current state.
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder audioCacheServiceBinder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) audioCacheServiceBinder.serviceReference.get();
			audioCacheBound = true;

			audioCacheService.mergeFrom("audio_cache.dat");
			audioCacheService.setCacheFile("Radio83067_cache.dat");
			updateCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// With the reference cleared, later cache actions send intents to the service instead
			// of calling it directly.
			audioCacheService = null;
			cacheStatusTask = null;
		}
	};

	// Refreshes the seek bar and elapsed time and re-posts itself every 1000 ms while the service
	// reports playing, so the loop ends by itself on pause or stop. A position of -1 shows 0:00.
	// The two branches differ in which view posts the next run, since the seek bar may not have
	// been looked up.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Row taps play the tapped track; a negative position is ignored.
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	// Builds the long-press menu for a row. Every entry uses its action as the group id and the
	// track index as the item id, which onContextItemSelected reads back. Nothing is added when
	// there is no playlist or the index is out of range.
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		final int index = position;

		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices with a phone radio.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	// Context menu groups
	private static final int PLAY = 14;
	// Group ids of the context menu entries. Some share numbers with the dialog ids and permission
	// request codes below, but each set is read in a different place, so the overlap does not
	// collide.
	private static final int STREAM = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int RESET_POSITION = 18;
	private static final int DELETE_FILE = 19;
	private static final int TRACK_INFO = 6;
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;
	private static final int SHARE = 4;
	private static final int PLAY_FILE = 11;
	private static final int DOWNLOAD_FILE = 12;
	private static final int CANCEL_DOWNLOAD = 13;

	// Dialogs
	private static final int TRACK_INFO_DIALOG = 2;
	// Ids for showDialog, onCreateDialog and onPrepareDialog.
	private static final int GETTING_TRACK_INFO = 3;

	// Handles a context menu entry: the item id is the track position and the group id picks the
	// action. An id of -1 goes to the superclass, and isValid marks the actions that start
	// playback.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		boolean isValid = false;
		AudioItem audioItem;
		switch (item.getGroupId()) {
		case TRACK_INFO:
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();

					pendingTrackInfoItem = audioItem;
					showDialog(GETTING_TRACK_INFO);
				}
			}

			break;
		case PLAY_FILE:
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {

					// Fresh request codes keep this PendingIntent, and the nested load intent
					// below, from matching an earlier one, which Android would otherwise hand back
					// with its old extras.
					final int requestCode = IdGenerator.next();

					// Local copy that shadows the field for the rest of this case.
					final Playlist playlist = this.playlist;
					final String name = audioItem.title;

					// Builds the play request that should fire once the download finishes: track
					// index, player type, playlist id, the PlaylistManager action prefix and the
					// title, plus a PendingIntent that reloads the playlist from its saved JSON
					// file.
					final Intent playerIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, Radio83067.this, AudioService.class);

					playerIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
					playerIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

					if (playlist != null) {
						playerIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", playlist.id);
					}

					final String prefix = Radio83067_PlaylistManager.getActionPrefix();
					playerIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", prefix);

					if (name != null && !name.isEmpty()) {
						playerIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", name);
					}

					Intent loadPlaylistIntent = Radio83067_PlaylistManager.createLoadIntent(this, "Radio83067_playlist.json");
					playerIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

					final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);
					if (pendingIntent != null) {
						// Without a bound cache service the download is requested through an
						// intent carrying the auto-play PendingIntent; otherwise the service is
						// called directly with the same PendingIntent.
						if (audioCacheService == null) {
							final Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);
						} else {
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						}

						isValid = true;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}

			break;
		case DOWNLOAD_FILE:
			if (playlist != null) {
				// Downloads only items that are downloadable and not live streams; the auto-play
				// flag is false, so nothing starts playing afterwards.
				audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
					if (audioCacheService == null) {
						final Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
						startService(cacheIntent);
					} else {
						audioCacheService.download(audioItem.uri);
					}
				}
			}

			break;
		case CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}

			break;
		case PLAY:
		case STREAM:
			playTrack(position);
			isValid = true;
			break;
		case PAUSE:
			// Pause and stop act only when the service is playing this playlist and the chosen row
			// is its current track; for other rows nothing is sent.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}

			break;
		case STOP:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}

			break;
		// Resets the cache service's count for the track to 0. If the row is the track now playing
		// from this playlist, playback is stopped first; the list is redrawn only when a reset
		// happened.
		case RESET_POSITION:
			if (audioService != null && playlist != null) {
				boolean reset = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setCount(playlist.getUri(position), 0);
					}
					reset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setCount(playlist.getUri(position), 0);
					reset = true;
				}

				if (reset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;
		case DELETE_FILE:
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// With a bound cache service the status changes are immediately available,
					// otherwise post a delete intent to be processed later.
					if (audioCacheService == null) {
						final Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
					} else {
						audioCacheService.delete(audioItem.uri);
					}
				}
			}

			break;
		// Ringtone, notification and alarm entries run the same two-step flow: first the
		// write-settings permission, then storage permission in saveAudioAsRingtone. The row
		// position is passed on as the track index.
		case RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					saveAudioAsRingtone(MY_PERMISSION_REQUEST_RINGTONE, position);
				} else {
					requestWriteSettingsPermission(MY_PERMISSION_REQUEST_RINGTONE, position);
				}
			}

			break;
		case NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					saveAudioAsRingtone(MY_PERMISSION_REQUEST_NOTIFICATION, position);
				} else {
					requestWriteSettingsPermission(MY_PERMISSION_REQUEST_NOTIFICATION, position);
				}
			}

			break;
		case ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					saveAudioAsRingtone(MY_PERMISSION_REQUEST_ALARM, position);
				} else {
					requestWriteSettingsPermission(MY_PERMISSION_REQUEST_ALARM, position);
				}
			}
			break;
		// Shares the track's now-playing text as plain text, falling back to the station name when
		// the text is empty; a missing playlist or item is reported in a toast and nothing is
		// shared.
		case SHARE:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String activityMessage = buildNowPlayingText(audioItem);
						if (activityMessage.length() == 0) {
							// If the track had no title, put the station name into the message
							activityMessage = getString(R.string.listening_to, StationNames.getName(this, stationId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, activityMessage);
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
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Only the play actions reach this with isValid set.
		if (isValid) {
			getEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	// Builds the "listening to" text: the title, then artist, album and year in parentheses,
	// skipping empty ones. E.g. title "Song", artist "Band", year "1999" gives "Song (Band,
	// 1999)". A remote item adds a space and its URL. With no title only the URL is used, and a
	// null item gives an empty string.
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			String name = audioItem.title;
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;

			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);

			if (hasArtist || hasAlbum || hasYear) {
				nowPlaying = name + " (";
				if (hasArtist) {
					nowPlaying += artist;
					if (hasAlbum) {
						nowPlaying += ", " + album;
					}
					if (hasYear) {
						nowPlaying += ", " + year;
					}
				} else if (hasAlbum) {
					nowPlaying += album;
					if (hasYear) {
						nowPlaying += ", " + year;
					}
				} else if (hasYear) {
					nowPlaying += year;
				}
				nowPlaying += ")";
			} else {
				nowPlaying = name;
			}

			if (audioItem.isRemote()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}

				nowPlaying += audioItem.uri;
			}
		} else {
			// Share the stream URL if there is no track title
			if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
				nowPlaying = audioItem.uri;
			}
		}

		// An empty result is returned unwrapped so callers can test its length and fall back to
		// the station name.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
	}

	// Sets up the controls and the list, restores dialog and refresh state, and then either builds
	// the playlist directly or asks the PlaylistManager for it. The list stays empty until
	// updateAdapter runs, directly here or from a playlist broadcast.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio83067_activity_title);

		// Inflates the player controls into the stub. With NO_ID as the inflated id, the inflated
		// root keeps the id from its own layout. If nothing is inflated the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			final View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// These lookups come after the stub is inflated, so buttons from the controls layout can
		// be found.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not fetched yet. The value from StationNames.getDefaultIndex is later passed to
		// StationNames.getName for the share text.
		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

		// True when the track info dialog was showing or a lookup was pending before recreation;
		// either one makes the load below pass a maximum age of 0 in place of one day.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Launch extras are read only on a fresh start, so recreating the activity does not start
		// the requested track again.
		final Intent startedIntent = getIntent();
		if (startedIntent != null && savedInstanceState == null) {
			autoPlayTrack = startedIntent.getIntExtra("AutoPlayTrack", -1);
			startedIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the PlaylistManager is idle, an expandable playlist is loaded from its saved file
		// and a plain one is built right here from the resource arrays. While it is busy, only the
		// flags are set and the result arrives later through PlaylistManagerReceiver.
		if (!Radio83067_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio83067_track_types, R.array.Radio83067_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				// 86400000 ms is 24 hours, passed as the maximum age of the saved playlist; 0 is
				// passed while track info is showing or being restored.
				long maxMillis = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
				loadPlaylist(maxMillis);
			} else {
				// Builds the playlist from the track file, title, description and type arrays,
				// with the stored shuffle mode and repeat off, and shows it at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio83067/radio_playlist_416339_432666_83067";
				Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Radio83067_track_files, R.array.Radio83067_track_titles, R.array.Radio83067_track_descriptions, R.array.Radio83067_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaybackMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				this.playlist = expander.build();
				updateAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio83067_track_types, R.array.Radio83067_track_files);
				needRefresh = playlistExpandable;
			}

			// If an expansion is running, the refresh animation is started, or deferred until the
			// menu exists.
			if (Radio83067_PlaylistManager.isExpanding(this)) {
				updateRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	// Builds the two dialogs on first use; onPrepareDialog fills them each time they are shown.
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progressDialog;

		switch (id) {
		case TRACK_INFO_DIALOG:
			final LayoutInflater factory = LayoutInflater.from(this);
			// Kept in trackInfoView because onPrepareDialog and onSaveInstanceState need the view
			// after creation.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							// Dismissing by OK or by cancel both clear the flag, so a recreated
							// activity does not reopen the dialog.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case GETTING_TRACK_INFO:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the wait stops the lookup and removes the dialog so the next showDialog
			// builds a new one; with no task running, cancelling changes nothing.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			return super.onCreateDialog(id);
		}

		return dialog;
	}

	// Share shows as a toolbar action when enabled. The refresh item is kept only when needRefresh
	// is set, and an animation requested earlier starts once the item exists.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshAnimation();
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
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {
		// Cleanup any in-progress tasks
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// The pending item and the service reference are dropped and the blinker stopped before
		// the superclass tears down.
		pendingTrackInfoItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	// Options menu handler. Unhandled items, and the two shuffle items, which set handled to false
	// after acting, go on to the superclass, whose answer is returned.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		final int itemId = item.getItemId();

		switch (itemId) {
		case R.id.refresh:
			// The list position and playback state are saved before the expansion replaces the
			// playlist.
			savePlaybackState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}

			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}

			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}

			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.share:
			// Share text comes from the service when it has a track: its now-playing text unless
			// it equals no_track, plus the stream URL for remote items. Without a service track,
			// the playlist's current item is used if there is one, and the station name is the
			// last fallback.
			String trackName = "";
			if (audioService != null && audioService.hasTrack()) {
				String currentTitle = audioService.getNowPlayingText();
				if (currentTitle != null && currentTitle.length() > 0) {
					final String noTrackName = getString(R.string.no_track);
					if (!currentTitle.equals(noTrackName)) {
						trackName = getString(R.string.listening_to, currentTitle);
					}
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.isRemote()) {
						if (trackName.length() > 0) {
							trackName += " ";
						}

						trackName += audioItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackName = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (trackName.length() == 0) {
				// If no track name - put the station name into the message
				trackName = getString(R.string.listening_to, StationNames.getName(this, stationId));
			}

			final Intent stationShareIntent = new Intent(Intent.ACTION_SEND);
			stationShareIntent.setType("text/plain");
			stationShareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
			startActivity(stationShareIntent);
			break;
		default:
			handled = false;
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

	// Saves the scroll position and playback state each time the screen leaves the foreground.
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		configChanging = false;
	}

	// Runs on every showDialog. For track info it copies the saved fields into the views, and for
	// the wait dialog it starts the matching lookup.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					// The title falls back to track_has_no_title. Each following field shows its
					// heading, divider and text only when non-empty, and hides all three
					// otherwise.
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(trackTitle);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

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
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
					} else {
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
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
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

							// Scrolling is posted so it runs after the dialog has been laid out;
							// trackInfoScrollY is the offset saved before recreation, or 0 for new
							// info.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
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

						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case GETTING_TRACK_INFO:
			AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// Live streams query stream metadata unless this URI already returned nothing, in
				// which case empty info is shown at once. Other items read their own tags, from an
				// asset descriptor or from the remote URI.
				final boolean live = audioItem.type.isLiveStream();

				if (live) {
					// Live stream - query the stream's metadata
					if (isNewHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						final Radio83067_AudioLoadListener asyncTaskReceiver = new Radio83067_AudioLoadListener(this, audioItem);
						StreamInfoTask asyncTask = new StreamInfoTask(asyncTaskReceiver);
						trackInfoTask = asyncTask;
						asyncTask.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					// Local asset or remote file - read the track's own tags
					pendingTrackInfoItem = audioItem;
					final Radio83067_TrackInfoCallback asyncTaskReceiver = new Radio83067_TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask asyncTask = new AssetInfoTask(asyncTaskReceiver);
						trackInfoTask = asyncTask;
						try {
							final String url = audioItem.uri;
							// Assets live under the playlist folder when it has one: folder
							// "music" and uri "a.mp3" open "music/a.mp3"; without a folder the uri
							// is opened as is.
							final String folder = playlist != null ? playlist.folder : null;
							String path = url;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + url;
							}
							final AssetFileDescriptor descriptor = getAssets().openFd(path);
							asyncTask.execute(new AssetFileDescriptor[] { descriptor });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Radio83067_ShowTrackInfoRunnable(this, audioItem));
							}
						}
					} else {
						RemoteInfoTask asyncTask = new RemoteInfoTask(asyncTaskReceiver);
						trackInfoTask = asyncTask;
						asyncTask.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				// With no pending item, Radio83067_UnableToGetTrackInfoRunnable is posted.
				if (handler != null) {
					handler.post(new Radio83067_UnableToGetTrackInfoRunnable(this));
				}
			}

			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	// Finishes the storage permission request from saveAudioAsRingtone: on a grant, the stored
	// track index goes to setAudioAs with the type matching the request code. The pending values
	// are cleared afterwards in every case, granted or not.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case (MY_PERMISSION_REQUEST_RINGTONE): {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case (MY_PERMISSION_REQUEST_NOTIFICATION): {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case (MY_PERMISSION_REQUEST_ALARM): {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	// On returning to the screen, an expandable playlist is refreshed by the PlaylistManager's
	// saved status: EXPANDED expands again, SAVED reloads with a 24 hour age limit, and other
	// statuses do nothing.
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus expansionStatus = Radio83067_PlaylistManager.readStatus(this);
			if (expansionStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (expansionStatus == PlaylistStatus.SAVED) {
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

	// Marks the activity as going through a configuration change; the retained object itself comes
	// from the superclass.
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// The keys here must match those read in onCreate. The dialog's scroll offset is measured only
	// while it is showing; otherwise the last stored offset is saved.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// Binds the audio service and the cache service unless already bound, and registers the three
	// local receivers. Each receiver field is null before the first start and after onStop, so
	// registration happens once per start.
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				// The bind intent carries the START action and a player type extra.
				final Intent bindIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
				bindIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
				bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!audioCacheBound) {
			// bindService returns true once the request is accepted, before the connection
			// callback runs, so audioCacheBound is set early and onStop unbinds even if the
			// service never connected.
			audioCacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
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

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83067.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio83067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio83067.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio83067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio83067.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateNowPlayingUi();
	}

	// Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	// cache sync, unbinds both services and unregisters the receivers. The cached title view and
	// seek bar are dropped so they are looked up again on the next start.
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio83067_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBinding is included because a bind requested but not yet connected still has to
		// be undone.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioCacheBound) {
			unbindService(audioCacheConnection);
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

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	// A background colour of -1 means none was found, so only the tint changes; otherwise the
	// controls strip takes the toolbar colour.
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Updates the list adapter with the current playlist and starts any pending auto-play.
	 */
	// Runs the cache sync task again, in place of one still running
	private void updateCacheState() {
		// Cancels any sync still running and starts a new one; the task reads the playlist and
		// both services from the activity when it runs.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSync();
		cacheSyncTask.mActivity = this;
		cacheSyncTask.execute();
	}

	// Puts the current playlist into the list, creating the adapter on first use, then runs a
	// cache sync, restores the saved scroll position and starts any auto-play that was waiting.
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			int layoutResId = R.layout.audio_list_row_radio83067;
			AudioListAdapter audioListAdapter = new AudioListAdapter(this, this, this, playlist, layoutResId);
			recyclerView.setAdapter(audioListAdapter);
		} else {
			AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);
			}
		}

		updateCacheState();

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is written by savePlaybackState; 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			boolean match;
			if (autoPlayTrack >= 0) {
				match = playlist.isSameAs(audioService.getPlaylist());
				// The && binds tighter than ||, so a track starts when the service is active, or
				// when it is paused on another playlist. A service paused on this same playlist is
				// left paused.
				if (audioService.isActive() || audioService.isPaused() && !match) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// With no auto-play pending the method stops here, leaving the flag untouched.
				if (!autoPlayPending) {
					return;
				}

				match = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || audioService.isPaused() && !match) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	// False for null and for the URI recorded in lastBadHtml, so only URIs not known to return
	// empty metadata are queried.
	private boolean isNewHtml(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	// The track info helpers call these while they fill the info dialog's fields
	void resetTrackInfo() {
		// Forget the info task
		trackInfoTask = null;
	}

	void prepareTrackInfoDialog() {
		// No lookup is pending any more
		pendingTrackInfoItem = null;
	}

	void bindTrackInfoViews() {
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}

	// Clears the lookup state at once, then posts the dialog work to the handler. The posted
	// runnable removes the wait dialog, builds the fields and shows the info dialog.
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO);

					String shoutcast;
					// Missing info leaves only the item title. Otherwise the song title follows
					// after a blank line, so title "Radio X" and song "Hit" give "Radio X", two
					// line breaks, then "Hit"; and the stream text lists status, listeners, peak,
					// maximum and bitrate, one per line.
					if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
						trackInfoTitle = audioItem.title;
						shoutcast = "";
					} else {
						final String nl = System.getProperty("line.separator");

						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + nl + nl + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						String onlineString;
						if (trackInfo.status != 0) {
							onlineString = getString(R.string.metadata_status_online);
						} else {
							onlineString = getString(R.string.metadata_status_offline);
						}

						String currentString = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						String peakString = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						String maxString = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						String bitrateString = getString(R.string.metadata_bitrate, trackInfo.bitrate);

						shoutcast = onlineString + nl + currentString + nl + peakString + nl + maxString + nl + bitrateString;
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared, so onPrepareDialog hides those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					// A live stream that returned no info is remembered, so the next lookup for
					// the same URI skips the query.
					if (isNewHtml(audioItem.uri) && audioItem.type.isLiveStream()
							&& (trackInfo == null || trackInfo == TrackInfo2.empty())) {
						lastBadHtml = audioItem.uri;
					}
				}
			});
		}
	}

	// Both buttons share okListener, which tells them apart by the button id; a cancel outside the
	// buttons goes to cancelListener.
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// Empty messages are ignored; the Toast is created once with empty text and then reused.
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

	// True when the service holds a playlist matching this one; the service receiver and most
	// control updates are gated on it.
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// The pause button shows only while the service is playing this playlist; any other case shows
	// play.
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isPlayingThisPlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Returns "radio_event".
	private static String getEventName() {
		String lowerCase = "Radio".toLowerCase();
		return lowerCase + "_event";
	}

	// statusText is stored even when the view is missing, so it can still be saved and restored.
	private void setTrackTitle(String trackName) {
		statusText = trackName;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackName);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	// Sets the seek bar to 0 and the elapsed time to 0:00, looking the seek bar up if needed.
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	// The time view is made visible again because the blink may have stopped on its hidden phase.
	// Nothing happens before the time view has been looked up.
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Called from the CacheSync background thread. True only with a bound cache service, a
	// non-empty name and a file present at the cache's path for that name.
	private boolean cachedFileExists(String fileName) {
		final AudioCacheService cache = audioCacheService;
		return cache != null && fileName != null && fileName.length() > 0 && new File(cache.getFilePath(fileName)).exists();
	}

	// The playlist is handed to the PlaylistManager through its static current-playlist slot, not
	// through the intent, and the SAVE action names the JSON file to write.
	private void savePlaylist() {
		final Intent playlistIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio83067.PlaylistManager.action.SAVE", null, Radio83067.this, Radio83067_PlaylistManager.class);
		playlistIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83067_playlist.json");

		Radio83067_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	// A tint of -1 takes the primary colour of the toolbar theme, keeping the old tint if the
	// theme does not resolve; any other value is used as is. The tint is applied to the play,
	// pause and stop icons and to the title and time text.
	private void applyToolbarTheme(int tint) {
		if (tint == -1) {
			int resolved = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resolved != 0) {
				toolbarTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resolved));
			}
		} else {
			toolbarTint = tint;
		}
		toolbarTintResolved = toolbarTint;
		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			toolbarTintResolved = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), toolbarTint);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(toolbarTint);
		}

		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(toolbarTint);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the now-playing user interface from the service state.
	 */
	private void updateNowPlayingUi() {
		// Acts only while the service plays this playlist. The title is set only when no title
		// view is cached, which after playTrack or onStop forces a refresh. The updater is removed
		// before being posted again so this call does not add a second loop on the time view.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				setCurrentTime(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Begins playing the selected track.
	 */
	private void playTrack(int selectedIndex) {
		// The playlist's index is set even when the service is missing; the play request itself
		// needs both a list item and a service.
		if (playlist != null) {
			playlist.setCurrentIndex(selectedIndex);
		}

		AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (audioListAdapter != null) {
			audioItem = audioListAdapter.getItem(selectedIndex);
		}

		if (audioItem != null && audioService != null) {
			// Hand the playlist over directly rather than through the intent extras
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", selectedIndex);
			startService(playIntent);

			// Dropping the cached title view makes the next updateNowPlayingUi refresh the title.
			trackTitleView = null;

			// If the service is not bound, binding with the play intent lets onServiceConnected
			// update the UI, so the update here is skipped.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateNowPlayingUi();
		}
	}

	// Request code for the system write-settings screen; onActivityResult resumes the ringtone
	// flow on it.
	private static final int RINGTONE_REQUEST = 50;

	// Display name for a RingtoneManager type, used in error toasts; other types throw
	// IllegalArgumentException.
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case (RingtoneManager.TYPE_NOTIFICATION):
			resId = R.string.notification_sound;
			break;
		case (RingtoneManager.TYPE_RINGTONE):
			resId = R.string.ringtone;
			break;
		case (RingtoneManager.TYPE_ALARM):
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	// The first argument is a track index. Needs mounted external storage and a valid index; live
	// streams cannot be used, and a ringtone needs a phone radio. Otherwise the item, the playlist
	// folder and the type go to SetRingtoneService, which answers through the broadcasts
	// SetRingtoneReceiver is registered for.
	private void setAudioAs(int trackIndex, final int ringtoneType) {
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				// Get the selected file item (if any)
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String fmt = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, fmt, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent extractIntent = new Intent(this, SetRingtoneService.class);
						extractIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem);
						extractIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						extractIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(extractIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	// Counts as true when no TelephonyManager is returned; otherwise true unless the phone type is
	// PHONE_TYPE_NONE.
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasTelephony;
	}

	// Request codes for the storage permission, also used as the keys that pick the ringtone type
	// in saveAudioAsRingtone and onRequestPermissionsResult.
	private static final int MY_PERMISSION_REQUEST_RINGTONE = 1;
	private static final int MY_PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int MY_PERMISSION_REQUEST_ALARM = 3;

	// Stores the pending request and asks the user, through a confirm dialog, to open the system
	// write-settings screen for this package. Any other button or a cancel clears the pending
	// values; the result comes back in onActivityResult.
	private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingRingtoneType) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingRingtoneType = pendingRingtoneType;

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Let the user grant the write settings permission
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
					startActivityForResult(intent, RINGTONE_REQUEST);
					break;
				default:
					Radio83067.this.pendingRequestCode = -1;
					Radio83067.this.pendingRingtoneType = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Radio83067.this.pendingRequestCode = -1;
				Radio83067.this.pendingRingtoneType = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
	}

	// Before API 23 there is no write-settings check, so it counts as granted.
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	// Second step of the ringtone flow. Without storage permission it asks for it, through a
	// rationale dialog when the platform says one is due, and the answer arrives in
	// onRequestPermissionsResult with the same request code. With permission it calls setAudioAs
	// right away and clears the pending values.
	private void saveAudioAsRingtone(int pendingRequestCode, int pendingRingtoneType) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingRingtoneType = pendingRingtoneType;

		String externalStorageWritePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, externalStorageWritePermission) != PackageManager.PERMISSION_GRANTED) {
			// Do we need to show an additional request rationale UI?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, externalStorageWritePermission)) {
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Prompt for the permission
							ActivityCompat.requestPermissions(Radio83067.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio83067.this.pendingRequestCode);
							break;
						default:
							Radio83067.this.pendingRequestCode = -1;
							Radio83067.this.pendingRingtoneType = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio83067.this.pendingRequestCode = -1;
						Radio83067.this.pendingRingtoneType = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, dialogListener, cancelListener);
			} else {
				String[] permissions = new String[] { externalStorageWritePermission };
				ActivityCompat.requestPermissions(this, permissions, pendingRequestCode);
			}
		} else {
			// We already have permission
			switch (pendingRequestCode) {
			case MY_PERMISSION_REQUEST_RINGTONE:
				setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case MY_PERMISSION_REQUEST_NOTIFICATION:
				setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MY_PERMISSION_REQUEST_ALARM:
				setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			this.pendingRequestCode = -1;
			this.pendingRingtoneType = -1;
		}
	}

	// Control button clicks. Play, pause and stop need a bound service; previous and next go to
	// the service when it plays this playlist and otherwise move the playlist's own position and
	// redraw the list.
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Hand the playlist over directly rather than through the intent extras
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play starts at the playlist's current index, or at 0 with no playlist.
					int playIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", playIndex);
					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between sequential and shuffle; repeat cycles off, one track,
				// all tracks and back to off, with a toast naming the new mode.
				final Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					final String onMessage = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, onMessage);
				} else {
					final String offMessage = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, offMessage);
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	// Applies the mode to the activity's and the service's playlists and stores it as the enum
	// name under PLAYLIST_MODE, which getPlaybackMode reads back. commit writes synchronously.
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

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Same pattern for repeat: the service, the local playlist and the REPEAT_MODE preference,
	// which the playlist broadcasts read when a new playlist arrives.
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// The stored preference wins; without one the mode comes from the playlist, then the service,
	// then SEQUENTIAL. A stored value must be a ShuffleMode constant name, since valueOf throws on
	// anything else.
	private Playlist.ShuffleMode getPlaybackMode() {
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

	/**
	 * Saves the list position and the playlist's playback state.
	 */
	private void savePlaybackState() {
		// Stores the first fully visible row, or 0 when none is fully visible, for updateAdapter
		// to scroll back to, plus the playlist's playback state and current index. Nothing is
		// saved before the layout manager exists.
		if (layoutManager != null) {
			int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentListIndex == -1) {
				currentListIndex = 0;
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", currentListIndex);

					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	// Collapsing the action view ends the animation; clearing progressWhenReady also drops a start
	// that was waiting for the menu.
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	private void updateRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			// Start once the refresh action exists
			progressWhenReady = true;
		}
	}

	/**
	 * Brings the service's playlist position and state over to a newly loaded playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Carries the service's position and state over to a new instance of the same playlist and
		// hands it to the service. A service with a different playlist is left alone. The position
		// is the service's index if its item there is the service's current item; otherwise the
		// current item is searched in the new playlist, then its URI. If index 3 now holds another
		// item, the new index is wherever the current item or its URI is found, and stays
		// unchanged if neither is found.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							index = newPlaylist.indexOf(currentAudioItem);
							if (index == -1) {
								// Try to find the item by URL
								index = newPlaylist.indexOfUri(currentAudioItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Reached when the service's playlist is this instance or matches it; the
				// service's state is copied either way. A service with no playlist skips this and
				// just receives the new playlist.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Updates the controls from the audio service's broadcasts, ignoring all of them unless the
	// service is playing this playlist.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			// Preparing shows the new title and resets progress; Stopped clears progress and,
			// unless it already shows no_track, the title; Playing refreshes from the service;
			// Paused shows play and blinks the time. Every state change redraws the list and
			// re-syncs cache states.
			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
				final String currentState = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(currentState)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				updateCacheState();
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track. While the service is stopped, a non-empty text is
				// blanked unless the title already reads no_track.
				String trackTitle = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						// Don't show the service's text once playback has been stopped
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}

				setTrackTitle(trackTitle);
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
				// An error message replaces the title text.
				final String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// After the system write-settings screen, the ringtone flow continues to the storage step if
	// the permission is now granted and a request is still pending; otherwise the pending values
	// are cleared. The superclass sees every result.
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case RINGTONE_REQUEST:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					saveAudioAsRingtone(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}

			break;
		default:
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio83067_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Asks the PlaylistManager to load the saved JSON playlist no older than maxMillis; the answer
	// comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
	private void loadPlaylist(long maxMillis) {
		final Intent playlistIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio83067.PlaylistManager.action.LOAD", null, Radio83067.this, Radio83067_PlaylistManager.class);
		playlistIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83067_playlist.json");
		playlistIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);
		startService(playlistIntent);
	}

	// Asks the PlaylistManager to expand the playlist from the resource arrays and save the
	// result. The base playlist with path, source, modes and owner goes through the static slot,
	// the resource ids go in the intent, and the refresh animation runs until PLAYLIST_EXPANDED or
	// an expansion error arrives.
	private void expandPlaylist() {
		final Intent playlistIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio83067.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83067_PlaylistManager.class);

		Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
		expanderBuilder.path = "Radio83067/radio_playlist_416339_432666_83067";
		expanderBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		expanderBuilder.shuffleMode = getPlaybackMode();
		expanderBuilder.repeatMode = Playlist.RepeatMode.OFF;
		expanderBuilder.ownerClassName = getClass().getName();

		Radio83067_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());

		playlistIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83067_track_files);
		playlistIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83067_track_titles);
		playlistIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83067_track_descriptions);
		playlistIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83067_track_types);
		playlistIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83067_playlist.json");

		// Always save the results after expanding the playlist
		playlistIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);

		updateRefreshAnimation();
	}

	// Preferences file shared by name, separate from the activity-private preferences that hold
	// the list position.
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
	}

	// Applies PlaylistManager results to the activity and the service.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.seltetra.radios.de.elsalvador.Radio83067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: true when the service has no playlist
				// or one matching the old playlist, so the new one is handed to the service
				// afterwards.
				boolean wasPlayingOrPaused = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					wasPlayingOrPaused = true;
				}

				String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
				// The stored repeat mode, or OFF, and the stored shuffle mode are applied to the
				// arriving playlist.
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				Playlist playlistUpdate = Radio83067_PlaylistManager.getCurrentPlaylist();
				if (playlistUpdate != null) {
					playlist = playlistUpdate;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();
					// A loaded playlist is saved back here; the expanded branch below skips this
					// because the expansion request already asked for saving.
					savePlaylist();

					// Keep the playlist being displayed and played in sync (if it was already so)
					if (wasPlayingOrPaused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.seltetra.radios.de.elsalvador.Radio83067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so the playlist is expanded from resources.
				expandPlaylist();
			} else if ("com.seltetra.radios.de.elsalvador.Radio83067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingOrPaused = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					wasPlayingOrPaused = true;
				}

				String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				Playlist playlistUpdate = Radio83067_PlaylistManager.getCurrentPlaylist();
				if (playlistUpdate != null) {
					playlist = playlistUpdate;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();

					// Keep the playlist being displayed and played in sync (if it was already so)
					if (wasPlayingOrPaused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The animation stops even if no playlist arrived.
				stopRefreshAnimation();
			} else if ("com.seltetra.radios.de.elsalvador.Radio83067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.seltetra.radios.de.elsalvador.Radio83067.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error stops the refresh animation; save and load errors change
				// nothing here.
				final String plstatus = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
				if (plstatus != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(plstatus);
					switch (status) {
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
	 * Brings the cache states of the playlist's items in line with the files and the player.
	 */
	final class CacheSync extends AsyncTask {
		/**
		 * Set by updateCacheState before execute; the background step reads the activity's
		 * playlist and services through it.
		 */
		Radio83067 mActivity;

		/**
		 * Runs on a background thread. syncKept says external storage is mounted and
		 * syncDownloaded that the network is up; both feed the checks below. The result reports
		 * whether any cache entry changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = mActivity.playlist;
			AudioCacheService cache = mActivity.audioCacheService;
			AudioService audioService = mActivity.audioService;
			boolean changed = false;
			if (playlist != null && cache != null) {
				final boolean syncKept = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				final boolean syncDownloaded = NetworkState.isAvailable();

				if (audioService != null) {
					boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service is on another playlist, isPlayingThisPlaylist is false and
					// the playing-state updates below are skipped.
					AudioItem currentItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for (int audioIndex = 0; audioIndex < count && !isCancelled(); audioIndex++) {
						AudioItem item = playlist.getItem(audioIndex);
						if (item != null) {
							final String url = item.uri;
							boolean isTrack = item.isSameAs(currentItem);

							if (cache.contains(url)) {
								CacheItem cacheItem = cache.getItem(url);
								if (cacheItem.cached) {
									// A cached entry whose file is gone, or whose storage is
									// unmounted, is marked not downloaded. An entry in state
									// DOWNLOADED but not cached becomes cached if its file exists,
									// otherwise NONE.
									if (!(syncKept && mActivity.cachedFileExists(cacheItem.fileName))) {
										cache.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (syncKept && mActivity.cachedFileExists(cacheItem.fileName)) {
										cache.setDownloaded(url, true);
									} else {
										cache.setState(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With the network up, queued downloadable non-live items are sent
								// to download again; this alone does not mark a change. A row
								// still marked playing or streaming that is not the service's
								// current track is set to STOPPED.
								if (syncDownloaded && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cache.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isTrack)) {
									cache.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track gets STREAMING or PLAYING while playing, PAUSED
							// while paused, and is left as is otherwise.
							if (isPlayingThisPlaylist && isTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cache.setState(url, CacheItem.CacheState.STREAMING);
									} else {
										cache.setState(url, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}

									cache.setState(url, CacheItem.CacheState.PAUSED);
								}

								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run, with the same rules as above.
					int count = playlist.size();
					for (int audioIndex = 0; audioIndex < count && !isCancelled(); audioIndex++) {
						AudioItem item = playlist.getItem(audioIndex);
						if (item != null) {
							final String url = item.uri;

							if (cache.contains(url)) {
								CacheItem itemInfo = cache.getItem(url);
								if (itemInfo.cached) {
									if (syncKept && mActivity.cachedFileExists(itemInfo.fileName)) {
										continue;
									}

									cache.setDownloaded(url, false);
								} else {
									if (itemInfo.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (syncKept && mActivity.cachedFileExists(itemInfo.fileName)) {
										cache.setDownloaded(url, true);
									} else {
										cache.setState(url, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			} else if (mActivity.playlist != null) {
				AudioCacheService audioCacheService = mActivity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Back on the main thread, the list is redrawn only when something changed and the task
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object built) {
			final Boolean changed = (Boolean) built;

			if (!isCancelled() && changed && mActivity.recyclerView != null) {
				RecyclerView.Adapter adapter = mActivity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Current sync task: replaced by updateCacheState and cancelled in onStop.
	private CacheSync cacheSyncTask;
}
