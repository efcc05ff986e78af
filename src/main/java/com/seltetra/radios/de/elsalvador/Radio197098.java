/*
 * Shows a station playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps each row's download and play state. The playlist is either
 * built straight from resource arrays in onCreate or requested from Radio197098_PlaylistManager by
 * intent; the manager's results come back as local broadcasts to PlaylistManagerReceiver. Either
 * way the new list lands in the playlist field, is shown by refreshList and is handed to the
 * service. AudioServiceReceiver turns service broadcasts into title, time, seek bar and button
 * updates, and CacheSyncTask reconciles cache entries off the main thread. onStart binds both
 * services and registers the receivers and onStop undoes all of it, so updates reach the screen
 * only while the activity is started.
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
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
 * Serves as the click listener for the play, pause and stop buttons and as both the row click
 * listener and the context menu listener of AudioListAdapter; refreshList passes this instance to
 * the adapter for each role.
 */
public class Radio197098 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the fixed key
	 * "material".
	 */
	private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();
    private static boolean enabled = true;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", and the Stopped and now-playing handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
	/**
	 * Set only by onToolbarSwatchReady when the swatch's primary color is not -1, and then used as
	 * the music controls' background.
	 */
	private int toolbarColor;

    /**
     * Returns "radio_event" on every call, since the lowercased part is a constant.
     */
    private static String getEventName() {
		String eventName = ("Radio").toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Set in playerConnection.onServiceConnected and cleared only in onDestroy, not on unbind.
	 * After onStop it can therefore still refer to the service object, so the methods below
	 * null-check it rather than trusting serviceBound.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects; cleared on disconnect and in onStop after unbinding.
	 */
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Obtained in onCreate. All three receivers go through it in onStart and are removed in
	 * onStop, so broadcasts sent while the activity is stopped are not seen here.
	 */
	private LocalBroadcastManager localBroadcastManager;
    /**
     * The one CacheSyncTask in flight. updateCacheState cancels the previous task before starting
     * another, and onStop cancels it and drops it.
     */
    private CacheSyncTask metadataTask;

    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultIndex; the share actions use it
     * for the station-name fallback text.
     */
    int appNameId = -1;

	/**
	 * Set from bindService's return value in onStart and again in onServiceConnected; onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheServiceBound; // = false;
    /**
     * Together with pendingTrackIndex, this remembers which sound and which row a permission flow
     * is for while system dialogs are up; -1 means no flow is pending. Every way out of the flow
     * resets both fields.
     */
    private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;
	
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean configChanging; // = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Whether the refresh menu item is kept. It is true whenever the playlist is expandable and
	 * survives recreation through the saved state.
	 */
	private boolean needRefresh;
	/**
	 * Means the refresh spinner should be shown once the menu item exists. refreshMenuState sets
	 * it and clears it again at once if it could expand the item; otherwise onCreateOptionsMenu
	 * replays it.
	 */
	private boolean progressRunning;
	private MenuItem refreshMenuItem;

	/**
	 * True while the track info dialog (id 2) is meant to be visible. onPrepareDialog fills that
	 * dialog only when it is set, and the OK button or a cancel clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog. onSaveInstanceState reads it from the live view,
	 * onCreate restores it, and the description block scrolls to it once layout is done.
	 */
	int trackInfoScrollY;
	/**
	 * onCreate always sets it false. When it is true, refreshList or the service connection plays
	 * track 0 and clears it.
	 */
	private boolean startPlaybackPending;
	private Playlist playlist;
	String trackInfoTitle;
	String trackInfoAlbum;
    String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * URI of the last live stream that returned no info. onPrepareDialog case 3 does not fetch
	 * again for an item with this URI. It is volatile because info callbacks may run off the main
	 * thread, and it survives recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingRequest;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    /**
     * These view references are looked up lazily on first use; onStop drops seekBar and
     * trackTitleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private View trackInfoView;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	/**
	 * Result of Playlist.isExpandable on the track resource arrays; it decides between loading
	 * through the manager and building the list inline, and whether onStop and onRestart save or
	 * reload.
	 */
	private boolean playlistExpandable;
    /**
     * Item whose info is being fetched, non-null from the context menu's TRACK_INFO action until
     * the lookup ends or is cancelled. It is parcelled into the saved state so a recreated
     * activity can keep the lookup's progress state.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
	/**
	 * Row to play once both the playlist and the service are ready, or -1. It comes from the
	 * launch intent's "AutoPlayTrack" extra.
	 */
	private int autoPlayTrack = -1;

	/**
	 * One reused Toast, so a new message replaces the one on screen instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colors start at a fixed value and are replaced by applyToolbarTheme.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

    /**
     * serviceBindRequested blocks a second bindService while the first connection is still
     * pending. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
	
	/**
	 * Resolution order: stored preference, then the local playlist's mode, then the service's,
	 * then SEQUENTIAL. For example, a stored "SHUFFLE" wins even when the playlist says
	 * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String stored = getAudioPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Writes the mode to the local playlist, to the service's current playlist (which can be the
	 * same object after onServiceConnected adopted it) and to the audio preferences.
	 * getPlaylistMode reads the preference first, so the stored value is what later list builds
	 * use. The toast appears only for a non-empty message, and the menu paths pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the value is on disk before the toast shows.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}
	
	/**
	 * Unlike setShuffleMode, this goes through audioService.setRepeatMode rather than writing the
	 * service playlist's field directly. The preference written here is read back by
	 * PlaylistManagerReceiver whenever a list is loaded or expanded.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * A null URI yields false, so it is treated like the last bad one and is not fetched.
	 */
	private boolean differsFromLastBad(String sevenHtml) {
		return (sevenHtml != null && !sevenHtml.equals(lastBadHtml));
	}

	// The track info helpers (Radio197098TrackInfoCallback, Radio197098ShowInfoRunnable) call these while they fill the info dialog's fields
	void clearTrackInfo() {
		// Drops the finished task so neither onDestroy nor the progress dialog's cancel listener
		// cancels it later.
		trackInfoTask = null;
	}

	void refreshTrackInfoState() {
		// No lookup is pending any more
		gettingTrackInfoItem = null;
	}

	void updateTrackInfoViews() {
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener ocl, DialogInterface.OnCancelListener oncl) {
		android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		dlgBuilder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, ocl)
				.setNegativeButton(android.R.string.cancel, ocl)
				.setOnCancelListener(oncl)
				.create()
				.show();
	}

    /**
     * Can be called from an info task's callback. The task fields are cleared right away, and the
     * dialog work is posted to the main-thread handler. The posted code removes progress dialog 3,
     * fills the info fields and shows dialog 2, whose onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String good;
                    // Info counts as present only when it is non-null and is not the reference
                    // returned by TrackInfo2.empty().
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineEnding = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song title "Song" give "Station",
                            // two line separators, then "Song".
                            trackInfoTitle = item.title + lineEnding + lineEnding + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text and zero selects offline;
                        // listener counts and bitrate follow, one per line.
                        good = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineEnding +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineEnding +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineEnding +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        good = "";
                    }
                // showingTrackInfo must be set before showDialog(2), because onPrepareDialog
                // returns early without it. Artist, album and year are blanked so their sections
                // are hidden.
                trackInfoShoutcast = good; trackInfoArtist = ""; trackInfoAlbum = ""; trackInfoYear = ""; trackInfoDescription = item.description; trackInfoScrollY = 0; showingTrackInfo = true;showDialog(2);
                    // A live stream that returned no info is remembered, so the next request for
                    // the same URI shows empty info without a network fetch.
                    if (differsFromLastBad(item.uri) && item.type.isLiveStream()
                            && (trackInfo == null || trackInfo == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Null or empty messages show nothing. The toast is created once with empty text, and later
     * calls only change its text.
     */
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

    /**
     * A color of -1 means the primary color is taken from the toolbar_theme attribute, and any
     * other value is used as given. The secondary color becomes the theme's accent for that
     * primary, or stays equal to the primary when the attribute is missing. Only primaryColor is
     * applied to the views below. onCreate calls this with -1 and onToolbarSwatchReady with the
     * swatch's secondary color.
     */
    private void applyToolbarTheme(int color) {
		if (color == -1) {
			int attrThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attrThemeId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrThemeId));

			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor; // default state

		{
			int attrThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attrThemeId != 0) {
				secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrThemeId), primaryColor);
			}
		}

		// Tints the play, pause and stop buttons and colors the title and time text; any view
		// missing from the layout is skipped.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) playButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(primaryColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(primaryColor);

		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

	/**
	 * From API 23 writing system settings needs an explicit user grant; on older releases it
	 * counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the pending sound and row, then asks the user. OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult resumes from there.
	 * Cancel, the negative button or dismissing the dialog clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int sound, final int trackIndex) {
		pendingRequestCode = sound;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
					startActivityForResult(intent, 50);
					break;
					
					case DialogInterface.BUTTON_NEUTRAL:
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Codes RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND select ringtone, notification and alarm.
	 * The same code is passed as the permission request code so onRequestPermissionsResult can tell
	 * which sound was asked for.
	 */
	private void setSoundWithPermission(int sound, int trackIndex) {
		// The pending pair is stored first because both the rationale dialog and
		// requestPermissions complete asynchronously, and onRequestPermissionsResult reads the row
		// from pendingTrackIndex.
		pendingRequestCode = sound;
		pendingTrackIndex = trackIndex;
		// Storage permission already held means the sound is set right away on this call.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
							// The pending sound code doubles as the request code, which is how
							// onRequestPermissionsResult picks the ringtone type.
							ActivityCompat.requestPermissions(Radio197098.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						
							case DialogInterface.BUTTON_NEUTRAL:
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, sound);
			}
		} else {
			// onRequestPermissionResult not called in this case
			switch (sound) {
				case RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
				case NOTIFICATION_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
				case ALARM_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
				
				default:
				break;
			}
			// The synchronous path clears the pending pair itself, since no permission result
			// follows.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * requestCode RINGTONE, NOTIFICATION_SOUND or ALARM_SOUND is the sound code from
	 * setSoundWithPermission. pendingTrackIndex holds the track index stored there. Nothing is set
	 * unless the first result is a grant.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

			case NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

			case RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
            default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Reached for every request code, including codes passed to super, so any pending sound
		// flow ends here.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Maps a RingtoneManager type to the localized name used in the error toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = 0;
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
	
	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, item not a
	 * live stream, and device has phone service unless the type is not a ringtone. For example, on
	 * a device without telephony a notification sound passes but a ringtone gets the Wi-Fi toast.
	 * The work itself is handed to SetRingtoneService along with the playlist folder, and its
	 * result comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		String state = android.os.Environment.getExternalStorageState();
		if (!android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem item = null;
			// An invalid index leaves item null, which leads to the could-not-get-item toast.
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);
				} else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Bound from onStart and, when not yet bound, from playTrack.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Expects the binder to be a ServiceBinder.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();

			// Blink the time display while playback is paused
			if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (timedBlinker != null) timedBlinker.start();
			}

            if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSameAs(audioPlaylist)) {
						// Adopts the service's own playlist instance, so later changes through
						// this.playlist, such as shuffle mode, act on the list the service is
						// playing.
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					// A service with no list, or an empty one, is given this screen's playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0) {
                    // && binds tighter than ||: playback starts if the service is stopped, or if
                    // it is paused on a different list. For example, when it is paused on this
                    // same list, nothing starts, yet autoPlayTrack is still consumed.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
		}
		
        @Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * The service merges entries from "audio_cache.dat" and only then is pointed at this screen's
	 * own cache file. After that, the row states are reconciled through updateCacheState.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.mergeFrom("audio_cache.dat");
			audioCacheService.setCacheFile("Radio197098_cache.dat");
			updateCacheState();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheService = null;
			pendingRequest = null;
		}
	};

	/**
	 * A missing TelephonyManager counts as having phone service. A phone type of NONE is what
	 * hides the ringtone menu entry and refuses ringtones in setRingtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Collapses the refresh item's action view and clears progressRunning, so onCreateOptionsMenu
	 * will not restart the spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

    /**
     * If the menu has not been created yet, progressRunning stays true, and onCreateOptionsMenu
     * expands the item once it exists.
     */
    private void refreshMenuState() {
		progressRunning = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		}
    }
	
    /**
     * Asks the playlist manager to load the saved JSON file, subject to the given maximum age. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist. onCreate passes one day (86,400,000 ms), or 0 when it is restoring a track
     * info dialog or lookup.
     */
    private void loadPlaylist(long preferredMaxAgeMillis) {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197098.PlaylistManager.action.LOAD", null, this, Radio197098_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197098_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", preferredMaxAgeMillis);
		startService(intent);
    }

    /**
     * Selects the row, then fetches the item through the adapter; with no adapter or no item
     * there, nothing is played, though the index has already changed. The service receives the
     * playlist and a play intent naming the index, and it is bound if it is not already.
     */
    private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
		if (audioItem == null) return;
		
		// Without a connected service the selection changes but nothing starts.
		if (audioService != null) {
            audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
			startService(intent);
            // refreshPlaybackUi rewrites the title only while trackTitleView is null, so clearing
            // it here makes the new track's text appear.
            trackTitleView = null;
            if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else refreshPlaybackUi();
        }
    }

    private void setTrackTitle(String value) {
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
    }

    private void setTimeText(String value) {
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(value);
		}
    }
	
	/**
	 * A named private file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
	 * getPreferences, which holds the list scroll position and playback snapshot.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * True only when the service's playlist matches this screen's by isSameAs.
	 * AudioServiceReceiver drops every broadcast otherwise, and prev and next act locally.
	 */
	private boolean isPlaybackActive() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
    /**
     * Registers an empty playlist shell with the manager, carrying the name, current shuffle mode,
     * OFF repeat and owner class. The manager then gets the resource array ids to fill it and is
     * told to save it afterwards. The refresh spinner starts here and stops when PLAYLIST_EXPANDED
     * or an expanding error arrives.
     */
    private void expandPlaylist() {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197098.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio197098_PlaylistManager.class);
		// Unlike the inline path in onCreate, this expander does not read the resource arrays
		// itself; the manager does, from the ids put on the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this); expander.name = "Radio197098/radio_playlist_416339_432666_197098"; expander.source = Playlist.PlaylistSource.AUTOMATIC; expander.shuffleMode = getPlaylistMode(); expander.repeatMode = Playlist.RepeatMode.OFF; expander.ownerClassName = getClass().getName(); Radio197098_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio197098_track_files);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio197098_track_titles);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio197098_track_descriptions);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio197098_track_types);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197098_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		refreshMenuState();
    }

    /**
     * The first call creates the adapter and later calls only swap its playlist. Cache states are
     * then resynced and the saved scroll position is restored. Without a recyclerView it returns
     * before any of this, so a pending auto-play stays pending.
     */
    private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio197098));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		updateCacheState();
		SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
		if (audioPrefs != null) {
			// read from audioPrefs
			int pos = audioPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				// Same rule as in onServiceConnected: play when the service is stopped, or paused
				// on another list.
				if (audioService.isStopped()
                || audioService.isPaused()
                && !isSame) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
                startPlaybackPending = false;
			} else if (startPlaybackPending) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
                || audioService.isPaused()
                && !isSame) {
					playTrack(0);
				}
				startPlaybackPending = false;
			}
		}
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED run the same reconciliation, but LOADED
     * also saves the list and refreshes the controls, while EXPANDED stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.Radio197098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old local playlist before it is replaced: true when the
				// service has no list or plays this one. It stays false without a service, so the
				// later setPlaylist call on it never meets a null service.
				boolean isSame = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					isSame = (audioPlaylist == null || audioPlaylist.isSameAs(playlist));
				}
				String storedRepeat = getAudioPrefs().getString("REPEAT_MODE", null);
				// A missing stored repeat mode means OFF; the shuffle mode follows
				// getPlaylistMode's resolution.
				Playlist.RepeatMode repeatMode = storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio197098_PlaylistManager.getCurrentPlaylist();
				// Nothing to show without a manager playlist, and the refresh spinner is left as
				// it is.
				if (loadedPlaylist == null){
					return;
				}
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				// Breaking out of this block also skips handing loadedPlaylist to the service. A
				// service that is playing a different list keeps that list; only a copy of the
				// same list has its selection and player state carried over.
				syncWithService:
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						// copy status info from AudioService's active playlist to the loaded playlist
						Playlist.isLoggingEnabled();
						if (servicePlaylist != loadedPlaylist) {
							// only change the selection if this is the same list
							if (!servicePlaylist.isSameAs(loadedPlaylist)) break syncWithService;
							int audioPlaylistIndex = servicePlaylist.getCurrentIndex();
							// Example: the service's index is -1, or its row there differs from
							// its current item. Then the loaded list is searched for the current
							// item by object and then by URI; a match at row 4 selects row 4, and
							// no match leaves the selection alone.
							if (audioPlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(audioPlaylistIndex), audioService.getCurrentItem())) {
								AudioItem item = audioService.getCurrentItem();
								if (item != null) {
									// try to find the index based on the object
									audioPlaylistIndex = loadedPlaylist.indexOf(item);
									if (audioPlaylistIndex == -1) {
										// try to find the index based on the URI
										audioPlaylistIndex = loadedPlaylist.indexOfUri(item.uri);
									}
								} else audioPlaylistIndex = -1;
							}
							if (loadedPlaylist.isValidIndex(audioPlaylistIndex)) {
								// select the service's current item in the loaded playlist
								loadedPlaylist.setCurrentIndex(audioPlaylistIndex);
							}
						}
						// The rows can then draw the service's playback state.
						loadedPlaylist.playbackState = audioService.getState();
					}
					audioService.setPlaylist(loadedPlaylist);
					audioService.playerType = 3;
				}
				// savePlaylist writes the reconciled list back through the manager.
				refreshList();
				savePlaylist();

				// Runs even when the labelled block was left early, so a service that had no list,
				// or had this same list, is given the new instance.
				if (isSame) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
                refreshPlaybackUi();
				
				// Blink the time display while playback is paused
				if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (timedBlinker != null) timedBlinker.start();
				}
			} else if ("com.seltetra.radios.de.elsalvador.Radio197098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was usable, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.seltetra.radios.de.elsalvador.Radio197098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSame = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					isSame = (audioPlaylist == null || audioPlaylist.isSameAs(playlist));
				}
				String storedRepeat = getAudioPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio197098_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist == null){
					stopRefreshSpinner();
					return;
				}
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncWithService:
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						// copy status info from AudioService's active playlist to the loaded playlist
						Playlist.isLoggingEnabled();
						if (servicePlaylist != loadedPlaylist) {
							// only change the selection if this is the same list
							if (!servicePlaylist.isSameAs(loadedPlaylist)) break syncWithService;
							int audioPlaylistIndex = servicePlaylist.getCurrentIndex();
							if (audioPlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(audioPlaylistIndex), audioService.getCurrentItem())) {
								AudioItem item = audioService.getCurrentItem();
								if (item != null) {
									// try to find the index based on the object
									audioPlaylistIndex = loadedPlaylist.indexOf(item);
									if (audioPlaylistIndex == -1) {
										// try to find the index based on the URI
										audioPlaylistIndex = loadedPlaylist.indexOfUri(item.uri);
									}
								} else audioPlaylistIndex = -1;
							}
							if (loadedPlaylist.isValidIndex(audioPlaylistIndex)) {
								// select the service's current item in the loaded playlist
								loadedPlaylist.setCurrentIndex(audioPlaylistIndex);
							}
						}
						loadedPlaylist.playbackState = audioService.getState();
					}
					audioService.setPlaylist(loadedPlaylist);
					audioService.playerType = 3;
				}
				refreshList();
				if (isSame) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
				stopRefreshSpinner();
			} else if ("com.seltetra.radios.de.elsalvador.Radio197098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				/* Do nothing */
			} else if ("com.seltetra.radios.de.elsalvador.Radio197098.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
				if (status != null) {
						// valueOf throws on a status name that is not a PlaylistStatus constant.
						// Only an expanding error stops the spinner, because only expansion starts
						// it.
						PlaylistStatus theStatus = PlaylistStatus.valueOf(status);
						switch (theStatus) {
							case ERROR_SAVING:
							case ERROR_LOADING: {
								break;
							}
							
							case ERROR_EXPANDING: {
								stopRefreshSpinner();
								break;
							}
							
							default: {
								break;
							}
						}
				}
			}
		}
    }

	/**
	 * Receives the two results of SetRingtoneService; neither branch changes any state.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every action is ignored unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if (!isPlaybackActive()) return;

			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name; null or any other text
				// makes valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Stopped: // When playback ends because the media is completed or because playback is stopped by the user
                    {
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (timedBlinker != null && timeView != null) {
                            timedBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
					
					case Preparing: // When playback is being prepared
                    {
                        if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        if (timedBlinker != null && timeView != null) {
                            timedBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }

					case Playing: // When playback starts or resumes
                    {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        if (timedBlinker != null && timeView != null) {
                            timedBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
					
					case Paused: // When playback is paused
                    {
                        updatePlayPauseButtons(false);
                        // Every other state stops the blinker and makes the time visible again, so
                        // it is not left hidden mid-blink.
                        if (timedBlinker != null) timedBlinker.start();
                        break;
                    }
                }

                // Rows are redrawn with the new state, and the cache sync marks the current row
                // PLAYING, STREAMING or PAUSED.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                if (seekBar != null) {
                    // The position goes to the seek bar and to TimeFormatter unchanged; a missing
                    // extra reads as 0.
                    int newPos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
					setTimeText(TimeFormatter.format(newPos));
                } else {
                    int newPos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(newPos));
                }
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				// Example: an empty text shows no_track. A non-empty text while the service is
				// stopped becomes "" unless the title currently shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
				// A null message leaves the title untouched.
				String error = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	// Toggles the visibility of the time display on each tick
	private BlinkTimer timedBlinker = new BlinkTimer(new Runnable() { private boolean show; @Override public void run() {
		if (timeView != null) {
			timeView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			// show starts false, so the first tick hides the time and each later tick flips it.
			show = !show;
		}
	}});

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. Pause shows only when playing and when the
		// service's list is this one; for example, the service playing another station leaves the
		// play button showing.
		boolean showRiseButtonAsPlaying = playing && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showRiseButtonAsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showRiseButtonAsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    private void refreshPlaybackUi() {
        // Nothing changes until the service is connected and playing this list.
        if (audioService == null || !isPlaybackActive()) return;
        if (audioService.hasTrack()) {
            if (trackTitleView == null)
            setTrackTitle(audioService.getNowPlayingText());
            {
                // A position of -1 is shown as "0:00".
                int pos = audioService.getPosition();
                setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying()) {
                    // The progress updater is first posted one second out, and only while playing,
                    // in place of one still pending. It then reschedules itself.
                    if (timeView != null) {
                        // Removing any pending run before posting keeps at most one updater chain
                        // alive; the updater reschedules itself while playback continues.
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        } else setTimeText("0:00");
        updatePlayPauseButtons(audioService.isPlaying());
    }

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with the service's
	 * current playback. It returns whether any entry changed. activity must be set before execute,
	 * since every step reads through it.
	 */
	// Runs the cache sync task again, in place of one still running
	private void updateCacheState() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
		}
		metadataTask = new CacheSyncTask();
		metadataTask.activity = this;
		metadataTask.execute();
	}

	/**
	 * A raw AsyncTask: the parameters are unused and the result is a Boolean passed as Object,
	 * which onPostExecute unboxes.
	 */
	final class CacheSyncTask extends AsyncTask {
        Radio197098 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
			// The activity's fields are read once, so the whole loop works on the same objects
			// even if the activity replaces them meanwhile.
			Playlist playlist = activity.playlist;
			AudioCacheService audioCacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			boolean changed = false;
            if (playlist != null && audioCacheService != null) {
				boolean storageMounted = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
				// Queued downloads are started below only while this is true.
				boolean mobile = NetworkState.isAvailable();
				if (audioService != null) {
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in as the
					// current item, so no row is treated as current.
					AudioItem currentItem = (sameList) ? audioService.getCurrentItem() : AudioItem.empty();
					int c = playlist.size();
					// Cancellation stops the loop between rows; updates already made to the cache
					// service stay.
					for (int i = 0; i < c && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) continue;

						String fromUri = audioItem.uri;
						boolean isCurrent = audioItem.isSameAs(currentItem);
						
						if (audioCacheService.contains(fromUri)) {
							CacheItem cacheItem = audioCacheService.getItem(fromUri);
							if (cacheItem.cached) {
								// An entry counts as still cached only while storage is mounted
								// and its file name is non-empty and exists on disk. Otherwise its
								// downloaded flag is cleared.
								boolean stillCached = (!storageMounted || audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0) ? false : new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (!stillCached) {
									audioCacheService.setDownloaded(fromUri, false); changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Example: an entry in DOWNLOADED state whose file still exists
								// gets its downloaded flag set, while one whose file is gone is
								// reset to NONE. Both count as a change.
								boolean stillCached = (!storageMounted || audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0) ? false : new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (stillCached ) {
									audioCacheService.setDownloaded(fromUri, true);
								} else {
									audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued entries start downloading only while the network check passes
							// and the item is downloadable and not live. Rows that are PLAYING or
							// STREAMING but are no longer the service's current item are set to
							// STOPPED.
							if (mobile && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									audioCacheService.download(audioItem.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
								audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						
						// The current row mirrors the service: STREAMING or PLAYING while playing,
						// PAUSED while paused, and unchanged when stopped. It counts as a change
						// on every run, so the list is redrawn after each sync during playback.
						if (sameList && isCurrent) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (audioService.isPaused()) {
								audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; no playback states are changed.
					int c = playlist.size();
					for (int i = 0; i < c && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) continue;

						String fromUri = audioItem.uri;
						
						if (audioCacheService.contains(fromUri)) {
							CacheItem cacheItem = audioCacheService.getItem(fromUri);
							if (cacheItem.cached) {
								boolean stillCached = (!storageMounted || audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0) ? false : new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (!stillCached) {
									audioCacheService.setDownloaded(fromUri, false); changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean stillCached = (!storageMounted || audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0) ? false : new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (stillCached ) {
									audioCacheService.setDownloaded(fromUri, true);
								} else {
									audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
            } else if (playlist != null) {
                AudioCacheService audioCacheService2 = activity.audioCacheService;
            }
			return new Boolean(changed);
        }

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when the task was not cancelled and some entry changed.
			boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
        protected final void onCancelled() {
        }
	}

    /**
     * Refreshes the seek bar and time every second for as long as the service reports playing,
     * posting through the seek bar if known and otherwise the time view. A position of -1 puts -1
     * on the seek bar and "0:00" on the time.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            } else {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) timeView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
	protected String getActivityTitleForAnalytics() {
		String value = getString(R.string.Radio197098_activity_title);
		return value;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		String value = "Radio";
		return value;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		// Parent activity class names come from the activity_000_classes resource array.
		String[] parentClasses = resources.getStringArray(R.array.activity_000_classes);
		return parentClasses;
	}

	/**
	 * Order: inflate the controls and hook up the buttons, restore saved fields, set up the list,
	 * read auto-play, then start loading or build the playlist. Theming comes last because
	 * applyToolbarTheme colors the views inflated earlier.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Intent intent;
        super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

			setToolbarTitle(R.string.Radio197098_activity_title);

			ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.radio_controls);
				// View.NO_ID lets the inflated layout keep its own root id.
				stub.setInflatedId(-1);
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

        boolean restoreProgress = false;
		{
			if (savedInstanceState != null) {
				// => Restore them
				showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
                // A dialog that was showing, or a lookup in progress, makes the playlist load
                // below use a maximum age of 0.
                restoreProgress = showingTrackInfo || (gettingTrackInfoItem != null);
				lastBadHtml = savedInstanceState.getString("LastBad7Html");
				trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
				trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
				trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
				trackInfoYear = savedInstanceState.getString("TrackInfoYear");
				trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
				trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
				trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
				statusText = savedInstanceState.getString("StatusText");
				// The restored title is written to the view at once, before any service broadcast
				// arrives.
				if (statusText != null) setTrackTitle(statusText);
				progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
				needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
				playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

			recyclerView = (RecyclerView)findViewById(R.id.recycler);

			// use this setting to improve performance if you know that changes
			// in content do not change the layout size of the RecyclerView
			recyclerView.setHasFixedSize(true);

			// use a linear layout manager
			layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);

			if (appNameId == -1) {
				appNameId = StationNames.getDefaultIndex(this);
			}

			intent = getIntent();
			if (intent != null && savedInstanceState == null) {
				// -1 means no track was requested. Any index is consumed on the first refresh or
				// service connection; a recreated activity does not request it again.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
				intent.getBooleanExtra("fromNotification", false);
			}

			startPlaybackPending = false;
			// Load the playlist from a saved file or build it from the resources
			if (!Radio197098_PlaylistManager.isLoadingOrExpanding(this)) {
                // An expandable list is loaded through the manager with a maximum age of one day
                // (86,400,000 ms), or 0 when restoring. Otherwise the list is built here from the
                // resource arrays and shown at once.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio197098_track_types, R.array.Radio197098_track_files);
                if (playlistExpandable) {
                    needRefresh = true;
                    loadPlaylist((!showingTrackInfo && !restoreProgress) ? 1 * DateUtils.DAY_IN_MILLIS : 0);
                } else {
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this); expander.name = "Radio197098/radio_playlist_416339_432666_197098"; expander = expander.fromResources(this, R.array.Radio197098_track_files, R.array.Radio197098_track_titles, R.array.Radio197098_track_descriptions, R.array.Radio197098_track_types); expander.source = Playlist.PlaylistSource.AUTOMATIC; expander.shuffleMode = getPlaylistMode(); expander.repeatMode = Playlist.RepeatMode.OFF; expander.ownerClassName = getClass().getName(); playlist = expander.build();
                    refreshList();
                }
			} else {
				// While the manager is busy, the flags are recomputed only on a fresh start; a
				// recreated activity keeps its restored values.
				if (savedInstanceState == null) {
					needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio197098_track_types, R.array.Radio197098_track_files);
				}

				if (Radio197098_PlaylistManager.isExpanding(this)) {
					refreshMenuState();
				}
			}

			// The hardware volume keys then control the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			LinearLayout txtAd = (LinearLayout) findViewById(R.id.contentAdLayout);
			AdManager.loadBanner(this, txtAd);
			
			{
				WindowManager windowManager = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE));
				Display display = windowManager.getDefaultDisplay();
				if (display != null) {
					displayRotation = display.getRotation();
				}
			}
			
			// -1 makes applyToolbarTheme take its colors from the theme.
			int color = -1;
			applyToolbarTheme(color);
		}
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The scroll position is read from the live dialog view only while the info dialog is showing;
     * otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	protected void onStart() {
        super.onStart();

		// Update player type using the user's preference
		preferredPlayerType = PodcastPreferences.getPlayerType(this);

        // Bound with the START action and the player type extra. serviceBindRequested stays set
        // until onStop, so a restart before the connection completes does not bind twice.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheServiceBound) {
            // Records whether binding succeeded, so onStop unbinds only a binding that was made.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start, and its field is cleared when
        // onStop unregisters it.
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
		
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
            	localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
        }
		
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio197098.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio197098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio197098.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio197098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio197098.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
            	localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
        }

        // Does nothing while audioService is null, which it is on first start until
        // onServiceConnected runs.
        refreshPlaybackUi();
    }

	/**
	 * Cancels any running info lookup and drops the service reference before the activity goes
	 * away.
	 */
	@Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds, unregisters, and stops the timers.
     */
    @Override
	protected void onStop() {
        super.onStop();

		if (playlistExpandable && !Radio197098_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinds even when only a bind request was made, since bindService was called in that
        // case too.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
		}
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // The progress updates and the blinking stop here; onStart and onServiceConnected start
        // them again.
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        if (timedBlinker != null && timeView != null) {
            timedBlinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }

        // Clearing this makes refreshPlaybackUi rewrite the title after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A primary color of -1 leaves the controls' background alone; the secondary color goes to
     * applyToolbarTheme, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
			this.toolbarColor = primaryColor;
			
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
        }
		applyToolbarTheme(secondaryColor);
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant was given and a sound is pending, the storage permission step follows; otherwise
     * the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only when
     * needRefresh is set, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem;
			shareItem = menu.findItem(R.id.share);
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
		
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				refreshMenuState();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        // This three-argument super overload receives the inflater and the already-filled menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
			LinearLayout txtAd = (LinearLayout) findViewById(R.id.contentAdLayout);
			AdManager.loadBanner(this, txtAd);
    }

    @Override
    protected void onPause() {
        super.onPause();
		// Each pause stores the list position and the playlist's state and current track.
		savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable lists are refreshed. A manager status of EXPANDED expands again, SAVED loads
     * the saved file if it is under one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio197098_PlaylistManager.readStatus(this);
            
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist((1 * DateUtils.DAY_IN_MILLIS));
            }
        }
    }

	/**
	 * The manager reads the list from its static current-playlist slot, so that slot is set before
	 * the SAVE intent starts. The file name matches the one loadPlaylist reads.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197098.PlaylistManager.action.SAVE", null, this, Radio197098_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197098_playlist.json");
        Radio197098_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	private void savePlaybackState() {
        if (layoutManager != null) {
			// The first fully visible row is stored, with -1 (nothing fully visible) stored as 0.
			// Example: if row 7 is the first fully visible row, 7 is written, and refreshList
			// later scrolls back to it.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}

			// Save the view state
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				// Record the position
				SharedPreferences.Editor editor = state.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						// The playlist's playbackState must be non-null here, since its name is
						// stored.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
    @Override
	protected void onUserLeaveHint() {
    }

    /**
     * Play hands this screen's playlist to the service and starts its current index (0 without a
     * playlist). Pause and stop need a service. Prev and next go to the service while it plays
     * this list and otherwise only move the local selection.
     */
    @Override
    public void onClick (View view) {
        if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
				audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
				startService(intent);
			
				{
					getEventName();
					getActivityTitleForAnalytics();
				}
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
            }
		} else if (id == R.id.prev) {
			if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, starting from the resolved mode rather than
			// the playlist field.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist counts as
			// OFF, so the first click selects ONE_TRACK.
			switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF: {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
				}
				
				case ONE_TRACK: {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
				}
				
				case ALL_TRACKS: {
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
				}
			}
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
	public final void onItemClick(int position) {
            if (position < 0) {
                return;
            }
            playTrack(position);
			{
				getEventName();
				getActivityTitleForAnalytics();
			}
	}

	/**
	 * Created with the activity on the main thread, so the info callbacks can post dialog work
	 * back to it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Id 2 builds the info dialog and keeps its view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState. Id 3 is the progress dialog shown while info is fetched. Any other id
	 * goes to super.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater inflater;

        switch(id) {
		case 2:
			inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;

        case 3:
                ProgressDialog pdlg = new ProgressDialog(this);
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // Removing, rather than dismissing, makes the next lookup create a
                            // fresh progress dialog.
                            removeDialog(3);
                        }
                    }
                });
                dialog = pdlg;
                break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Id 2 fills the info view from the trackInfo fields. Id 3 starts the lookup for
     * gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            if (!showingTrackInfo || trackInfoView == null) return;

			{
				TextView txtTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (txtTitle != null) {
					// An empty or missing title shows the track_has_no_title text.
					txtTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
			}

			{
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View titleLine = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section shows its heading, divider line and text only when its
				// field is non-empty, and hides all three otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (titleLine != null) titleLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}

			{
				View headingView = trackInfoView.findViewById(R.id.album_heading);
                View titleLine = trackInfoView.findViewById(R.id.album_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (titleLine != null) titleLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}

			{
				View headingView = trackInfoView.findViewById(R.id.year_heading);
                View titleLine = trackInfoView.findViewById(R.id.year_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (titleLine != null) titleLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}

			{
				View headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (titleLine != null) titleLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}

			{
				View headingView = trackInfoView.findViewById(R.id.description_heading);
                View titleLine = trackInfoView.findViewById(R.id.description_line);
				final TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting delays the scroll until the new text is laid out; before
							// that, the saved offset could exceed the content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (titleLine != null) titleLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
            break;

        case 3:
            // Case 3 starts the fetch for gettingTrackInfoItem. Without an item, the progress
            // dialog is removed and a toast says the info could not be had.
            final AudioItem theItem = gettingTrackInfoItem;
            if (theItem != null) {
                if (theItem.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml is not fetched again; empty info is
                    // shown instead. A null URI also takes this path.
                    if (differsFromLastBad(theItem.uri)) {
                        gettingTrackInfoItem = theItem;
                        // The listener receives the result; showTrackInfo then stores an empty
                        // result's URI as lastBadHtml.
                        StreamInfoTask task = new StreamInfoTask(new Radio197098AudioLoadListener(this, theItem));
                        trackInfoTask = task;
                        task.execute(theItem.uri);
                    } else showTrackInfo(theItem, TrackInfo2.empty());
                } else {
                    gettingTrackInfoItem = theItem;
                    TrackInfoCallback listener = new Radio197098TrackInfoCallback(this, theItem);

                    // Example: folder "audio" and URI "a.mp3" give the asset path "audio/a.mp3";
                    // an empty or missing folder leaves the URI as it is.
                    if (theItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = theItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) path = audioFolder + "/" + path;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException exc) {
                            // If the asset cannot be opened, the lookup state is cleared and the
                            // item's basic info is posted for display instead.
                            exc.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio197098ShowInfoRunnable(this, theItem));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(theItem.uri);
                    }
                }
            } else if (handler != null) {
                // Nothing to look up: remove the progress dialog and say so
                handler.post(new Radio197098ErrorRunnable(this));
            }
            break;
		}
    }

    /**
     * Items not marked handled go to super, and the result is then whatever super returns; the two
     * shuffle items take that path even after setting the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		boolean res = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
            // Always answers with the no_current_track toast.
            if (true) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
			res = true;
            break;
			
            case R.id.refresh:
            // The scroll position is saved before the list is rebuilt, so refreshList can restore
            // it afterwards.
            savePlaybackState();
            expandPlaylist();
			{
				getEventName();
				getActivityTitleForAnalytics();
			}
			res = true;
            break;
			
            case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				res = true;
			}
			break;
			
			case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				res = true;
			}
			break;
			
			case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				res = true;
			}
			break;
			
			case R.id.shuffle_mode_off:
			mode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(mode, null);
			break;
			
			case R.id.shuffle_mode_on:
			mode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(mode, null);
			break;
			
            case R.id.share: {
				String text = "";
				// Example: the service plays "Song" from a shareable URI, which gives the
				// listening_to text for "Song" followed by a space and the URI. Without a track,
				// the playlist's selected item is described instead, and if nothing results, the
				// station name is used.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri()) {
						if (text.length() > 0) text += " ";
						text += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0)	{
					text = getString(R.string.listening_to, StationNames.getName(this, appNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
			}
			res = true;
            break;
			
            case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
            }
			res = true;
            break;
        }
		if (!res) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
            return false;
		}
		return true;
    }

    /**
     * Builds "title (album, artist, album artist)" from the parts that are non-empty, then appends
     * the URI if it can be shared. For example, title "Song", album "A" and artist "B" give "Song
     * (A, B)". With no title, the URI alone is used. The result is wrapped in the listening_to
     * string; with neither title nor URI it is empty, so the caller's station-name fallback
     * applies.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {

                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                // The third part comes from item.year.
                boolean hasAlbumArtist = item.year != null && item.year.length() > 0;

                if (hasAlbum || hasArtist || hasAlbumArtist) {
                    title += " (";

                    if (hasAlbum) {
                        title += item.album;
                        if (hasArtist) title += ", " + item.artist;
                        if (hasAlbumArtist) title += ", " + item.year;
                    } else if (hasArtist) {
                        title += item.artist;
                        if (hasAlbumArtist) title += ", " + item.year;
                    } else if (hasAlbumArtist) {
                        title += item.year;
                    }

                    title += ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                // Used only when the title is empty.
                text = item.uri;
            }
        }
        // The text is wrapped in listening_to only when something was found, so an empty result
        // stays "" for the caller's fallback.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }

	/**
	 * Each entry's item id is the row position and its group id is the action, which is how
	 * onContextItemSelected reads both back. Only entries whose flag is set are added, and the
	 * ringtone entry also needs phone service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem audioItem = playlist.getItem(position);

		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Group ids of the context menu entries. RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND also
	 * serve as permission request codes.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;
	
	/**
	 * Fixed at construction; with these values, only the share and track info entries appear in
	 * the context menu.
	 */
	private boolean shareEnabled = true;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareMenuVisible = true;
	
	/**
	 * Group ids for cache and playback actions that onContextItemSelected also handles.
	 */
	private static final int DOWNLOAD_AND_PLAY = 11;
	private static final int DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int PLAY = 14;
	private static final int PLAY_TRACK = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int RESET = 18;
	private static final int DELETE_CACHED = 19;

    /**
     * The item id carries the row position, and an id of -1 goes to super. Every known group
     * reports the event as handled, even when its feature flag is off and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = false;

        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case RINGTONE: {
                    if (ringtoneEnabled) {
                        // The write-settings grant is checked first; the storage permission step
                        // follows inside setSoundWithPermission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE, position);
                        }
                    }
                    result = true;
                    break;
                }

                case NOTIFICATION_SOUND: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(NOTIFICATION_SOUND, position);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_SOUND, position);
						}
					}
                    result = true;
                    break;
                }

                case ALARM_SOUND: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(ALARM_SOUND, position);
						} else {
							requestWriteSettingsPermission(ALARM_SOUND, position);
						}
					}
                    result = true;
                    break;
                }

                case SHARE: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem chosen = playlist.getItem(position);
							if (chosen != null) {
								String text = buildNowPlayingText(chosen);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, StationNames.getName(this, appNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null) startActivity(intent);
					}
                    result = true;
					break;
				}

                case TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
							item2.type.isLiveStream();
							// onPrepareDialog case 3 reads this field to start the lookup, so it
							// must be set before showDialog.
							gettingTrackInfoItem = item2;
							showDialog(3);
						}
					}
                    result = true;
                    break;
                }

                case DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// The autoplay and playlist-load PendingIntents get separate codes
								// from IdGenerator, so neither matches and replaces the other.
								int requestCode = IdGenerator.next();
								Playlist playlist = this.playlist;
								String itemTitle = audioItem.title;
								String action = "com.seltetra.radios.de.elsalvador.audio.action.PLAY";

								Intent intent = new Intent(action, null, this, AudioService.class);
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
								if (playlist != null) {
									intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", playlist.id);
								}
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio197098_PlaylistManager.getActionPrefix());
								if (itemTitle != null && !itemTitle.isEmpty()) {
									intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", itemTitle);
								}
								Intent loadPlaylistIntent = Radio197098_PlaylistManager.createLoadIntent(this, "Radio197098_playlist.json");
								// The service gets a ready load intent, so it can reload this
								// playlist from its file later.
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
								if (pendingIntent != null) {
									// A bound cache service downloads directly with the autoplay
									// intent. Otherwise the cache service is started with a
									// DOWNLOAD intent that carries the same intent and AUTOPLAY
									// true.
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, pendingIntent);
									} else {
										// Start the AudioCache service
										Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(cacheIntent);
									}
									{
										getEventName();
										getActivityTitleForAnalytics();
									}
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
                    }
                    result = true;
                    break;
                }

                case DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri);
								} else {
									// Start the AudioCache service
									Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
                    result = true;
                    break;
                }

                case CANCEL_DOWNLOAD: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
                    result = true;
                    break;
                }

                case RESET: {
					if (audioService != null && playlist != null) {
						boolean done = false;
						// If the row is the service's current track of this list, the player is
						// stopped before the item's cache count is reset.
						boolean isInPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isInPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								// If the row is not the service's current track, or there is no
								// cache service, only a player stop or nothing happens.
								audioCacheService.setCount(playlist.getUri(position), 0);
							}
							done = true;
						} else if (audioCacheService != null) {
							audioCacheService.setCount(playlist.getUri(position), 0);
							done = true;
						}
						if (done) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
                    result = true;
                    break;
                }

                case DELETE_CACHED: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.delete(audioItem.uri);
								result = true;
								// Leaves the switch at once after a direct delete, so the service
								// intent below is not sent as well.
								break;
							}
							
							// Start the AudioCache service
							Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
                    }
                    result = true;
                    break;
                }

                // Both ids play the row exactly as a row click does.
                case PLAY:
                case PLAY_TRACK: {
					playTrack(position);
					{
						getEventName();
						getActivityTitleForAnalytics();
					}
                    result = true;
                    break;
                }

                case STOP: {
					if (audioService != null && playlist != null) {
						// Stop and pause act only on the row that is the service's current track
						// in this same list; for other rows nothing is sent.
						boolean isInPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isInPlaylist) {
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
							}
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
                    result = true;
                    break;
                }

                case PAUSE: {
					if (audioService != null && playlist != null) {
						boolean isInPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isInPlaylist) {
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
							}
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
                    result = true;
                    break;
                }

                default: {
					// Unknown groups and position -1 are passed to super, and its answer is
					// returned.
					result = super.onContextItemSelected(item);
					break;
				}
            }
        } else {
			result = super.onContextItemSelected(item);
		}
        return result;
    }
}
