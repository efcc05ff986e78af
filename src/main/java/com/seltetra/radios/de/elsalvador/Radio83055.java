/*
 * Runs the playlist screen of one radio station and connects it to three services: a playlist
 * manager, an audio playback service and an audio cache service. The playlist is either built
 * straight from resource arrays or requested from the manager by intent, and the manager answers
 * with local broadcasts that PlaylistManagerReceiver turns into the shown list. Row clicks, the
 * player buttons and the menus become intents or direct calls to the bound services, and
 * AudioServiceReceiver feeds the service's broadcasts back into the title, time, seek bar and
 * play/pause buttons. Track info uses two managed dialogs: showing GET_TRACK_INFO_DIALOG starts a
 * background lookup in onPrepareDialog, and its callback fills the trackInfo fields and shows
 * TRACK_INFO_DIALOG, which onPrepareDialog builds from those fields. Services are bound and
 * receivers registered in onStart and released in onStop, and CacheSyncTask brings each row's
 * cache state in line with the stored files and the player.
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
 * Acts as the click listener for its own player buttons and as the row click and context menu
 * listener of the AudioListAdapter that updatePlaylistView creates.
 */
public class Radio83055 extends AndromoActivity
implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {

	/**
	 * Created in onCreate; updatePlaylistView and the receivers read its adapter to refresh rows.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Also the source of the first fully visible row that savePlaylistState stores as "listIndex".
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the resource arrays need expanding through the playlist manager; it decides
	 * whether onStop saves and onRestart reloads, and it survives recreation as
	 * "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once the service and playlist are both present;
	 * onServiceConnected and updatePlaylistView clear it after one use.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The activity's own playlist; onServiceConnected may swap it for the service's object when
	 * both are the same list, and the playlist receiver swaps it for the manager's playlist after
	 * a load or expand.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * The three sound codes serve both as the type passed to setSoundWithPermission and as the
	 * storage permission request code, so onRequestPermissionsResult can map a result back to a
	 * RingtoneManager type.
	 */
	private static final int PERMISSION_RINGTONE_REQUEST_CODE = 1;
	private static final int PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE = 2;
	private static final int PERMISSION_ALARM_SOUND_REQUEST_CODE = 3;
	/**
	 * Request code of the system write settings screen; onActivityResult matches it to resume the
	 * stored sound request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Type and row of a sound request waiting on a permission dialog or the settings screen; -1
	 * means none, and every outcome resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Created on the first showToast call and reused for every later message.
	 */
	private Toast toast = null;

	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved as
	 * "StatusText" and compared with the no_track text.
	 */
	private String statusText;
	private int toolbarColor;

	/**
	 * Views are looked up on first use; onStop sets seekBar and trackTitleView back to null so the
	 * next start finds them again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * currentColor tints the play, pause and stop buttons and the title and time texts;
	 * applyControlColors replaces both values.
	 */
	private int currentColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once connected;
	 * together they stop onStart from binding twice and tell onStop that it must unbind.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	/**
	 * These flags decide both which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on a chosen entry.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Flipped on every blink tick, so the time text alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity, so work posted here from lookup callbacks
	 * runs on that thread.
	 */
	private final Handler handler = new Handler();
	// Toggles the time display while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The time view is looked up lazily by setTimeText, so a tick before that lookup does
			// nothing.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Filled in onServiceConnected from the binder's reference; null before the first connection
	 * and after onDestroy.
	 */
	private AudioService audioService;

	/**
	 * cacheBound holds the result of bindService, so a failed bind is retried on the next onStart.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSession cacheSession;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so it is registered once per start.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * All broadcasts here are local to the app through this manager.
	 */
	private LocalBroadcastManager broadcastManager;

	private boolean shareVisible = true;
	/**
	 * refreshNeeded keeps the refresh menu item; refreshSpinning records a spinner request made
	 * while that item did not exist yet, which onCreateOptionsMenu replays.
	 */
	private boolean refreshNeeded;
	private boolean refreshSpinning;
	private MenuItem refreshItem;

	/**
	 * At most one sync task is kept; updateCacheState cancels the previous one before starting
	 * another.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Package-private so the track info helper classes can set them; the trackInfo strings are
	 * what onPrepareDialog shows, and all of them are saved and restored across recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The running lookup task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; onPrepareDialog reads it to choose the lookup, and
	 * onSaveInstanceState stores it as "GettingTrackInfo".
	 */
	AudioItem trackInfoItem;
	/**
	 * Scroll offset of the description text, read from the live view in onSaveInstanceState and
	 * applied again in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Uri of a live stream whose lookup gave no info; isNewBadHtml compares against it so that uri
	 * is not fetched again. Volatile because lookup callbacks may write it from another thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Track index from the "AutoPlayTrack" extra on a fresh start; -1 means none, and it is reset
	 * to -1 once acted on.
	 */
	private int autoPlayTrack = -1;

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity and used by isParentReachable.
	 */
	private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

	private int lastRotation = -1;

	/**
	 * -1 until onCreate fills in the default station index; used for the station name in share
	 * text.
	 */
	int stationId = -1;

	// Updates the seek bar and the time once a second while playing
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Nothing is shown before the service connects. Each run reposts itself after 1000 ms
			// only while the service reports playing, so the loop ends on its own once playback
			// pauses or stops.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 from the service means no position, shown as "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio83055.this.progressRunnable, 1000L);
					}
					return;
				}
				// Without a seek bar only the time text is updated, with the same once-a-second
				// repost rule.
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(Radio83055.this.progressRunnable, 1000L);
				}
			}
		}
	};

	// Builds the share text of a track: title (artist, album, genre) and its link
	private String describeTrack(AudioItem track) {
		// Returns "" when the track is null or has neither a title nor a uri, so callers can test
		// the length and fall back to the station name.
		String titleText = "";
		if (track != null) {
			String trackTitle = track.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				// The third detail is read from the year field, while the local keeps the name
				// genre.
				String genre = track.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveGenre = genre != null && genre.length() > 0;
				titleText = trackTitle;
				// Parentheses appear only when at least one detail is present, with ", " between
				// details. Example: title "Song", artist "A", no album, year field "G" gives "Song
				// (A, G)".
				if (haveArtist || haveAlbum || haveGenre) {
					titleText += " (";
					if (haveArtist) {
						titleText += artist;
						if (haveAlbum) {
							titleText += ", " + album;
						}
						if (haveGenre) {
							titleText += ", " + genre;
						}
					} else if (haveAlbum) {
						titleText += album;
						if (haveGenre) {
							titleText += ", " + genre;
						}
					} else if (haveGenre) {
						titleText += genre;
					}
					titleText += ")";
				}
				// With a title present the text is never empty here, so a space always separates
				// it from the uri. Example: "Song (A, G)" and uri "u" give "Song (A, G) u".
				if (track.hasShareableUri()) {
					if (titleText.length() > 0) {
						titleText += " ";
					}
					titleText += track.uri;
				}
			} else {
				// A track without a title shares its uri alone, with no hasShareableUri check on
				// this path.
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					titleText = track.uri;
				}
			}
		}
		// Only non-empty text is wrapped in the listening_to string.
		return titleText.length() > 0 ? getString(R.string.listening_to, titleText) : titleText;
	}


	private void setSoundWithPermission(int type, int position) {
		// The request is stored first so the rationale dialog and onRequestPermissionsResult can
		// pick it up later.
		pendingPermissionType = type;
		pendingPermissionTrack = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the request is made only after OK;
			// Cancel, any other button or backing out clears the stored request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio83055.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									default:
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						} );
			} else {
				// The type doubles as request code, so the answer arrives in
				// onRequestPermissionsResult under the matching case.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// With storage permission already granted, the type maps directly to a RingtoneManager
			// type; any other type does nothing but still clears the stored request.
			switch (type) {
				case PERMISSION_RINGTONE_REQUEST_CODE:
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE:
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_ALARM_SOUND_REQUEST_CODE:
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the playlist manager to read the saved json with the given age limit; onCreate
		// passes 24 h (86,400,000 ms) or 0, and onRestart passes 24 h. The answer comes back as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
		Intent intent = new Intent(
				"com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.action.LOAD",
				null, this, Radio83055_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83055_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	void showTrackInfo(final AudioItem itemToShow, final TrackInfo2 info) {
		// Clearing the task and item first marks the lookup as finished before the dialog work
		// runs.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// Posting to the handler keeps the dialog work on the activity's thread, whatever
			// thread calls this method.
			handler.post(new Runnable() {
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);
					String shoutcast;
					// TrackInfo2.empty() is compared by identity, so only that shared instance and
					// null count as no info.
					if (info != null && info != TrackInfo2.empty()) {
						String newLine = System.getProperty("line.separator");
						String trackDescription = info.getSongTitle();
						// With a song title the dialog title is the item title, a blank line, then
						// the song title; an empty song title leaves just the item title.
						trackInfoTitle = trackDescription.length() > 0
								? itemToShow.title + newLine + newLine + info.getSongTitle()
								: itemToShow.title;
						// The status block is five lines: online when status is non-zero and
						// offline when it is zero, then current and unique listeners, peak,
						// maximum and bitrate.
						shoutcast = getString(info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + newLine + getString(
								R.string.metadata_current_listeners, info.currentListeners,
								info.uniqueListeners) + newLine + getString(
								R.string.metadata_peak_listeners, info.peakListeners) + newLine + getString(
								R.string.metadata_max_listeners, info.maxListeners) + newLine + getString(
								R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = itemToShow.title;
						shoutcast = "";
					}
					// Artist, album and year are always blanked here, since this path only has
					// stream data.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = itemToShow.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog fills the dialog from the fields set above, so they must be
					// set before this call.
					Radio83055.this.showDialog(TRACK_INFO_DIALOG);
					// A live stream that gave no info has its uri stored as lastBadHtml, so the
					// next request for it skips the lookup and shows the item fields at once.
					// isNewBadHtml is checked first so the stored value changes only for a
					// different uri.
					if (isNewBadHtml(itemToShow.uri) && itemToShow.type.isLiveStream()
							&& (info == null || info == TrackInfo2.empty())) {
						lastBadHtml = itemToShow.uri;
					}
				}
			});
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode newMode, String messageToDisplay) {
		// The own playlist and the service's playlist may be different objects, so both are
		// updated.
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}
		Playlist ourPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (ourPlaylist != null) {
			ourPlaylist.shuffleMode = newMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, which getShuffleMode reads before any playlist or
				// service value.
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		// The menu handlers pass null and so change the mode without a toast.
		if (messageToDisplay != null && messageToDisplay.length() > 0) {
			showToast(messageToDisplay);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode newMode, String messageToDisplay) {
		// The service takes the mode through setRepeatMode and the own playlist through its field;
		// the stored REPEAT_MODE is applied again to each loaded or expanded playlist.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (messageToDisplay != null && messageToDisplay.length() > 0) {
			showToast(messageToDisplay);
		}
	}

	private void showConfirmDialog(String message,
			final DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the button value; back or
		// outside touches go to the cancel listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private void updatePlayPauseButtons(boolean playerActive) {
		// The pause button shows only while playerActive is true and the service holds this
		// activity's playlist; otherwise play shows, even if another playlist is playing.
		boolean isPlaying = playerActive && isPlayingPlaylist();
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

	// True when the file of a cache entry is present on storage
	private boolean cachedFileExists(String file) {
		// False while the cache service is unbound or the name is null or empty; otherwise the
		// name is turned into a path by the cache service and checked on disk.
		AudioCacheService cache = audioCacheService;
		return cache != null && file != null && file.length() > 0
				&& new File(cache.getFilePath(file)).exists();
	}

	private boolean isNewBadHtml(String uri) {
		// Example: with lastBadHtml "a", uri "b" gives true, "a" gives false and null gives false.
		if (uri != null) {
			if (uri.equals(lastBadHtml)) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	private void requestWriteSettingsPermission(final int type, final int position) {
		// Stored first so onActivityResult can resume the same request after the settings screen
		// returns.
		pendingPermissionType = type;
		pendingPermissionTrack = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system screen for this package's write settings
								// access; the result returns to onActivityResult under
								// WRITE_SETTINGS_REQUEST_CODE.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(
										"package:com.seltetra.radios.de.elsalvador"));
								Radio83055.this.startActivityForResult(intent,
										WRITE_SETTINGS_REQUEST_CODE);
								break;
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				} );
	}

	// Copies the service's state into the new playlist and hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// A service playlist other than the new playlist object is only replaced
				// when it is the same list as the new one; any other playlist is left in the
				// service untouched.
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service playlist's index is kept only while it still points at the
					// service's current item; otherwise that item is looked up in the new list,
					// first as an object and then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// Example: the service is at index 2, but its current item X sits at index 4
					// of the new list, so the new list moves to 4. When X is not found, index
					// stays -1 and the new list's own index is kept.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied only when the service already had a playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			// The service receives the new playlist even when it had none before, with playerType
			// 3 as in the other hand-overs here.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored; the single toast is created on first use and then
		// only has its text replaced.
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

	private void applyControlColors(int textColor) {
		// -1 asks for the toolbar theme's text colour; without that theme attribute currentColor
		// stays as it was.
		if (textColor == -1) {
			int resId = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (resId != 0) {
				textColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, resId));
				currentColor = textColor;
			}
		} else {
			currentColor = textColor;
		}

		// The accent starts as currentColor and is replaced by the theme's accent when the toolbar
		// theme exists, with currentColor passed along as the fallback.
		accentColor = currentColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), currentColor);
		}

		// The same colour goes to play, pause, stop and both texts, so onToolbarSwatchReady
		// recolours all of them with one call.
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(currentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(currentColor);
		}
		button = (ImageView)findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void startSetRingtone(int position, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid row, not a live stream,
		// and telephony only for TYPE_RINGTONE; each failure shows its own long toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(position)
						? playlist.getItem(position) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// SetRingtoneService does the work with the item, the playlist folder and
						// the type; its RINGTONE_SET or ERROR broadcast reaches
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private void playTrack(int position) {
		// The current index is set before the hand-over so the service starts at the chosen row.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			// Nothing happens until the service has connected once; the bind below runs only when
			// the reference remains but the connection was lost.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				// Autoplay is turned off because the explicit play intent with TRACK_INDEX starts
				// the track.
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the view makes updatePlaybackUi set the title again from the service's
				// now playing text.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void setTrackTitle(String titleText) {
		// statusText changes even when the view cannot be found, so the title survives recreation.
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	private String getRingtoneTypeName(int type) {
		int resId;
		// Callers pass only the three RingtoneManager types, and any other value throws.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private static String getEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio83055_activity_title);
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
		// Parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private void expandPlaylist() {
		// The manager fills in the tracks from the four resource arrays passed below and, with
		// SAVE_AFTER_EXPANDING, writes the json afterwards; the answer is PLAYLIST_EXPANDED or
		// ERROR.
		Intent intent = new Intent(
				"com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio83055_PlaylistManager.class);
		// Unlike the non-expandable path in onCreate, the expander has no fromResources call; it
		// only carries the name, modes and owner, and becomes the manager's current playlist.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio83055/radio_playlist_416339_432666_83055";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		// Repeat starts OFF here; the playlist receiver then applies the stored REPEAT_MODE.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Playlist playlist = expander.build();
		Radio83055_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83055_track_files);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83055_track_titles);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83055_track_descriptions);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83055_track_types);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83055_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
		// The spinner runs until the expanded broadcast or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	// Shows the playlist in the list, restores the scroll position and starts a pending auto play
	private void updatePlaylistView() {
		// Called before onCreate creates the list, it does nothing.
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and only gets the new playlist afterwards.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio83055));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Rows show cache states, so a new playlist needs a fresh sync.
		updateCacheState();

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Scrolls back to the row savePlaylistState stored, or to the top when none is stored.
			int lastIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// Autoplay runs only when the service is preparing or is paused on another list; the
			// request is cleared either way, so it fires at most once. Example: autoPlayTrack 3
			// with the service paused on another list plays row 3.
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		// One preferences file holds PLAYLIST_MODE and REPEAT_MODE for the audio screens.
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Order of precedence: stored mode, own playlist, service, then SEQUENTIAL.
		String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// When no row is fully visible, -1 becomes 0 so a later restore scrolls to the top.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == -1) {
				first = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
					// Playback state and current track are stored only when a playlist exists; the
					// list position is always stored.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True when the service holds the same list, whether or not audio is sounding.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android M the write settings check is skipped and writing is assumed allowed.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony, so only a device reporting
		// PHONE_TYPE_NONE is treated as without a phone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation() {
		boolean spinning;
		// With the menu item present the spinner starts now and nothing stays pending; otherwise
		// the request is kept for onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			spinning = false;
		} else {
			spinning = true;
		}
		refreshSpinning = spinning;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// The pending flag is cleared too, so a later menu creation does not start the spinner
		// again.
		refreshSpinning = false;
	}

	private void updatePlaybackUi() {
		// Only the service's playback of this list is reflected here.
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				// The title is set only when the view has not been looked up yet, as after
				// playTrack or onStop cleared it.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing callbacks first keeps a single progress loop running.
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				// An inactive service shows "0:00" and leaves the title alone.
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.action.SAVE",
				null, this, Radio83055_PlaylistManager.class);
		// The playlist goes to the manager through a static setter before the intent, because the
		// intent carries only the file name.
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83055_playlist.json");
		Radio83055_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Brings the cache states of the playlist's items in line with the stored files and the player
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {

		/**
		 * Set by updateCacheState before execute; the background thread reads the activity's
		 * playlist and service references through it.
		 */
		Radio83055 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			boolean result = false;
			if (playlist != null && cache != null) {
				boolean isWifi = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				boolean isConnected = NetworkState.isAvailable();
				if (audioService != null) {
					// When the service plays another list, the current item is AudioItem.empty(),
					// so no row counts as current.
					boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = isPlaylist ? audioService.getCurrentItem()
							: AudioItem.empty();
					int count = playlist.size();
					boolean changed = false;
					for (int n = 0; n < count; ++n) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(n);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						// Only items the cache already knows are reconciled.
						if (cache.contains(uri)) {
							CacheItem cacheItem = cache.getItem(uri);
							// An item flagged cached whose file is gone is marked not downloaded;
							// one in state DOWNLOADED without the flag becomes downloaded when the
							// file exists and NONE otherwise, and both count as a change.
							if (cacheItem.cached) {
								// Files are checked only with storage mounted; otherwise a file
								// counts as missing.
								boolean isCached = isWifi ? activity.cachedFileExists(cacheItem.fileName) : false;
								if (!isCached) {
									cache.setDownloaded(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isCached = isWifi ? activity.cachedFileExists(cacheItem.fileName) : false;
								if (isCached) {
									cache.setDownloaded(uri, true);
								} else {
									cache.setState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued items start downloading when the network is available, except
							// live streams and items that are not downloadable.
							if (isConnected && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cache.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!isPlaylist || !isCurrentItem)) {
								cache.setState(uri,
										CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current row takes STREAMING, PLAYING or PAUSED from the service and
						// counts as changed each time, so every sync during playback or pause
						// refreshes the rows.
						if (isPlaylist && isCurrentItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cache.setState(uri,
											CacheItem.CacheState.STREAMING);
								} else {
									cache.setState(uri,
											CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (audioService.isPaused()) {
								cache.setState(uri,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
					result = changed;
				} else {
					// Without a service connection only the file checks run.
					int count = playlist.size();
					boolean changed = false;
					for (int n = 0; n < count; ++n) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(n);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (cache.contains(uri)) {
							CacheItem cacheItem = cache.getItem(uri);
							if (cacheItem.cached) {
								boolean isCached = isWifi ? activity.cachedFileExists(cacheItem.fileName) : false;
								if (!isCached) {
									cache.setDownloaded(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isCached = isWifi ? activity.cachedFileExists(cacheItem.fileName) : false;
								if (isCached) {
									cache.setDownloaded(uri, true);
								} else {
									cache.setState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
					result = changed;
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Rows are redrawn only for an uncancelled run that changed something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the row as item id and the action as group id, and onContextItemSelected
		// decodes both.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem playlistItem = playlist.getItem(position);
				if (playlistItem != null) {
					menu.setHeaderTitle(playlistItem.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also needs telephony, matching the check in startSetRingtone.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Handles the player control buttons
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					// Play hands this list to the service and starts from its current index, or
					// from 0 when there is no playlist.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
						intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", playlist != null
								? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					return;

				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					return;

				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					return;

				case R.id.prev:
					// When the service is not on this list, previous and next only move the list's
					// own current index and redraw the rows, without starting playback.
					if (isPlayingPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass());
						startService(intent);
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
					return;

				case R.id.next:
					if (isPlayingPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(intent);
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
					return;

				case R.id.indicator_shuffle:
					// Toggles between the two modes according to the effective mode from
					// getShuffleMode, not the own playlist's field.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					return;

				case R.id.indicator_repeat:
					// Taps cycle OFF, ONE_TRACK, ALL_TRACKS, then OFF; with no playlist the mode
					// counts as OFF, so the first tap sets ONE_TRACK.
					switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							return;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							return;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							return;
					}
					return;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row; -1 falls through to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneAllowed) {
						// Write settings access is checked before storage permission; without it,
						// the settings screen is requested first and the sound request resumes
						// from onActivityResult.
						if (canWriteSettings()) {
							setSoundWithPermission(PERMISSION_RINGTONE_REQUEST_CODE, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_RINGTONE_REQUEST_CODE, position);
						}
					}
					return true;

				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE, position);
						}
					}
					return true;

				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(PERMISSION_ALARM_SOUND_REQUEST_CODE, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_ALARM_SOUND_REQUEST_CODE, position);
						}
					}
					return true;

				case 4:
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								String trackDescription = describeTrack(selectedItem);
								String shareText;
								// An empty description falls back to listening to the station
								// name.
								if (trackDescription.length() != 0) {
									shareText = trackDescription;
								} else {
									shareText = getString(R.string.listening_to,
											StationNames.getName(this, stationId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					return true;

				case 6:
					if (playlist != null) {
						AudioItem trackInfo = playlist.getItem(position);
						if (trackInfo != null) {
							trackInfo.type.isLiveStream();
							// trackInfoItem must be set before showDialog, because onPrepareDialog
							// reads it to start the lookup.
							trackInfoItem = trackInfo;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
					return true;

				case 11:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(position);
						if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from
							// IdGenerator.next(), so one made for an earlier request is not
							// returned with its old extras.
							int requestCode = IdGenerator.next();
							Playlist downloadPlaylist = playlist;
							String title = cacheItem.title;
							// The play intent carries row, player type, playlist id, manager
							// prefix, title and a PendingIntent that reloads the json playlist, so
							// it can start playback without this activity.
							Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
							if (downloadPlaylist != null) {
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", downloadPlaylist.id);
							}
							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
									Radio83055_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
							}
							Intent loadIntent = Radio83055_PlaylistManager.loadIntent(
									this, "Radio83055_playlist.json");
							PendingIntent reloadPlaylist = PendingIntent.getService(
									this, IdGenerator.next(), loadIntent, 0);
							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", reloadPlaylist);
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (pendingIntent != null) {
								// With the cache service bound the download is requested directly;
								// otherwise a DOWNLOAD intent carries the uri, the autoplay flag
								// and the play PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.download(cacheItem.uri, false, true, pendingIntent);
								} else {
									intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", cacheItem.uri);
									intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
									intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					return true;

				case 12:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(position);
						// Downloads without autoplay, under the same live stream and downloadable
						// checks.
						if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(cacheItem.uri);
							} else {
								Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", cacheItem.uri);
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					return true;

				case 13:
					// Cancelling needs the cache service to be bound.
					if (playlist != null && audioCacheService != null) {
						AudioItem cachedItem = playlist.getItem(position);
						if (cachedItem != null) {
							audioCacheService.cancelDownload(cachedItem.uri);
						}
					}
					return true;

				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					return true;

				case 16:
					if (audioService != null && playlist != null) {
						// Pause acts only when the row is the service's current track in this
						// list.
						boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (playing) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					return true;

				case 17:
					if (audioService != null && playlist != null) {
						// Stop acts only under the same current track condition.
						boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (playing) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					return true;

				case 18:
					if (audioService != null && playlist != null) {
						boolean dirty;
						// The current row's playback is stopped, and with the cache service bound
						// the uri's count is reset to 0 for any row; the rows are redrawn when
						// something changed.
						boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (playing) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							dirty = true;
							if (audioCacheService != null) {
								audioCacheService.setCount(playlist.getUri(position), 0);
							}
						} else {
							dirty = false;
							if (audioCacheService != null) {
								audioCacheService.setCount(playlist.getUri(position), 0);
								dirty = true;
							}
						}
						if (dirty) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;

				case 19:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							// Deletes through the bound service when present, otherwise through a
							// DELETE intent to the cache service.
							if (audioCacheService != null) {
								audioCacheService.deleteFile(selectedItem.uri);
							} else {
								Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
					return true;

				default:
					break;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio83055_activity_title);
		// The stub is inflated before the buttons are looked up, since play, pause and stop come
		// from the inflated layout.
		ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.radio_controls);
			// With the inflated id set to View.NO_ID the inflated view keeps the id from its own
			// layout.
			controlsView.setInflatedId(View.NO_ID);
			if (controlsView.inflate() == null) {
				controlsView.setVisibility(View.GONE);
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}
		boolean restored = false;
		// A saved lookup item sets restored, which makes the playlist load below pass an age limit
		// of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restored = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is applied again to the freshly created view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The autoplay extra is read only on first creation, so a rotation does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable list is loaded with a 24 h limit (86,400,000
		// ms), or 0 while track info is showing or a lookup is restored; otherwise the playlist is
		// built straight from the resource arrays and shown at once.
		if (!Radio83055_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio83055_track_types,
					R.array.Radio83055_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge = ((!showingTrackInfo) && (!restored)) ? 24 * 60 * 60 * 1000 : 0;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio83055/radio_playlist_416339_432666_83055";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Radio83055_track_files, R.array.Radio83055_track_titles,
						R.array.Radio83055_track_descriptions, R.array.Radio83055_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				updatePlaylistView();
			}
		} else {
			// When the manager is busy its broadcast delivers the result; a fresh start still
			// works out whether the list is expandable, and the spinner runs while it expands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio83055_track_types,
						R.array.Radio83055_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio83055_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Colours come from the theme until onToolbarSwatchReady supplies the swatch text colour.
		applyControlColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				// The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so the dialog is not
								// restored as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case GET_TRACK_INFO_DIALOG:
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the progress dialog stops the lookup and discards the
								// dialog, so the next request builds a new one.
								if (trackInfoTask != null) {
						// In case the user wants to abort it and leave
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(GET_TRACK_INFO_DIALOG);
								}
							}
						});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is pinned to the toolbar when shareVisible; otherwise it is removed.
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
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
		// The refresh item stays only while refreshNeeded, and a spinner requested earlier is
		// started now that the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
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
		// The lookup is cancelled so its callback does not show dialogs on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		blinker.stop();
		// The service reference is dropped here, while unbinding already happened in onStop.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.shuffle_mode_off:
				// The shuffle items leave result false, so the superclass still receives them.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat items act only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;

			case R.id.share:
				String shareText = "";
				AudioItem shareItem = null;
				// While the service is active, the share text is its now playing text, with the
				// no_track placeholder skipped, plus the current item's shareable uri. Example:
				// "Song" and uri "u" give listening_to("Song") followed by " u".
				if (audioService != null && audioService.isActive()) {
					String titleText = audioService.getNowPlayingText();
					if (titleText != null && titleText.length() > 0) {
						if (!titleText.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, titleText);
						}
					}
					shareItem = audioService.getCurrentItem();
					if (shareItem != null && shareItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += shareItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					String trackText = describeTrack(playlist.getCurrentItem());
					if (trackText.length() > 0) {
						shareText = trackText;
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							StationNames.getName(this, stationId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				result = true;
				break;
		}
		if (!result) {
			if (super.onOptionsItemSelected(item)) {
				result = true;
			}
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and track state are stored on every pause.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG:
				// Each section (artist, album, year, shoutcast, description) shows its heading,
				// line and text only when its field is non-empty, and hides all three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty title is replaced by the track_has_no_title text.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)
									trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the
								// description has its height.
								scrollView.post(new Runnable() {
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
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case GET_TRACK_INFO_DIALOG:
				final AudioItem requestedItem = trackInfoItem;
				if (requestedItem != null) {
					// Live streams use the stream info task unless the uri is already marked bad,
					// in which case the item fields are shown with TrackInfo2.empty().
					if (requestedItem.type.isLiveStream()) {
						if (isNewBadHtml(requestedItem.uri)) {
							trackInfoItem = requestedItem;
							StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio83055AudioLoadListener(this, requestedItem));
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{requestedItem.uri});
						} else {
							showTrackInfo(requestedItem, TrackInfo2.empty());
						}
					} else {
						trackInfoItem = requestedItem;
						TrackInfoCallback callback = new Radio83055TrackInfoCallback(this, requestedItem);
						// Assets are read through a file descriptor, other items through the
						// remote task, and both report to the same callback.
						if (requestedItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							try {
								String uri = requestedItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
								// null or empty folder leaves "a.mp3".
								String path = folder != null && !"".equals(folder)
										? folder + "/" + uri : uri;
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetInfoTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								// When the asset cannot be opened the lookup state is cleared and
								// a runnable is posted to show the dialog without track info.
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Radio83055ShowTrackInfoRunnable(this, requestedItem));
								}
							}
						} else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{requestedItem.uri});
						}
					}
				} else if (handler != null) {
					// Without a requested item an error runnable is posted instead of a lookup.
					handler.post(new Radio83055ErrorRunnable(this));
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type, so a granted result applies that type to the stored
		// row.
		switch (requestCode) {
			case PERMISSION_RINGTONE_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_ALARM_SOUND_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The stored request is cleared whatever the outcome.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings()) {
					// The request resumes only when both the type and the row are still stored.
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable list, an EXPANDED status expands again and a SAVED status reloads with
		// a 24 h limit; any other status does nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus readStatus = Radio83055_PlaylistManager.readStatus(this);
			if (readStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (readStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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
		// The lookup item is saved only while a lookup is pending.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the dialog shows; otherwise no value is
		// written and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		// Binding uses the START action, and its connection callback fills in the service and
		// adopts or hands over the playlist.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Before the service connects this call changes nothing; onServiceConnected calls it
		// again.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio83055_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even when the connection is still pending, then resets both flags so onStart
		// binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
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
		// The views are nulled so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int mainColor, int textColor) {
		// View.NO_ID means no main colour, so only the text colour is applied.
		if (mainColor != View.NO_ID) {
			toolbarColor = mainColor;
			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColors(textColor);
	}

	@Override
	protected void onUserLeaveHint(){
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// The track info helpers (Radio83055TrackInfoCallback, Radio83055ShowTrackInfoRunnable) call these while they fill the info dialog's fields
	void resetTrackInfo() {
		// Forget the info task
		trackInfoTask = null;
	}

	/**
	 * Clearing trackInfoItem also keeps onSaveInstanceState from storing a finished lookup.
	 */
	void refreshTrackInfoView() {
		// No lookup is pending any more
		trackInfoItem = null;
	}

	void notifyTrackInfoChanged() {
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}

	// Runs the cache sync task again, in place of one still running
	private void updateCacheState() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		// A new task object is made each time, since an AsyncTask runs only once; activity is set
		// before execute so doInBackground can read it.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service, which is read here.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service paused on this list starts the blinking time at once.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// An empty service takes this list; a service with the same list hands its
					// object over, so the activity, adapter and service share one current index
					// and state.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					// A pending autoplay request runs now that the service is connected, and is
					// then cleared.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; the service reference remains until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The shared cache data file is merged in before this station's own cache file is set,
			// and then the rows are synced.
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.mergeFrom("audio_cache.dat");
			audioCacheService.setCacheFile("Radio83055_cache.dat");
			updateCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// cacheBound stays set, so onStop still unbinds.
			audioCacheService = null;
			cacheSession = null;
		}
	};

	// Receives the load, expand, save and error broadcasts of the playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED compute isSame against the old playlist before it is replaced; a
			// service without a playlist counts as the same.
			String intentAction = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				boolean isSame = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
				// A stored REPEAT_MODE is applied to the new playlist; with none stored, repeat is
				// OFF.
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Radio83055_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					// Repeat takes the stored mode on a loaded playlist (OFF when none is stored);
					// shuffle keeps the value from getShuffleMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's position is carried into the new list before it is shown,
					// saved back and handed over.
					syncServicePlaylist(playlist);
					updatePlaylistView();
					savePlaylist();
					if (isSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// When no saved playlist can be loaded, the lists are expanded from resources
				// instead.
				expandPlaylist();
			} else if ("com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean isSame = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Radio83055_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					if (isSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager has no current playlist.
				stopRefreshAnimation();
			} else if ("com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {

			} else if ("com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String errorStatus = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// Only an expanding error has an effect: it stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// Broadcasts are ignored unless the service holds this list.
			if (!isPlayingPlaylist()) {
				return;
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
				// Preparing and Playing show pause and stop the blinking; Stopped resets the time
				// and shows play; Paused shows play and starts blinking.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// A stop clears the title unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
				}
				// Every state change redraws the rows and syncs the cache states again.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				updateCacheState();
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; text arriving while the service is stopped and a real
				// title is shown blanks the title instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar == null) {
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					// The seek bar is looked up on first use; without it only the time text
					// changes.
					int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(intentAction)) {
				String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				// An error message replaces the title.
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}
}
