/*
 * Shows one radio station's playlist as a list, with play, pause and stop controls driven by a
 * bound AudioService. onStart binds AudioService and AudioCacheService and registers local
 * receivers for the audio service, the playlist manager service and the ringtone service; onStop
 * saves the playlist and undoes all of it. The playlist is either built from resource arrays in
 * onCreate or loaded and expanded by Radio83062_PlaylistManager, whose broadcasts replace the
 * shown playlist and hand it to the audio service when the service holds a matching one.
 * CacheSyncTask reconciles the cache service's per-track records with files and playback state in
 * the background. Context menu actions cover sharing, track info dialogs, downloads and setting a
 * track as a ringtone, alarm or notification sound after the needed permissions.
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
 * The activity is its own click listener for the player buttons and its own AudioListAdapter
 * listener for row taps and row context menus; refreshPlaylistView passes this for all three
 * roles.
 */
public class Radio83062 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();
	private int themeColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; saved across
	 * recreation and compared with R.string.no_track to decide whether a stop clears the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set from bindService's return in onStart and again on connection; onStop unbinds only while
	 * it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync runs: updateCacheState cancels the previous task before starting a new one,
	 * and onStop cancels it.
	 */
	private CacheSyncTask syncTask;
	private View trackInfoView;
	/**
	 * Content of the track info dialog. showTrackInfo fills these, onPrepareDialog copies them
	 * into the views, and onSaveInstanceState stores them so the dialog can be rebuilt after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up; saved as a parcelable so a
	 * recreated activity restarts the lookup in onPrepareDialog.
	 */
	AudioItem pendingItem;
	/**
	 * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask loadTask;
	/**
	 * Uri of the last live stream whose lookup returned no metadata. isNewHtml is false for it, so
	 * asking again for the same stream shows empty info without a new network lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays need the playlist manager;
	 * the playlist then arrives through load and expand broadcasts instead of being built in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshPlaylistView starts track 0 if the service
	 * is free; each of those paths resets it to false.
	 */
	private boolean needsPlaylistRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh entry, and null again when the refresh
	 * entry is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation requested before refreshItem existed; onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether the options menu keeps the refresh entry; true only when the playlist is
	 * expandable.
	 */
	private boolean refreshEnabled;
	/**
	 * True while the track info dialog is open; cleared by its OK button or cancel, and saved so a
	 * recreated activity shows it again.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSession cacheConnectionTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet resolved. onCreate fills it from StationNames.getDefaultIndex.
	 */
	int stationId = -1;
	/**
	 * -1 means no ringtone request is waiting. onActivityResult resumes a request only when both
	 * this and pendingTrackIndex are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamingMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick shuffle or repeat toggles replace the shown text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	private int toolbarColor = 0xdfffffff;
	private int toolbarAccent = 0xdfffffff;
	/**
	 * audioBinding turns true when bindService is called and audioBound when the connection
	 * arrives. onStop unbinds if either is set, so a bind still in progress is released as well.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	/**
	 * The context menu offers an entry only when its flag is set; in this class the ringtone,
	 * notification and alarm entries start off and share starts on.
	 */
	private boolean showRingtoneMenu = false;
	private boolean showNotificationMenu = false;
	private boolean showAlarmMenu = false;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Toggled by the blink runnable on every tick to alternate the time text between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from lookup callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. Whichever of onServiceConnected
	 * or refreshPlaylistView first sees both a playlist and a service uses it once and resets it
	 * to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;
	/**
	 * Request code for the system write settings screen. It differs from the ringtone request
	 * codes 1 to 3, which onRequestPermissionsResult uses.
	 */
	private static final int MSG_MANAGE_WRITE_SETTINGS_PERMISSION_RESULT = 50;

	/**
	 * Tracks the bind to AudioService; on connect it syncs the UI and decides which playlist the
	 * service and the activity share.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			audioBound = true;
			updatePlaybackUi();

			// A paused service on this playlist stops the blink, as the Paused broadcast does, so
			// the time text does not keep flashing.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.stop();
			}

			// The service takes this activity's playlist only when it has none or an empty one,
			// with autoplay off. If it holds a matching playlist, the activity adopts the
			// service's instance so both share the current index and state, and the adapter is
			// pointed at it. A service holding a different playlist is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// From here on the activity and the service work on the same Playlist object,
					// so index changes made on either side are seen by the other.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();

					if (audioListAdapter != null)
						audioListAdapter.setPlaylist(servicePlaylist);
				}

				if (autoPlayTrack >= 0)
				{
					// && binds tighter than ||, so the track starts when the service is stopped,
					// or when it is paused on some other playlist. Example: autoPlayTrack 2 with
					// the service paused on this playlist plays nothing and keeps the paused
					// track, and autoPlayTrack is still cleared.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsPlaylistRefresh = false;
				}
				else if (needsPlaylistRefresh)
				{
					playTrack(0);
					needsPlaylistRefresh = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Called only when service stops abnormally
			audioBound = false;
		}
	};

	/**
	 * Tracks the bind to AudioCacheService, whose records carry each track's download and playback
	 * state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// mergeFrom is given the shared cache file before setCacheFile switches the service to
			// this activity's own file; updateCacheState then reconciles the playlist with the
			// records.
			audioCacheService.mergeFrom("audio_cache.dat");
			audioCacheService.setCacheFile("Radio83062_cache.dat");
			updateCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Called only when service stops abnormally
			audioCacheService = null;
			// cacheBound stays true after an abnormal disconnect, so onStop still unbinds.
			cacheConnectionTask = null;
		}
	};

	// Toggles the visibility of the time text on each tick
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time once a second. It reposts itself only while the service is
	 * playing, so it stops by itself after a pause or stop; updatePlaybackUi starts it again.
	 */
	private Runnable progressTicker = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 means the service has none, and the time then reads 0:00.
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						String time = TimeFormatter.format(seekPosition);
						setTimeText(time);
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					// The next tick is posted on whichever view exists, the seek bar or the time
					// text.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressTicker, 1000);
				}
				else
				{
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1)
					{
						String time = TimeFormatter.format(seekPosition);
						setTimeText(time);
					}
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressTicker, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. Example: title Song, no album, artist Band, year 1999
	 * gives Song (Band, 1999); for a remote item a space and the uri follow. An item without a
	 * title gives its uri alone, and an item with neither gives an empty string.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				text = title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					text += " (";

					if (hasAlbum)
					{
						text += album;

						if (hasArtist)
							text += ", " + artist;

						if (hasYear)
							text += ", " + year;
					}
					else if (hasArtist)
					{
						text += artist;

						if (hasYear)
							text += ", " + year;
					}
					else if (hasYear)
					{
						text += year;
					}

					text += ")";
				}

				// The uri is appended only in the titled branch; an untitled item already shows
				// the uri on its own.
				if (item.isRemote())
				{
					if (text.length() > 0)
						text += " ";

					text += item.uri;
				}
			}
			else
			{
				String url = item.uri;

				if (url != null && url.length() > 0)
					text = item.uri;
			}
		}

		// Wrapped in R.string.listening_to unless the item text is empty.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * The request kind (1 ringtone, 2 notification, 3 alarm) and the list index are stored before
	 * asking. The permission result only returns the request code, and the index is read back from
	 * pendingTrackIndex.
	 */
	private void requestRingtonePermission(int request, int listIndex)
	{
		// Stored first, because the permission result and the write settings result come back
		// through callbacks that do not carry the list index.
		pendingRequestCode = request;
		pendingTrackIndex = listIndex;

		int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Without the storage permission, the explanation dialog comes first when Android asks for
		// a rationale, otherwise the system request is made at once. Either way the result arrives
		// in onRequestPermissionsResult under the request code 1, 2 or 3.
		if (permissionState != PackageManager.PERMISSION_GRANTED)
		{
			boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (shouldShowRequestPermissionRationale)
			{
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from pendingRequestCode, which still
								// holds the kind stored when the dialog opened.
								ActivityCompat.requestPermissions(Radio83062.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							// Declining clears the pending request so a later result cannot act on
							// it.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, request);
		}
		else
		{
			// With the permission already held the ringtone is set now; codes other than 1 to 3 do
			// nothing, and the pending request is cleared in every case.
			switch (request)
			{
				case 1:
					setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Shows why system settings must be writable. OK opens the system screen for this package with
	 * request code 50; onActivityResult checks canWriteSettings again and continues through
	 * requestRingtonePermission with the stored kind and index.
	 */
	private void requestWriteSettingsPermission(int request, int listIndex)
	{
		pendingRequestCode = request;
		pendingTrackIndex = listIndex;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
						startActivityForResult(intent, MSG_MANAGE_WRITE_SETTINGS_PERMISSION_RESULT);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	/**
	 * Both buttons share one click listener that tells them apart by the which argument; back or
	 * an outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * the caller allows. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83062.PlaylistManager.action.LOAD", null, Radio83062.this, Radio83062_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83062_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Applies audio service broadcasts to the controls, the list and the cache records.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// All broadcasts are ignored while the service holds some other playlist, so another
			// station's playback does not change these controls.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws on a null or unknown name, so the STATE extra must be the
				// exact name of a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

				switch (state)
				{
					// Preparing shows the pause button, starts the blink and resets position and
					// time to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						break;

					// The seek bar may have been dropped by onStop, so it is looked up again here.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// The title is cleared on stop unless it already shows the no track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
							blinkTimer.stop();
						break;

					default:
						break;
				}

				// Every state change redraws the rows and reruns the cache sync, which moves the
				// PLAYING, STREAMING or PAUSED mark to the service's current item.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();

				updateCacheState();
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions come from the extra, defaulting to 0, and update the seek bar only
				// when the layout has one.
				if (seekBar == null)
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);

					String time = TimeFormatter.format(seekPosition);
					setTimeText(time);
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);

					String time = TimeFormatter.format(seekPosition);
					setTimeText(time);
				}
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text shows R.string.no_track. While the service is stopped, any other
				// text is replaced by an empty title unless the title currently shows no track;
				// for example a stopped service sending a song name after the title was cleared
				// leaves it empty.
				String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");

				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
			{
				// Error text is shown in the title only when the extra is present.
				String message = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");

				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Runs in the background on the activity's playlist, audio service and cache service
	 * references, and returns true when any cache record changed; onPostExecute then redraws the
	 * list. Each loop also stops early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Object>
	{
		Radio83062 activity;

		@Override
		protected final Object doInBackground(Void[] args)
		{
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			AudioCacheService audioCacheService = activity.audioCacheService;
			boolean updatePlayer = false;

			if (playlist != null && audioCacheService != null)
			{
				// isWifi holds whether external storage reports MEDIA_MOUNTED; the cached file
				// checks below only run when it is true.
				boolean isWifi = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				boolean isOnline = NetworkState.isAvailable();

				// With a service bound the sync also fixes playback marks; without one it only
				// checks downloaded files.
				if (audioService != null)
				{
					// When the service holds another playlist, AudioItem.empty() stands in for the
					// current item.
					boolean isCurrentPlaylist = (playlist.matches(audioService.getPlaylist()));
					AudioItem currentItem = (isCurrentPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = playlist.size();

					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String itemUrl = item.uri;
							boolean isCurrentPlaylistItem = item.isSameAs(currentItem);

							if (audioCacheService.contains(itemUrl))
							{
								CacheItem cacheItem = audioCacheService.getItem(itemUrl);

								// A record flagged cached whose file is missing, or whose storage
								// is unmounted, is marked not downloaded.
								if (cacheItem.cached)
								{
									boolean isCached = false;

									// An item counts as cached only with storage mounted and a
									// non-empty file name whose file exists. Otherwise isCached
									// stays false, so a pinned item is unpinned.
									if (isWifi && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										isCached = (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
									}

									if (!isCached)
									{
										audioCacheService.setDownloaded(itemUrl, false);
										updatePlayer = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED record is confirmed when its file exists and
									// reset to NONE otherwise; both cases redraw the list.
									boolean isCached = false;

									if (isWifi && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										isCached = (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
									}

									if (isCached)
									{
										audioCacheService.setDownloaded(itemUrl, true);
									}
									else
									{
										// Remove cached state
										audioCacheService.setState(itemUrl, CacheItem.CacheState.NONE);
									}

									updatePlayer = true;
								}

								// QUEUED downloads start only when the network is available and
								// the item is downloadable and not a live stream. A PLAYING or
								// STREAMING mark on anything other than the service's current item
								// of this playlist is reset to STOPPED.
								CacheItem.CacheState itemState = cacheItem.state;

								if (isOnline && itemState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										audioCacheService.download(item.uri);
									}
								}
								else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentPlaylistItem))
								{
									// Found ghost PLAYING, clear it
									audioCacheService.setState(itemUrl, CacheItem.CacheState.STOPPED);
									updatePlayer = true;
								}
							}

							// The service's current item gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped service leaves its mark as it is.
							if (isCurrentPlaylist && isCurrentPlaylistItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										audioCacheService.setState(itemUrl, CacheItem.CacheState.STREAMING);
									else
										audioCacheService.setState(itemUrl, CacheItem.CacheState.PLAYING);

									updatePlayer = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setState(itemUrl, CacheItem.CacheState.PAUSED);
									updatePlayer = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, records that need no change take the continue paths and
					// do not set updatePlayer.
					int itemCount = playlist.size();

					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String itemUrl = item.uri;

							if (audioCacheService.contains(itemUrl))
							{
								boolean isCached = false;
								CacheItem cacheItem = audioCacheService.getItem(itemUrl);

								if (cacheItem.cached)
								{
									if (isWifi && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										isCached = (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
									}

									if (!isCached)
										audioCacheService.setDownloaded(itemUrl, false);
									else
										continue;   // On to next item
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isWifi && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										isCached = (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
									else
										isCached = false;

									if (isCached)
										audioCacheService.setDownloaded(itemUrl, true);
									else
										// Remove cached state
										audioCacheService.setState(itemUrl, CacheItem.CacheState.NONE);
								}
								else
									continue;   // On to next item

								updatePlayer = true;
							}
						}
					}
				}
			}

			return new Boolean(updatePlayer);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean)result;

			// The list is redrawn only when the sync reported a change and was not cancelled.
			if (!isCancelled() && updated)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the shown one, a
	 * missing one triggers expansion, and expansion errors stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.seltetra.radios.de.elsalvador.Radio83062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced: true when the service has no
				// playlist or one matching the old list, false with no service, which also keeps
				// audioService from being used below when it is null.
				boolean isCurrentPlaylist = (audioService != null) ? (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) : false;
				// Repeat and shuffle modes come from the stored preferences and override whatever
				// the loaded file held; an unknown stored name makes valueOf throw.
				String storedRepeatMode = getPlaylistPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode order = getPlaylistOrderMode();
				Playlist newPlaylist = Radio83062_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;

					// The playlist is handed to the service, shown and saved; only this loaded
					// branch saves, while expansion was requested with SAVE_AFTER_EXPANDING set.
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();

					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.stop();
					}
				}
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio83062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.seltetra.radios.de.elsalvador.Radio83062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a loaded playlist, without saving it again.
				boolean isCurrentPlaylist = (audioService != null) ? (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) : false;
				String storedRepeatMode = getPlaylistPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode order = getPlaylistOrderMode();
				Playlist newPlaylist = Radio83062_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;

					updateServicePlaylist(playlist);
					refreshPlaylistView();

					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh animation stops even when no expanded playlist was available.
				hideRefreshAnimation();
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio83062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio83062.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING has an effect, stopping the refresh animation; an unknown
				// status name makes valueOf throw.
				String statusStr = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");

				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

					switch (status)
					{
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAnimation();
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}

		/**
		 * By the time this runs, the playlist field already holds newPlaylist (set just before the
		 * call), so the service's list is compared with newPlaylist itself first.
		 */
		private void updateServicePlaylist(Playlist newPlaylist)
		{
			if (audioService != null && newPlaylist != null)
			{
				Playlist oldPlaylist = audioService.getPlaylist();

				if (oldPlaylist != null)
				{
					Playlist.isLoggingEnabled();

					// A different instance replaces the service's playlist only if it matches;
					// otherwise the service keeps its own list and nothing else happens.
					if (oldPlaylist != newPlaylist)
					{
						if (!oldPlaylist.matches(newPlaylist))
							return;

						// The old index is kept when it still points at the service's current
						// item. Otherwise the new list is searched for that item, then for its
						// uri. Example: old index 4, but the playing track sits at 2 in the new
						// list, so index 2 is set; when it is not found, -1 fails isValidIndex and
						// the index is left unchanged.
						int newPlaylistIndex = oldPlaylist.getCurrentIndex();

						if (newPlaylistIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newPlaylistIndex), audioService.getCurrentItem()))
						{
							AudioItem currentItem = audioService.getCurrentItem();
							newPlaylistIndex = -1;

							if (currentItem != null)
							{
								newPlaylistIndex = newPlaylist.indexOf(currentItem);
								if (newPlaylistIndex == -1)
									newPlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}

						if (newPlaylist.isValidIndex(newPlaylistIndex))
							newPlaylist.setCurrentIndex(newPlaylistIndex);
					}

					// Copies the service state so rows show the right playing or paused mark.
					newPlaylist.playbackState = audioService.getState();
				}

				// Also reached when the service had no playlist, which simply installs the new
				// one.
				audioService.setPlaylist(newPlaylist);
				audioService.playerType = 3;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do
			}
			else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do
			}
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker, passing the material style name.
		return activityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Handles the play, pause, stop, previous, next, shuffle and repeat controls.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The current playlist is installed in the service before play starts, with
					// the track index set to the playlist's current index, or 0 when there is no
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, Radio83062.this, audioService.getClass());
					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, Radio83062.this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Radio83062.this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// When the service holds this playlist, the service moves tracks; otherwise only
				// the list selection moves and nothing plays.
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, Radio83062.this, audioService.getClass()));
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getNextAction(), null, Radio83062.this, audioService.getClass()));
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
				// SEQUENTIAL, each with a toast.
				Playlist.ShuffleMode order = getPlaylistOrderMode();

				if (order == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist the
				// mode counts as OFF, so the first tap selects ONE_TRACK and still stores it.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode)
				{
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
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu item id carries the list index and the group id carries the action, matching
		// the menu.add calls in onCreateItemContextMenu.
		int listIndex = item.getItemId();

		if (listIndex != -1)
		{
			int menuGroup = item.getGroupId();

			switch (menuGroup)
			{
				case 1:
				{
					// When system settings can already be written, the storage permission is
					// checked next; otherwise the write settings screen comes first, and
					// onActivityResult continues from there.
					if (showRingtoneMenu)
					{
						if (canWriteSettings())
							requestRingtonePermission(1, listIndex);
						else
							requestWriteSettingsPermission(1, listIndex);
					}
					break;
				}

				case 2:
				{
					if (showNotificationMenu)
					{
						if (canWriteSettings())
							requestRingtonePermission(2, listIndex);
						else
							requestWriteSettingsPermission(2, listIndex);
					}
					break;
				}

				case 3:
				{
					if (showAlarmMenu)
					{
						if (canWriteSettings())
							requestRingtonePermission(3, listIndex);
						else
							requestWriteSettingsPermission(3, listIndex);
					}
					break;
				}

				case 4:
				{
					if (showShareMenu)
					{
						int contextMenuStringID = 0;
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(listIndex);

							if (audioItem != null)
							{
								String shareText = nowPlayingText(audioItem);

								// An item with no share text falls back to the station name.
								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
								contextMenuStringID = R.string.error_could_not_get_selected_item;
						}
						else
							contextMenuStringID = R.string.error_no_playlist;

						if (intent != null)
							startActivity(intent);
						else
							Toast.makeText(this, contextMenuStringID, Toast.LENGTH_LONG).show();
					}
					break;
				}

				case 6:
				{
					// The lookup starts when the progress dialog is prepared, so pendingItem must
					// be set before showDialog.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(listIndex);

						if (audioItem != null)
						{
							if (audioItem.type.isLiveStream())
								pendingItem = audioItem;
							else
								pendingItem = audioItem;

							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
					break;
				}

				case 11:
				{
					// Download then play: the cache service gets a PendingIntent that later starts
					// the audio service on this track, with the playlist id, manager prefix and
					// title, and a nested PendingIntent that reloads the playlist.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(listIndex);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Each PendingIntent gets its own IdGenerator request code; extras do
							// not count when Android matches PendingIntents, so two with the same
							// code and action could be treated as one.
							int requestCode = IdGenerator.next();

							Playlist downloadPlaylist = this.playlist;
							String downloadTitle = audioItem.title;
							Intent callIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, Radio83062.this, AudioService.class);
							callIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", listIndex);
							callIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

							if (downloadPlaylist != null)
								callIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", downloadPlaylist.id);

							callIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio83062_PlaylistManager.getPrefix());

							if (downloadTitle != null && !downloadTitle.isEmpty())
								callIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", downloadTitle);

							Intent managerIntent = Radio83062_PlaylistManager.createLoadIntent(this, "Radio83062_playlist.json");
							callIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio83062.this, IdGenerator.next(), managerIntent, 0));
							PendingIntent callingIntent = PendingIntent.getService(Radio83062.this, requestCode, callIntent, 0);

							if (callingIntent == null)
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							// A bound cache service is called directly; otherwise the service is
							// started with a DOWNLOAD intent carrying the same uri and autoplay
							// intent.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, callingIntent);
							}
							else
							{
								// Cache service is not available, so start it with a download request
								Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", callingIntent);

								startService(downloadIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}

				// Plain download without autoplay, limited to downloadable tracks that are not
				// live streams.
				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(listIndex);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
					break;
				}

				// Cancelling needs a bound cache service; otherwise nothing happens.
				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(listIndex);

						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
					break;
				}

				// Both groups play the chosen row.
				case 14:
				case 15:
				{
					playTrack(listIndex);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 16:
				{
					// Pause and stop act only when the service holds this playlist and the row is
					// playable.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(listIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, Radio83062.this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case 17:
				{
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(listIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, Radio83062.this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				// Stops playback when the row belongs to the service's playlist and resets its
				// cache count to 0; for another playlist only the count is reset. The list is
				// redrawn when either happened.
				case 18:
				{
					boolean updated = false;

					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(listIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (audioCacheService != null)
							{
								audioCacheService.setCount(playlist.getUri(listIndex), 0);
							}

							updated = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setCount(playlist.getUri(listIndex), 0);
							updated = true;
						}

						if (updated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				// Deletes the cached copy, through the bound service or by starting it with a
				// DELETE intent.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(listIndex);

						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.delete(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				// Unknown groups, and an id of -1, go to the base class.
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio83062_activity_title);

		// The player controls come from radio_controls inflated into the stub; with NO_ID the
		// inflated root keeps its own id.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);

			View mediaPlayerView = viewStub.inflate();

			if (mediaPlayerView == null)
				viewStub.setVisibility(View.GONE);
		}

		// Only play, pause and stop get this class as their click listener here.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The default station index, used for share text when no track text exists.
		if (stationId == -1)
			stationId = StationNames.getDefaultIndex(this);

		boolean needsPlaylistExpansion = false;

		// A restored open track info dialog or pending lookup sets needsPlaylistExpansion, which
		// makes loadPlaylist accept a playlist of any age.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needsPlaylistExpansion = showingTrackInfo;
			// Keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
				needsPlaylistExpansion = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);

			// Refresh flags are restored so the menu can show the refresh entry and its animation
			// again.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// The autoplay extra is read only on a fresh start, so a recreated activity does not start
		// the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsPlaylistRefresh = false;

		// When the manager is not already expanding, an expandable playlist is loaded through it;
		// otherwise the playlist is built directly from the resource arrays and shown.
		if (!Radio83062_PlaylistManager.isExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio83062_track_types, R.array.Radio83062_track_files);

			if (playlistExpandable)
			{
				refreshEnabled = true;
				// Example: a fresh start asks for a playlist at most DAY_IN_MILLIS old, while
				// restoring the track info dialog passes 0.
				loadPlaylist((!showingTrackInfo && !needsPlaylistExpansion) ? DateUtils.DAY_IN_MILLIS : 0);
			}
			else
			{
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio83062/radio_playlist_416339_432666_83062";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(
						this,
						R.array.Radio83062_track_files,
						R.array.Radio83062_track_titles,
						R.array.Radio83062_track_descriptions,
						R.array.Radio83062_track_types
				);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistOrderMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		}
		else   // Already expanding playlist
		{
			// While expansion is running, the flags are set only on a fresh start, since a
			// restored state already carries them.
			if (savedInstanceState == null)
			{
				refreshEnabled = playlistExpandable = Playlist.isExpandable(this, R.array.Radio83062_track_types, R.array.Radio83062_track_files);
			}

			// The refresh animation is requested before the menu exists, so it is recorded and
			// replayed when the menu is created.
			if (Radio83062_PlaylistManager.isLoading(this))
				showRefreshAnimation();
		}

		// Volume keys control music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes applyThemeColors take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs are built once per id and reused by showDialog until removeDialog;
	 * onPrepareDialog refreshes their content on each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case GET_TRACK_INFO_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the lookup and removes the dialog so a later request
						// builds a fresh one.
						if (loadTask != null)
						{
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;

							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});

				dialog = progressDialog;
				break;
			}
		}

		return (dialog != null) ? dialog : super.onCreateDialog(id);
	}

	/**
	 * Clears the lookup state right away, so a state saved afterwards does not restart it, then
	 * posts the dialog work to the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 metaData)
	{
		loadTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GET_TRACK_INFO_DIALOG);

					// Metadata counts only when it is non-null and is not the TrackInfo2.empty()
					// instance, compared by identity.
					boolean hasMetaData = ((metaData != null) && (metaData != TrackInfo2.empty()));
					String shoutcastText = "";
					String NL = System.getProperty("line.separator");

					if (hasMetaData)
					{
						// With a song title the dialog title is the item title, two line
						// separators, then the song title.
						trackInfoTitle = (metaData.getSongTitle().length() > 0) ? item.title + NL + NL + metaData.getSongTitle() : item.title;
						shoutcastText = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL;
						shoutcastText += getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + NL;
						shoutcastText += getString(R.string.metadata_peak_listeners, metaData.peakListeners) + NL;
						shoutcastText += getString(R.string.metadata_max_listeners, metaData.maxListeners) + NL;
						shoutcastText += getString(R.string.metadata_bitrate, metaData.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					// A live stream that returned no metadata is recorded, so the next request for
					// the same uri skips the lookup.
					if (isNewHtml(item.uri) && item.type.isLiveStream()
							&& (metaData == null || metaData == TrackInfo2.empty()))
					{
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * The share entry is shown as an always visible action when showShareAction is set; the
	 * refresh entry stays only when refreshEnabled is set, and its reference is kept for the
	 * animation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean created = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareOption = menu.findItem(R.id.share);

			if (shareOption != null)
			{
				shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareOption != null)
				{
					shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareOption.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshEnabled)
		{
			refreshItem = menu.findItem(R.id.refresh);

			// Replays an animation requested before the menu existed.
			if (refreshAnimating)
				showRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, created);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	@Override
	protected void onDestroy()
	{
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		pendingItem = null;
		// Stopping the blink ends its scheduled ticks.
		blinkTimer.stop();
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Takes the stored PLAYLIST_MODE first, then the playlist's mode, then the service's mode, and
	 * falls back to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistOrderMode()
	{
		String storedMode = getPlaylistPrefs().getString("PLAYLIST_MODE", null);
		// An unknown stored name makes valueOf throw.
		Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Applies the repeat mode to the service, the playlist and the preferences; a toast is shown
	 * only for a non-empty description, so options menu calls with null show none.
	 */
	private void setRepeatMode(Playlist.RepeatMode type, String description)
	{
		if (audioService != null)
			audioService.setRepeatMode(type);

		if (playlist != null)
			playlist.repeatMode = type;

		SharedPreferences prefs = getPlaylistPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", type.name());
				// commit writes synchronously, so the mode is stored before the next playlist load
				// reads it.
				editor.commit();
			}
		}

		if (description != null && description.length() > 0)
			showToast(description);
	}

	private void setPlaylistOrder(Playlist.ShuffleMode type, String description)
	{
		if (playlist != null)
			playlist.shuffleMode = type;

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		// The service's playlist may be a different instance from the shown one, so both are
		// updated.
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = type;

		SharedPreferences prefs = getPlaylistPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", type.name());
				editor.commit();
			}
		}

		if (description != null && description.length() > 0)
			showToast(description);
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// The toast is created once with empty text; later calls only change its text.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Shuffle entries are applied and then also passed to the base class, as processed
			// stays false.
			case R.id.shuffle_mode_on:
				setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;

			// Repeat entries need a playlist; without one the base class gets the item.
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					processed = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					processed = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					processed = false;
				break;

			// Saves the list position before expansion replaces the playlist.
			case R.id.refresh:
				savePlayerState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Share text prefers the service's now playing text, skipping the no track
			// placeholder, plus the uri of a remote item; without a service track it uses the
			// playlist's current item; otherwise the station name.
			case R.id.share:
			{
				String nowPlayingText = "";

				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingTitle = audioService.getNowPlayingText();

					if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null)
					{
						if (currentItem.isRemote())
						{
							if (nowPlayingText.length() > 0)
								nowPlayingText += " ";

							nowPlayingText += currentItem.uri;
						}
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						nowPlayingText = nowPlayingText(playlist.getCurrentItem());
					}
				}

				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				break;
			}

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Radio83062.this, audioService.getClass()));
				break;

			default:
				processed = false;
		}

		return (processed) ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * One shared preferences file holds REPEAT_MODE and PLAYLIST_MODE; the list position and
	 * player state go to this activity's own getPreferences file.
	 */
	private SharedPreferences getPlaylistPrefs()
	{
		String playlistPrefsName = "com.seltetra.radios.de.elsalvador.AudioActivity";
		return getSharedPreferences(playlistPrefsName, MODE_PRIVATE);
	}

	/**
	 * Yields radio_event.
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list position each time the activity leaves the foreground.
		savePlayerState();

		retainingInstance = false;
	}

	/**
	 * TRACK_INFO_DIALOG copies the stored fields into the views. GET_TRACK_INFO_DIALOG starts the
	 * lookup for pendingItem, whose callbacks lead to showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				// Each section's heading, line and text are shown only when its field is non-empty
				// and hidden with GONE otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (titleText != null)
					{
						// An empty or null title shows R.string.track_has_no_title.
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleText.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility((View.GONE));

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);

						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility((View.GONE));

						if (albumLine != null)
							albumLine.setVisibility(View.GONE);

						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);

						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility((View.GONE));

						if (yearLine != null)
							yearLine.setVisibility(View.GONE);

						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility((View.GONE));

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);

						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// Posted so the scroll applies after layout, restoring the saved
								// offset, or 0 for new info.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility((View.GONE));

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);

						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}

			case GET_TRACK_INFO_DIALOG:
			{
				final AudioItem item = pendingItem;

				if (item != null)
				{
					// A live stream not recorded as bad is queried with StreamInfoTask; a recorded
					// one shows empty info at once.
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio83062AudioLoadListener(this, item));
							loadTask = streamInfoTask;
							streamInfoTask.execute(new String[]{ item.uri });
						}
						else
							showTrackInfo(item, TrackInfo2.empty());
					}
					else
					{
						// Assets are read through a file descriptor with AssetInfoTask; any other
						// track goes to RemoteInfoTask with its uri.
						pendingItem = item;

						TrackInfoCallback metaDataTaskListener = new Radio83062TrackInfoCallback(this, item);

						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(metaDataTaskListener);
							loadTask = assetInfoTask;

							try
							{
								String assetFilename = item.uri;
								// Example: folder F and uri a.mp3 open F/a.mp3; a null or empty
								// folder opens a.mp3.
								String assetFolder = playlist != null ? playlist.folder : null;

								if (assetFolder != null && !"".equals(assetFolder))
									assetFilename = assetFolder + "/" + assetFilename;

								AssetFileDescriptor assetInputFileDescriptor = getAssets().openFd(assetFilename);
								assetInfoTask.execute(new AssetFileDescriptor[]{ assetInputFileDescriptor });
							}
							catch (IOException e)
							{
								// An asset that cannot be opened clears the lookup state and shows
								// the info without metadata.
								e.printStackTrace();
								loadTask = null;
								pendingItem = null;

								if (handler != null)
									handler.post(new Radio83062ShowInfoRunnable(this, item));
							}
						}
						else
						{
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metaDataTaskListener);
							loadTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{ item.uri });
						}
					}
				}
				else if (handler != null)
				{
					// No pending item, so an error runnable is posted instead.
					handler.post(new Radio83062ErrorRunnable(this));
				}
				break;
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists re-read the manager's status: EXPANDED expands again, SAVED
		// reloads with the one day limit, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Radio83062_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83062.PlaylistManager.action.SAVE", null, Radio83062.this, Radio83062_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83062_playlist.json");
		// The playlist is handed over through a static holder before the service starts, since the
		// intent carries only the file name.
		Radio83062_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds a playlist from the resource path and modes, hands it to the manager with the
	 * resource array ids and asks it to save after expanding. The result arrives as
	 * PLAYLIST_EXPANDED or an ERROR broadcast, either of which stops the animation started here.
	 */
	private void expandPlaylist()
	{
		Intent managerIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio83062.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83062_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio83062/radio_playlist_416339_432666_83062";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistOrderMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		Playlist playlistToExpand = playlistExpander.build();

		Radio83062_PlaylistManager.setCurrentPlaylist(playlistToExpand);
		managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83062_track_files);
		managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83062_track_titles);
		managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83062_track_descriptions);
		managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83062_track_types);
		managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83062_playlist.json");
		managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(managerIntent);
		showRefreshAnimation();
	}

	// Runs the cache sync task again, in place of one still running
	private void updateCacheState()
	{
		// cancel(true) also interrupts the old task, whose loops check isCancelled.
		if (syncTask != null)
			syncTask.cancel(true);

		syncTask = new CacheSyncTask();
		syncTask.activity = this;
		syncTask.execute();
	}

	/**
	 * The adapter is created once with this activity as all its listeners and later only given the
	 * new playlist; the cache sync reruns and the saved list position is restored.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio83062));
		else
		{
			AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();

			if (audioListAdapter != null)
				audioListAdapter.setPlaylist(playlist);
		}

		updateCacheState();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Same autoplay rule as on service connection: start the track only if the service is
		// stopped, or paused on another playlist.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending refresh this returns early and leaves needsPlaylistRefresh
				// untouched.
				if (!needsPlaylistRefresh)
					return;

				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
					playTrack(0);
			}

			needsPlaylistRefresh = false;
		}
	}

	private void savePlayerState()
	{
		if (layoutManager != null)
		{
			// -1 when no row is fully visible, stored as 0.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisiblePosition == -1)
				firstVisiblePosition = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);

					// Also stores the playback state name and current index alongside the list
					// position.
					if (playlist != null)
					{
						// playlist.playbackState must be non-null here.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Request codes 1 to 3 are the ringtone kinds passed to requestPermissions; a denied or empty
	 * result sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every result, including codes passed to the base class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case MSG_MANAGE_WRITE_SETTINGS_PERMISSION_RESULT:
				if (canWriteSettings())
				{
					// Returning from the write settings screen resumes the ringtone request only
					// when both pending values survived.
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The gate used throughout: true only when the service is known and holds a playlist matching
	 * the shown one.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (pendingItem != null)
			state.putParcelable("GettingTrackInfo", pendingItem);

		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is shown; otherwise it is
		// not saved and a restore defaults to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		state.putBoolean("NeedRefreshAction", refreshEnabled);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is refreshed on each start.
		streamingMode = PodcastPreferences.getPlayerType(this);

		// audioBinding keeps a second bind from being requested while the first connection is
		// still pending.
		if (!audioBound && !audioBinding)
		{
			audioBinding = true;
			Intent serviceIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, Radio83062.this, AudioService.class);
			serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Receivers are registered once per start and dropped in onStop, so broadcasts are handled
		// only while the activity is started.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83062.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83062.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83062.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Shows the service's state when a service reference is already present.
		updatePlaybackUi();
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes from the adapter are ignored.
		if (index < 0)
			return;

		playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item is taken from the adapter; with no item or no service only the selected index
		// changes.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Radio83062.this, audioService.getClass());
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the view makes updatePlaybackUi look it up again through setTrackTitle and
			// show the new now playing text.
			trackTitleView = null;

			// Without a bound service, binding with the same play intent lets onServiceConnected
			// sync the UI once it connects.
			if (!audioBound)
			{
				audioBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	private void setTrackTitle(String text)
	{
		// Stored even when the view is missing, so the saved state keeps it.
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Looks the time view up lazily, as onStop drops the view references.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// A playing state is shown as not playing when the service plays another playlist, so play
		// stays visible here.
		if (isPlaying && !isPlayingCurrentPlaylist())
			isPlaying = false;

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio83062_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinds a connected or still pending audio bind and resets both flags.
		if (audioBound || audioBinding)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are dropped so the next use looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAnimation();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Refreshes title, time, ticker and buttons, but only while the service holds this playlist.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is taken from the service only when the view is not cached yet;
				// playTrack clears the cache to force this.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				String time = (seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00";
				setTimeText(time);

				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// Removing pending ticks first keeps repeated calls from running several
					// tickers at once.
					timeCurrentView.removeCallbacks(progressTicker);
					timeCurrentView.postDelayed(progressTicker, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * False for a null uri and for the last stream that returned no metadata.
	 */
	private boolean isNewHtml(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	// The track info helpers (Radio83062TrackInfoCallback, Radio83062ShowInfoRunnable) call these while they fill the info dialog's fields
	static void clearTrackInfo(Radio83062 radio)
	{
		// Forget the info task
		radio.loadTask = null;
	}

	static void updateTrackInfoVisibility(Radio83062 radio)
	{
		// No lookup is pending any more
		radio.pendingItem = null;
	}

	static void bindTrackInfo(Radio83062 radio)
	{
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		radio.trackInfoScrollY = 0;
	}

	private boolean canWriteSettings()
	{
		boolean ok = true;

		// Before API 23 writing system settings needs no user grant, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			ok = Settings.System.canWrite(this);

		return ok;
	}

	private boolean isTelephonyAvailable()
	{
		boolean available = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		// Only a device reporting PHONE_TYPE_NONE counts as lacking telephony; a missing
		// TelephonyManager counts as available.
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			available = false;

		return available;
	}

	private void setRingtone(int listIndex, int ringtoneMode)
	{
		// Checks in order: storage mounted, playlist present, valid index, not a live stream, and
		// telephony for the ringtone type. Each failure shows a toast; otherwise
		// SetRingtoneService gets the item, folder and type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = (playlist.isValidIndex(listIndex)) ? playlist.getItem(listIndex) : null;

				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						Toast.makeText(Radio83062.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneMode)), Toast.LENGTH_LONG).show();
					}
					else if (!isTelephonyAvailable() && ringtoneMode == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Radio83062.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(Radio83062.this, SetRingtoneService.class);
						intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneMode);
						startService(intent);
					}
				}
				else
					Toast.makeText(Radio83062.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(Radio83062.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(Radio83062.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneMode)), Toast.LENGTH_LONG).show();
	}

	private String getRingtoneTypeName(int ringTone)
	{
		int resId;

		switch (ringTone)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			// Only the three RingtoneManager types reach this method here; anything else throws.
			default:
				throw new IllegalArgumentException("Invalid type: " + ringTone);
		}

		return getString(resId);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean handled = super.onPrepareOptionsMenu(menu);
		return handled;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int id)
	{
		// Group ids select the action and the item id carries the list index, as
		// onContextItemSelected expects. The ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(id))
		{
			AudioItem contextItem = playlist.getItem(id);

			if (contextItem != null)
			{
				menu.setHeaderTitle(contextItem.title);
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (showRingtoneMenu && isTelephonyAvailable())
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);

			if (showNotificationMenu)
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);

			if (showAlarmMenu)
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);

			if (showShareMenu)
				menu.add(4, id, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio83062_activity_title);
	}

	@Override
	protected void onToolbarSwatchReady(int themeBackgroundColor, int themeTitleTextColor)
	{
		// -1 keeps the current background; the title text color is always passed on.
		if (themeBackgroundColor != -1)
		{
			themeColor = themeBackgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null)
				musicControls.setBackgroundColor(themeColor);
		}

		applyThemeColors(themeTitleTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void applyThemeColors(int themeTitleTextColor)
	{
		// With -1 the accent color of the toolbar theme is used, falling back to the current
		// toolbarColor; a real color is taken as it is.
		if (themeTitleTextColor == -1)
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (themeResId != 0)
			{
				themeTitleTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
				toolbarColor = themeTitleTextColor;
			}
		}
		else
			toolbarColor = themeTitleTextColor;

		// toolbarAccent takes the theme's text color when a toolbar theme exists; the controls
		// below are tinted with toolbarColor.
		toolbarAccent = toolbarColor;

		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (themeResId != 0)
		{
			int blendedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			toolbarAccent = blendedColor;
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);

		if (playImage != null)
			playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);

		if (pauseImage != null)
			pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView)findViewById(R.id.track_title);

		if (trackTitle != null)
			trackTitle.setTextColor(toolbarColor);

		TextView trackTime = (TextView)findViewById(R.id.time_current);

		if (trackTime != null)
			trackTime.setTextColor(toolbarColor);

		ImageView stopImage = (ImageView)findViewById(R.id.stop);

		if (stopImage != null)
			stopImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Expands the refresh action view when the menu exists; otherwise it records the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		}
		else
			refreshAnimating = true;
	}

	/**
	 * Always clears the recorded request, even when the menu entry does not exist.
	 */
	private void hideRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		refreshAnimating = false;
	}
}
