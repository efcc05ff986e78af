/*
 * Activity that shows one radio playlist with play, pause, stop, previous and next controls and
 * drives playback through a bound AudioService, while a bound AudioCacheService keeps each track's
 * cache and play state. The playlist is either built at once from resource arrays or loaded and
 * expanded by the Radio197088_PlaylistManager service, which hands it over through a static holder
 * and reports back by local broadcast. onStart binds both services and registers three local
 * receivers, and onStop undoes all of it, so every service field and receiver is valid only
 * between those two calls. A context menu on each track leads to track info lookups in background
 * tasks, sharing, or setting the track as a system sound after a chain of permission requests.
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

@SuppressWarnings("all")
public class Radio197088 extends AndromoActivity
		implements android.view.View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean logEnabled = true;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

	/**
	 * Managed dialog ids passed to showDialog and removeDialog, and told apart again in
	 * onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * Context menu group ids. Each menu item's id is the track index, so the group chooses the
	 * action and the id chooses the track. onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6,
	 * and onContextItemSelected dispatches on all of them.
	 */
	private static final int GROUP_ID_SET_RINGTONE = 1;
	private static final int GROUP_ID_SET_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ID_SET_ALARM_SOUND = 3;
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_ID_TRACK_INFO = 6;
	private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_ID_DOWNLOAD_NOW = 12;
	private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_ID_PLAY_TRACK = 14;
	private static final int GROUP_ID_PLAY_TRACK_ANYTIME = 15;
	private static final int GROUP_ID_PAUSE = 16;
	private static final int GROUP_ID_STOP = 17;
	private static final int GROUP_ID_RESET = 18;
	private static final int GROUP_ID_DELETE_DOWNLOAD = 19;

	/**
	 * Obtained in onCreate; onStart registers and onStop unregisters through this same instance,
	 * so it must be set before the first onStart.
	 */
	private LocalBroadcastManager localBroadcasts;

	/**
	 * -1 means not chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and the
	 * share paths use it for the station name when a track gives no text.
	 */
	int brandId = -1;

	/**
	 * Texts of the track info dialog. fillTrackInfo writes them, onPrepareDialog reads them, and
	 * onSaveInstanceState and onCreate carry them across recreation so the dialog can be shown
	 * again with the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last text passed to setTrackTitle. It is saved with the instance state and compared with the
	 * no_track string to decide whether a stop clears the title.
	 */
	private String statusText;

	/**
	 * Request codes 1, 2 and 3 pick ringtone, notification and alarm in both
	 * requestStoragePermission and onRequestPermissionsResult; 50 marks the return from the system
	 * write-settings screen in onActivityResult.
	 */
	private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_ID_1 = 1;
	private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_ID_2 = 2;
	private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_ID_3 = 3;
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_ID = 50;
	/**
	 * The pending request code and track index, kept while the user is in a confirm dialog, the
	 * permission prompt or the settings screen. -1 in either means nothing is pending.
	 */
	private int permissionRequest = -1;
	private int permissionTarget = -1;

	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One toast is reused so that quick repeated toggles replace its text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	/**
	 * Starting values only; applyThemeColors overwrites them from the toolbar theme when the theme
	 * resource id is not 0.
	 */
	private int themeColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	private int toolbarColor;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceStarted turns true as soon
	 * as a bind is requested; onStart checks both so a bind still waiting for its callback is not
	 * requested twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Set from the result of bindService itself, not from the connection callback.
	 */
	private boolean cacheBound;
	private CacheSession.StatusListener cacheMonitor;

	/**
	 * These flags gate the ringtone, notification, alarm and share actions twice: when the context
	 * menu is built and again when an item is chosen.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Each receiver is null while unregistered. onStart registers only null ones and onStop
	 * unregisters and nulls them, so registration never doubles.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True when the track list must be expanded by the playlist manager service; it turns on the
	 * refresh action, the file load in onCreate, the status check in onRestart and the file save
	 * in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once the service and playlist are both ready; consumed by
	 * whichever of onServiceConnected and refreshPlaylistView gets there first.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected android.support.v7.widget.RecyclerView playlistView;
	protected android.support.v7.widget.LinearLayoutManager layoutManager;

	/**
	 * refreshItem is the refresh menu entry once the menu exists. refreshInProgress remembers a
	 * progress request made before the menu was built, and needRefreshAction decides whether the
	 * entry stays in the menu at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshInProgress;
	private boolean needRefreshAction;

	/**
	 * View of the track info dialog, inflated in onCreateDialog; showingTrackInfo and
	 * trackInfoScrollY let the open dialog and its scroll offset survive recreation.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;

	/**
	 * May be swapped for the service's own instance when both describe the same list, so the
	 * adapter and the service then share one current index and state.
	 */
	private Playlist playlist;
	/**
	 * Views are looked up lazily with findViewById. onStop nulls trackTitleView and seekBar so the
	 * next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private boolean timeBlinkVisible = false;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Created with the activity on the main thread; task callbacks post through it so dialog work
	 * runs on the main thread.
	 */
	private final Handler mainHandler = new Handler();

	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is played
	 * once and reset to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of the parent activities, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Compares by isSameAs rather than by identity, and is false while no service is bound. Most
	 * UI updates and the whole audio receiver are gated on it, so another playlist's playback
	 * never changes this screen.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService == null)
		{
			return false;
		}
		return playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Receives the AudioService from the binder and reconciles the service's playlist with this
	 * activity's one.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// serviceReference.get() may yield null, which the null checks further down cover.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updateNowPlayingUi();
			if (audioService != null)
			{
				// A paused track stops the blinking so the elapsed time stays visible.
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.stop();
					}
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks simply takes this playlist. When the service holds the
				// same list, this activity adopts the service's instance and gives it to the
				// adapter. A different non-empty list is left in place, so opening this screen
				// does not interrupt other playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// An explicit track from the intent wins over autoPlayPending. For example
				// autoPlayTrack 2 plays track 2, then both requests are cleared so a later
				// reconnect does not play again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService; the old shared cache file is merged in before this
	 * playlist's own cache file is set, then a sync task recomputes the states the list shows.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.mergeFrom("audio_cache.dat");
			audioCacheService.setCacheFile("Radio197088_cache.dat");
			updateCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the references are cleared here; cacheBound is reset in onStop.
			audioCacheService = null;
			cacheMonitor = null;
		}
	};

	// Toggles the elapsed time label on and off.
	private BlinkTimer blinker = new BlinkTimer(
			new Runnable()
			{
				// Each tick applies the current flag and then flips it, so the label alternates
				// between visible and invisible on every run.
				@Override
				public final void run()
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
						timeBlinkVisible = !timeBlinkVisible;
					}
				}
			}
	);

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start so a change in preferences takes effect when the screen comes back.
		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			// The START action carries player type 3, the same value this class writes into
			// audioService.playerType whenever it hands the service a playlist.
			Intent serviceIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// All three filters add CATEGORY_DEFAULT and are registered with the local broadcast
		// manager, so only broadcasts sent inside this app reach them.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcasts.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcasts.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio197088.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197088.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197088.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcasts.registerReceiver(playlistReceiver, filter);
			}
		}

		// Covers the case where the service is already bound from before, when no connection
		// callback will come.
		updateNowPlayingUi();
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is read from the service
	 * only while trackTitleView is null, which is the case after onStop or playTrack. A position
	 * of -1 means none and shows as "0:00". While playing, progressUpdater is scheduled one second
	 * later to keep the time moving.
	 */
	private void updateNowPlayingUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Play and pause are never both visible. playing counts only for this playlist, so with
	 * playing true but the service on another list the play button shows and pause hides.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes, such as an item with no adapter position, are ignored.
		if (index < 0)
		{
			return;
		}
		playTrack(index);
		String eventName = getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the current index on this playlist first, then hands the whole playlist to the service
	 * and sends a play intent carrying the index. Nothing is sent without a bound service or an
	 * adapter item at that index. Clearing trackTitleView makes the next UI update read the new
	 * title; when not yet bound, the same intent is used to bind.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, Radio197088.this, audioService.getClass());
			audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
			startService(audioIntent);
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceStarted = true;
				bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Adds the entries for one track; each item gets the track index as its id. Without a playlist
	 * or a valid index no entry is added. The ringtone entry also needs isNotPhoneDevice() to be
	 * true, which it is when there is no TelephonyManager or the phone type is anything other than
	 * PHONE_TYPE_NONE.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isNotPhoneDevice())
			{
				menu.add(GROUP_ID_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(GROUP_ID_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(GROUP_ID_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is written to its file on every stop, unless the manager is
		// already saving.
		if (playlistExpandable && !Radio197088_PlaylistManager.isSaving(this))
		{
			savePlaylistFile();
		}
		// Cancels the sync task so it stops touching this activity after the services are
		// released.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Also unbinds when a bind was requested but its callback never came, since serviceStarted
		// alone marks that request.
		if (serviceBound || serviceStarted)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (audioReceiver != null)
		{
			localBroadcasts.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcasts.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcasts.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The progress updater starts again once the service is bound again.
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// Dropped so the next start looks the views up again; hideRefreshProgress also clears a
		// deferred progress request.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * The playlist travels to the manager through its static setCurrentPlaylist rather than inside
	 * the intent, so it must be set before startService.
	 */
	private void savePlaylistFile()
	{
		Intent serviceIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio197088.PlaylistManager.action.SAVE", null, this, Radio197088_PlaylistManager.class);
		serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197088_playlist.json");
		Radio197088_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio197088_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Updates the seek bar and time label from the service position and reschedules itself one
	 * second later only while playing. It posts on the seek bar when present and otherwise on the
	 * time label. A position of -1 sets progress -1 and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Background pass over the playlist that brings each cache entry in line with the files on
	 * storage and with what the service is playing. doInBackground returns whether any entry
	 * changed, and onPostExecute then redraws the list. It reads the activity's fields from the
	 * worker thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by updateCacheState before execute; doInBackground reads the playlist and both
		 * services through it.
		 */
		Radio197088 activity;

		@Override
		protected final Object doInBackground(Object[] e)
		{
			Playlist playlist = activity.playlist;
			AudioCacheService audioCacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null)
			{
				// wifi is true when external storage reports "mounted"; unmetered comes from
				// NetworkState.isWifi() and decides whether queued downloads start.
				boolean wifi = "mounted".equals(Environment.getExternalStorageState());
				boolean unmetered = NetworkState.isWifi();
				boolean nowPlaying = false;
				if (audioService != null)
				{
					nowPlaying = playlist.isSameAs(audioService.getPlaylist());
					// When the service is on this playlist, track is its current item; otherwise
					// AudioItem.empty() is used so sameTrack stays false for real tracks.
					AudioItem track = nowPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// The loop checks isCancelled() on each step, so a cancel from
					// updateCacheState ends the pass early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean sameTrack = item.isSameAs(track);
							if (audioCacheService.contains(uri))
							{
								CacheItem cache = audioCacheService.getItem(uri);
								// A kept entry stays playable only if storage is mounted and its
								// cached file exists. Otherwise it is marked unplayable.
								if (cache.cached)
								{
									boolean downloaded = wifi && audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0 && new File(audioCacheService.getFilePath(cache.fileName)).exists();
									if (!downloaded)
									{
										audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cache.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean downloaded = wifi && audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0 && new File(audioCacheService.getFilePath(cache.fileName)).exists();
									if (downloaded)
									{
										audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cache.state;
								// A queued entry is downloaded only on an unmetered network and
								// only for downloadable, non-live tracks.
								if (unmetered && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										audioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!nowPlaying || !sameTrack))
								{
									audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves the
							// entry as set above.
							if (nowPlaying && sameTrack)
							{
								if (audioService.isPlaying())
								{
									audioCacheService.setState(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (audioCacheService.contains(uri))
							{
								CacheItem cache = audioCacheService.getItem(uri);
								if (cache.cached)
								{
									boolean downloaded = wifi && audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0 && new File(audioCacheService.getFilePath(cache.fileName)).exists();
									if (!downloaded)
									{
										audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cache.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean downloaded = wifi && audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0 && new File(audioCacheService.getFilePath(cache.fileName)).exists();
									if (downloaded)
									{
										audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// A cancelled task or one that changed nothing leaves the list as it is.
			if (!isCancelled() && changed && activity.playlistView != null)
			{
				android.support.v7.widget.RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	private CacheSyncTask cacheTask;

	// Runs the cache state task again, in place of one still running
	private void updateCacheState()
	{
		// A running task is cancelled and a new one is started each time, because an AsyncTask
		// instance can execute only once.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is enabled the share entry is always shown as an action with its icon;
		// otherwise it is removed from the menu.
		if (shareOptionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh entry exists only when needRefreshAction is set. A progress request made
		// before the menu existed is applied here once the entry can be found.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		int id = item.getItemId();
		switch (id)
		{
			case R.id.refresh:
			{
				// Refresh first records the scroll position and playback state, then asks the
				// manager to expand the playlist again.
				savePlaybackState();
				expandPlaylist();
				String eventName = getEventName();
				getActivityTitleForAnalytics();
			}
			break;
			case R.id.repeat_mode_off:
			{
				// With no playlist the repeat item is left to the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
			}
			break;
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
			}
			break;
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
			}
			break;
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
			}
			break;
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
			}
			break;
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			}
			break;
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
			case R.id.share:
			{
				// The share text is built in this order: the service's now-playing title plus a
				// shareable URI, else the playlist's current item, else the station name. For
				// example a title "Song" and a shareable URI give the listening_to text for "Song"
				// followed by a space and the URI.
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					text = buildNowPlayingText(currentItem);
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, StationNames.getName(this, brandId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
			}
			break;
			default:
				handled = false;
				break;
		}

		// Unhandled items go to the base class and its result is returned as is.
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds the share text for one item. A title with artist "B" and year "1999" but no album
	 * becomes "Title (B, 1999)", and a shareable URI is appended after a space. Without a title
	 * the URI alone is used. The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(final AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					// Non-empty details joined by ", " in parentheses after the title.
					String details = title + " (";
					if (hasArtist)
					{
						details += artist;
						if (hasAlbum)
						{
							details += ", " + album;
						}
						if (hasYear)
						{
							details += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details += album;
						if (hasYear)
						{
							details += ", " + year;
						}
					}
					else if (hasYear)
					{
						details += year;
					}
					title = details + ")";
				}
				text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// An empty text stays empty, so the caller falls back to the station name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist, which may be the same object,
	 * and stores it under PLAYLIST_MODE with a synchronous commit. A toast is shown only for
	 * non-empty text, so the menu callers that pass null stay silent.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String text)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}

	/**
	 * Passes the mode to the service through its setter and to this playlist directly, then stores
	 * it under REPEAT_MODE, which the playlist receiver reads back when a playlist arrives.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}

	/**
	 * Empty or null text shows nothing; otherwise the single shared toast is created once and its
	 * text replaced.
	 */
	private void showToast(final String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place. When the service holds
	 * a different instance of the same list, the current index is carried over. If the service's
	 * index is -1 or points at another item than it is playing, the playing item is searched in
	 * the loaded list by equality and then by URI. A different list makes it return without
	 * changing the service.
	 */
	private static void syncPlaylist(final Radio197088 activity, final Playlist loadedPlaylist)
	{
		if (activity.audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.isLoggingEnabled();
				if (servicePlaylist != loadedPlaylist)
				{
					if (!servicePlaylist.isSameAs(loadedPlaylist))
					{
						return;
					}

					// Example: the service's index is 3 but its playing item now sits at 5 in the
					// reloaded list, so indexOf gives 5 and that index is set on the loaded list.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), activity.audioService.getCurrentItem()))
					{
						AudioItem currentTrack = activity.audioService.getCurrentItem();
						if (currentTrack != null)
						{
							currentIndex = loadedPlaylist.indexOf(currentTrack);
							if (currentIndex == -1)
							{
								currentIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentIndex))
					{
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The loaded list takes the service's playback state, and then replaces the
				// service's playlist; a service with no playlist receives it directly.
				loadedPlaylist.playbackState = activity.audioService.getState();
			}
			activity.audioService.setPlaylist(loadedPlaylist);
			activity.audioService.playerType = 3;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play hands this playlist to the service and starts the current track, or track 0
				// without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent audioIntent = new Intent(audioService.getPlayAction(), null, Radio197088.this, audioService.getClass());
					audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
					Radio197088.this.startService(audioIntent);
					String eventName = getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent audioIntent = new Intent(audioService.getPauseAction(), null, Radio197088.this, audioService.getClass());
					Radio197088.this.startService(audioIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent audioIntent = new Intent(audioService.getStopAction(), null, Radio197088.this, audioService.getClass());
					Radio197088.this.startService(audioIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list, previous and next go to the service. Otherwise
				// only this playlist's index moves and the list is redrawn, without starting
				// playback. With no playlist an error toast is shown.
				if (isPlayingThisPlaylist())
				{
					Intent audioIntent = new Intent(audioService.getPreviousAction(), null, Radio197088.this, audioService.getClass());
					Radio197088.this.startService(audioIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					android.support.v7.widget.RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent audioIntent = new Intent(audioService.getNextAction(), null, Radio197088.this, audioService.getClass());
					Radio197088.this.startService(audioIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					android.support.v7.widget.RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SHUFFLE and SEQUENTIAL based on the stored mode, and shows a
				// toast naming the new state.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the mode
				// counts as OFF, so the first tap gives ONE_TRACK.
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
				}
			}
		}
	}

	/**
	 * The item id is the track index and -1 goes to the base class. Track info, share and the
	 * three sound groups are handled first; the remaining groups go through the inner switch, and
	 * unknown ones reach the base class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		int id = item.getItemId();
		if (id != -1)
		{
			int groupId = item.getGroupId();
			if (groupId != GROUP_ID_TRACK_INFO)
			{
				switch (groupId)
				{
					case GROUP_ID_SET_RINGTONE:
						if (ringtoneAllowed)
						{
							// Where system settings can already be written, the flow goes on to
							// the storage permission; otherwise the write-settings request comes
							// first. Both carry the request code and the track index, and the
							// chain ends in setAsSound.
							if (canWriteSystemSettings())
							{
								requestStoragePermission(EXTERNAL_STORAGE_PERMISSION_REQUEST_ID_1, id);
							}
							else
							{
								requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_REQUEST_ID_1, id);
							}
							return true;
						}
						break;
					case GROUP_ID_SET_NOTIFICATION_SOUND:
						if (notificationAllowed)
						{
							if (canWriteSystemSettings())
							{
								requestStoragePermission(EXTERNAL_STORAGE_PERMISSION_REQUEST_ID_2, id);
							}
							else
							{
								requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_REQUEST_ID_2, id);
							}
							return true;
						}
						break;
					case GROUP_ID_SET_ALARM_SOUND:
						if (alarmAllowed)
						{
							if (canWriteSystemSettings())
							{
								requestStoragePermission(EXTERNAL_STORAGE_PERMISSION_REQUEST_ID_3, id);
							}
							else
							{
								requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_REQUEST_ID_3, id);
							}
							return true;
						}
						break;
					case GROUP_ID_SHARE:
						if (shareAllowed)
						{
							Intent shareIntent = null;
							if (playlist != null)
							{
								AudioItem podcastItem = playlist.getItem(id);
								if (podcastItem != null)
								{
									// The same text builder as the share action is used, with the
									// station name when the item yields no text.
									String text = buildNowPlayingText(podcastItem);
									if (text.length() == 0)
									{
										text = getString(R.string.listening_to, StationNames.getName(this, brandId));
									}
									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, text);
								}
								else
								{
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (shareIntent != null)
							{
								startActivity(shareIntent);
								return true;
							}
						}
						break;
					default:
					{
						switch (groupId)
						{
							// Builds the play intent for this track as a PendingIntent and hands
							// it to the cache service, which can then start playback once the
							// download is done. A second PendingIntent wraps the manager's load
							// intent for this playlist's file. Each PendingIntent gets a fresh
							// request code from IdGenerator. Without a bound cache service the
							// request goes out as a DOWNLOAD intent instead.
							case GROUP_ID_DOWNLOAD_AND_PLAY:
								if (playlist != null)
								{
									AudioItem podcastItem = playlist.getItem(id);
									if (podcastItem != null && podcastItem.isDownloadable() && !podcastItem.type.isLiveStream())
									{
										int requestCode = IdGenerator.next();
										Playlist playlistCopy = playlist;
										String title = podcastItem.title;
										Intent audioIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
										audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", id);
										audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
										if (playlistCopy != null)
										{
											audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", playlistCopy.id);
										}
										audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio197088_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty())
										{
											audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
										}
										Intent loadIntent = Radio197088_PlaylistManager.createLoadIntent(this, "Radio197088_playlist.json");
										audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										PendingIntent autoPlay = PendingIntent.getService(this, requestCode, audioIntent, 0);
										if (autoPlay != null)
										{
											if (audioCacheService != null)
											{
												audioCacheService.download(podcastItem.uri, false, true, autoPlay);
											}
											else
											{
												Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
												cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", podcastItem.uri);
												cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
												cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", autoPlay);
												startService(cacheIntent);
											}
											// Leaves the inner switch and falls through to the
											// analytics step; the other download outcomes return
											// directly.
											break;
										}
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								// Items that are not downloadable, live streams or a missing
								// playlist end here with nothing done.
								return true;
							case GROUP_ID_DOWNLOAD_NOW:
								if (playlist != null)
								{
									AudioItem podcastItem = playlist.getItem(id);
									if (podcastItem != null && podcastItem.isDownloadable() && !podcastItem.type.isLiveStream())
									{
										// Downloads without auto-play, through the bound cache
										// service or, without one, through a DOWNLOAD intent with
										// AUTOPLAY false.
										if (audioCacheService != null)
										{
											audioCacheService.download(podcastItem.uri);
										}
										else
										{
											Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", podcastItem.uri);
											cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
											startService(cacheIntent);
										}
									}
								}
								return true;
							case GROUP_ID_CANCEL_DOWNLOAD:
								if (playlist != null && audioCacheService != null)
								{
									AudioItem podcastItem = playlist.getItem(id);
									if (podcastItem != null)
									{
										audioCacheService.cancelDownload(podcastItem.uri);
									}
								}
								return true;
							case GROUP_ID_PLAY_TRACK:
							case GROUP_ID_PLAY_TRACK_ANYTIME:
								playTrack(id);
								// Playing a track leaves the inner switch and reaches the
								// analytics step below.
								break;
							case GROUP_ID_PAUSE:
								// Pause and stop act only when the service plays this very
								// playlist and the chosen index is playable.
								if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(id))
								{
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(audioIntent);
								}
								return true;
							case GROUP_ID_STOP:
								if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(id))
								{
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(audioIntent);
								}
								return true;
							case GROUP_ID_RESET:
								if (audioService != null && playlist != null)
								{
									boolean changed = false;
									// Stopping the player only applies when the service is playing
									// this playlist. In both branches the item's cache count is
									// reset to 0.
									if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(id))
									{
										audioService.playerType = 3;
										audioService.setAutoPlay(false);
										audioService.stopPlayback();
										if (audioCacheService != null)
										{
											audioCacheService.setCount(playlist.getUri(id), 0);
										}
										changed = true;
									}
									else if (audioCacheService != null)
									{
										audioCacheService.setCount(playlist.getUri(id), 0);
										changed = true;
									}
									if (changed)
									{
										android.support.v7.widget.RecyclerView.Adapter adapter = playlistView.getAdapter();
										if (adapter != null)
										{
											adapter.notifyDataSetChanged();
										}
									}
								}
								return true;
							case GROUP_ID_DELETE_DOWNLOAD:
								if (playlist != null)
								{
									AudioItem podcastItem = playlist.getItem(id);
									if (podcastItem != null)
									{
										if (audioCacheService != null)
										{
											audioCacheService.delete(podcastItem.uri);
										}
										else
										{
											Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
											cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", podcastItem.uri);
											startService(cacheIntent);
										}
									}
								}
								return true;
							default:
								return super.onContextItemSelected(item);
						}
						String eventName = getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			}
			else if (playlist != null)
			{
				AudioItem podcastItem = playlist.getItem(id);
				if (podcastItem != null)
				{
					podcastItem.type.isLiveStream();
					pendingTrack = podcastItem;
					showDialog(PROGRESS_DIALOG);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before onStart, which registers the receivers through it.
		localBroadcasts = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio197088_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			// The controls layout is inflated into the stub; View.NO_ID keeps the inflated
			// layout's own id so it can be found later. If inflation returns null the stub is
			// hidden.
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			boolean ok = controlsStub.inflate() != null;
			if (!ok)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		playlistView = (android.support.v7.widget.RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (brandId == -1)
		{
			brandId = StationNames.getDefaultIndex(this);
		}

		boolean restoringTrackInfo;
		// A restored dialog or a lookup that was under way counts as restoring track info, which
		// later forces a fresh playlist load.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
			{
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
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so recreating the activity does not
		// play the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not loading, an expandable playlist is loaded from its file with a
		// maximum age of 86400000 ms, which is 24 × 60 × 60 × 1000, one day; a restored track info
		// state lowers the age to 0. A non-expandable playlist is built at once from the resource
		// arrays and shown.
		if (!Radio197088_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio197088_track_types, R.array.Radio197088_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAgeMillis = 86400000L;
				if (showingTrackInfo || restoringTrackInfo)
				{
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio197088/radio_playlist_416339_432666_197088";
				expander = expander.fromResources(this, R.array.Radio197088_track_files, R.array.Radio197088_track_titles, R.array.Radio197088_track_descriptions, R.array.Radio197088_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is still loading, its broadcast will deliver the playlist; a fresh
			// launch only recomputes whether the list is expandable, and a running expansion shows
			// the progress action.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio197088_track_types, R.array.Radio197088_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio197088_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(Radio197088.this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the primary colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * The manager reads the playlist file and answers by broadcast with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED; the receiver expands the playlist in the second case.
	 */
	private void loadPlaylist(final long maxAgeMillis)
	{
		Intent serviceIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio197088.PlaylistManager.action.LOAD", null, this, Radio197088_PlaylistManager.class);
		serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197088_playlist.json");
		serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The metadata task is cancelled and the blinker stopped so neither acts on this activity
		// after it is destroyed.
		if (pendingMetadataTask != null)
		{
			pendingMetadataTask.cancel(true);
			pendingMetadataTask = null;
		}
		pendingTrack = null;
		if (blinker != null)
		{
			blinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Called from the info task callbacks and the error runnables, so the UI work is posted to the
	 * main thread. There the progress dialog is removed, the fields are filled, the scroll is
	 * reset and the info dialog is shown. A live stream that gave no info has its URI kept in
	 * lastBadHtml, so the next request for the same stream skips the network lookup.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		pendingMetadataTask = null;
		pendingTrack = null;
		if (mainHandler != null)
		{
			mainHandler.post(
					new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(PROGRESS_DIALOG);
							fillTrackInfo(Radio197088.this, item, info);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
							if (isDifferentFromLastHtml(item.uri) && item.type.isLiveStream()
									&& (info == null || info == TrackInfo2.empty()))
							{
								lastBadHtml = item.uri;
							}
						}
					}
			);
		}
	}

	/**
	 * pendingTrack is the track whose info is being fetched and pendingMetadataTask its running
	 * task; both are cleared once the result is shown or cancelled. lastBadHtml is volatile
	 * because it is written from the posted runnable and saved with the instance state.
	 */
	AudioItem pendingTrack;
	TrackInfoTask pendingMetadataTask;
	volatile String lastBadHtml;

	/**
	 * A null URI counts as not different, so no lookup is started for it.
	 */
	private boolean isDifferentFromLastHtml(final String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	// The track info helpers (Radio197088TrackInfoCallback, Radio197088ShowInfoRunnable) call these while they fill the info dialog's fields
	void clearTrackInfo()
	{
		// Forget the info task
		pendingMetadataTask = null;
	}

	void updateTrackInfoDisplay()
	{
		// No lookup is pending any more
		pendingTrack = null;
	}

	void updateNowPlaying()
	{
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}

	/**
	 * With info, the song title follows the item title after two line separators; "Radio X" and
	 * "Tune" give "Radio X", a blank line, then "Tune". The stream text has five lines: status,
	 * current and unique listeners, peak, maximum and bitrate. Artist, album and year are emptied
	 * so onPrepareDialog hides those rows.
	 */
	private static void fillTrackInfo(final Radio197088 activity, final AudioItem item, final TrackInfo2 info)
	{
		String shoutcastTitle = "";
		if (info != null && info != TrackInfo2.empty())
		{
			String separator = System.getProperty("line.separator");
			activity.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcastTitle = activity.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
					+ activity.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator
					+ activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator
					+ activity.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator
					+ activity.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		}
		else
		{
			activity.trackInfoTitle = item.title;
		}
		activity.trackInfoShoutcast = shoutcastTitle;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.description;
	}

	/**
	 * Managed dialogs are created once per id and reused; removeDialog forces a fresh one next
	 * time. Closing the info dialog by OK or cancel clears showingTrackInfo so it is not restored
	 * after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									@Override
									public final void onClick(DialogInterface dialog, int which)
									{
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public final void onCancel(DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								}
						)
						.create();
			}

			case PROGRESS_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								// Cancelling the progress dialog stops the lookup and removes the
								// dialog, so a later request creates it again.
								if (pendingMetadataTask != null)
								{
									pendingMetadataTask.cancel(true);
									pendingMetadataTask = null;
									pendingTrack = null;
									removeDialog(PROGRESS_DIALOG);
								}
							}
						}
				);
				return progressDialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * For the info dialog, each section with its heading and divider is shown only when its text
	 * is non-empty and hidden otherwise; the title falls back to track_has_no_title. For the
	 * progress dialog this is where the lookup for pendingTrack starts.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView view;
					TextView text;
					View heading;
					View line;

					text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					view = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					view = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					view = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll is applied after the dialog has laid out
								// its text; it is only restored when a description is shown.
								scrollView.post(
										new Runnable()
										{
											@Override
											public final void run()
											{
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										}
								);
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}
				}
			}
		}

		else if (id == PROGRESS_DIALOG)
		{
			final AudioItem item = pendingTrack;
			if (item != null)
			{
				// Live streams use StreamInfoTask unless their URI matches lastBadHtml, in which
				// case empty info is shown straight away.
				if (item.type.isLiveStream())
				{
					if (isDifferentFromLastHtml(item.uri))
					{
						pendingTrack = item;
						StreamInfoTask task = new StreamInfoTask(new Radio197088AudioLoadListener(this, item));
						pendingMetadataTask = task;
						task.execute(new String[]{ item.uri });
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				pendingTrack = item;
				TrackInfoCallback listener = new Radio197088TrackInfoCallback(this, item);
				// Assets open a file descriptor below the playlist folder, for example folder "f"
				// and uri "a.mp3" give "f/a.mp3". If opening fails, the error runnable shows the
				// item without fetched info. Other tracks use RemoteInfoTask on the URI.
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingMetadataTask = task;
					try
					{
						String assetPath = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
						task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						pendingMetadataTask = null;
						pendingTrack = null;
						if (mainHandler != null)
						{
							mainHandler.post(new Radio197088ShowInfoRunnable(this, item));
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask(listener);
				pendingMetadataTask = task;
				task.execute(new String[]{ item.uri });
				return;
			}
			// With no pending track, for example after a restore without one, the progress dialog
			// is removed instead of staying empty, and the failure is told.
			if (mainHandler != null)
			{
				mainHandler.post(new Radio197088ErrorRunnable(this));
			}
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// After coming back, an expandable playlist follows the manager's last status: EXPANDED
		// expands again, SAVED loads the file with a one-day maximum age.
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Radio197088_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the scroll position and playback state each time the screen leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Shared settings file for the repeat and shuffle modes, separate from the activity's own
	 * preferences used by savePlaybackState.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored mode wins. Without one, the playlist's mode is used, then the service's, and
	 * SEQUENTIAL last.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getAppPreferences();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, under listIndex; refreshPlaylistView
	 * scrolls back to it. The playback state and current index are stored only when a playlist
	 * exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == android.support.v7.widget.RecyclerView.NO_POSITION)
			{
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Gives the manager a newly built playlist through its static holder plus the resource array
	 * ids to fill it from, and asks it to save the file after expanding. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR, and either one hides the progress started here.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio197088.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio197088_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio197088/radio_playlist_416339_432666_197088";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio197088_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio197088_track_files);
		serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio197088_track_titles);
		serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio197088_track_descriptions);
		serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio197088_track_types);
		serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197088_playlist.json");
		serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then resyncs the cache
	 * states and scrolls to the saved row.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
		{
			return;
		}

		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio197088));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		updateCacheState();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null)
		{
			boolean auto = false;
			// Auto-play starts only when the service is active, or paused on a different playlist.
			// With an idle service nothing plays, yet autoPlayTrack is still cleared so it cannot
			// fire later.
			if (autoPlayTrack >= 0)
			{
				auto = true;
				boolean sync = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || audioService.isPaused() && !sync)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				auto = true;
				boolean sync = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || audioService.isPaused() && !sync)
				{
					playTrack(0);
				}
			}
			if (auto)
			{
				autoPlayPending = false;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// A lookup that was under way is saved so onCreate can reopen the progress dialog and run
		// it again.
		if (pendingTrack != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the view only while the info dialog is showing; otherwise
		// the stored field is not updated.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Expands the refresh entry's action view as a progress indicator.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		}
		else
		{
			// The menu is not built yet; show the progress once it is.
			refreshInProgress = true;
		}
	}

	/**
	 * Always clears the deferred flag, even when the menu entry does not exist yet.
	 */
	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Below API level 23 no separate grant exists, so the answer is true.
	 */
	private boolean canWriteSystemSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the pending request, then asks for confirmation. OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult resumes from there;
	 * cancel, back or any other button clears the pending request.
	 */
	private void requestWriteSettingsPermission(int request, int target)
	{
		permissionRequest = request;
		permissionTarget = target;
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_ID);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					{
						permissionRequest = -1;
						permissionTarget = -1;
						break;
					}
					default:
					{
						permissionRequest = -1;
						permissionTarget = -1;
						break;
					}
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequest = -1;
				permissionTarget = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * With the permission granted, the sound is set at once for request codes 1 to 3 and the
	 * pending request is cleared. Otherwise a rationale dialog or the system prompt follows, and
	 * onRequestPermissionsResult finishes the work with the stored target.
	 */
	private void requestStoragePermission(int request, int target)
	{
		permissionRequest = request;
		permissionTarget = target;
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								permissionRequest = -1;
								permissionTarget = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Radio197088.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
								break;
							}
							default:
							{
								permissionRequest = -1;
								permissionTarget = -1;
								break;
							}
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequest = -1;
						permissionTarget = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
			return;
		}
		switch (request)
		{
			case EXTERNAL_STORAGE_PERMISSION_REQUEST_ID_1:
				setAsSound(target, RingtoneManager.TYPE_RINGTONE);
				break;
			case EXTERNAL_STORAGE_PERMISSION_REQUEST_ID_2:
				setAsSound(target, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case EXTERNAL_STORAGE_PERMISSION_REQUEST_ID_3:
				setAsSound(target, RingtoneManager.TYPE_ALARM);
				break;
		}
		permissionRequest = -1;
		permissionTarget = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After returning from the settings screen, the grant is checked again; only a granted
		// setting with a pending request continues to the storage step, and anything else clears
		// it.
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_ID)
		{
			if (canWriteSystemSettings())
			{
				if (permissionRequest != -1 && permissionTarget != -1)
				{
					requestStoragePermission(permissionRequest, permissionTarget);
				}
			}
			else
			{
				permissionRequest = -1;
				permissionTarget = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A grant for codes 1, 2 or 3 sets the sound for the stored track. The pending request is
	 * cleared in every case, including a refusal or an unrelated code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case EXTERNAL_STORAGE_PERMISSION_REQUEST_ID_1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionTarget, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case EXTERNAL_STORAGE_PERMISSION_REQUEST_ID_2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionTarget, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case EXTERNAL_STORAGE_PERMISSION_REQUEST_ID_3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionTarget, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequest = -1;
		permissionTarget = -1;
	}

	/**
	 * Needs mounted external storage, a valid index and a track that is not a live stream. A
	 * ringtone additionally needs isNotPhoneDevice() to be true, while notification and alarm
	 * sounds skip that check. SetRingtoneService then receives the item, the playlist folder and
	 * the sound type; each failed check shows its own toast instead.
	 */
	private void setAsSound(final int index, final int type)
	{
		boolean fileExist = "mounted".equals(Environment.getExternalStorageState());
		if (fileExist)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					boolean live = item.type.isLiveStream();
					if (!live)
					{
						boolean phoneDevice = isNotPhoneDevice();
						if (phoneDevice || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent ringtoneIntent = new Intent(Radio197088.this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	private static String getEventName()
	{
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int nameResourceId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameResourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameResourceId);
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean isNotPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * statusText is recorded even when the title view is missing, so the saved state still holds
	 * the latest text.
	 */
	private void setTrackTitle(final String title)
	{
		String trackTitle = title;
		statusText = trackTitle;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Ignores every broadcast while the service plays another playlist. STATE_CHANGED sets the
	 * buttons, the blinking and the title for the new state, then redraws the list and resyncs the
	 * cache states.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				int type = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
				// The state name is read from the extra and converted with valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						// Pausing stops the blinking so the elapsed time stays visible.
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.stop();
						}

						break;

					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// A stop blanks the title unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				android.support.v7.widget.RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				updateCacheState();
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null)
				{
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				}
				if (seekBar != null)
				{
					// The position comes from SEEK_POSITION and defaults to 0 when missing.
					int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A new text while stopped is blanked unless the
				// title is no_track, which keeps the stopped screen empty.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the manager's results: a loaded or expanded playlist replaces this one, a missing
	 * file starts an expansion, and an expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			boolean loaded = "com.seltetra.radios.de.elsalvador.Radio197088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			if (loaded)
			{
				// Computed before the playlist is replaced, so it compares the service with the
				// old playlist; a service with no playlist counts as a match.
				boolean sameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				SharedPreferences prefs = getAppPreferences();
				String storedRepeatMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
				// The stored repeat mode is applied, OFF when none is stored, together with the
				// shuffle mode from getPlaylistMode.
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio197088_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(Radio197088.this, playlist);
					refreshPlaylistView();
					// The loaded list is written back to its file; the expanded branch below does
					// not save, since the expansion was asked to save by itself.
					savePlaylistFile();
					if (sameAsService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					if (audioService != null)
					{
						if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.stop();
							}
						}
					}
				}
				return;
			}

			boolean notLoaded = "com.seltetra.radios.de.elsalvador.Radio197088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
			if (notLoaded)
			{
				expandPlaylist();
				return;
			}

			boolean expanded = "com.seltetra.radios.de.elsalvador.Radio197088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
			if (expanded)
			{
				boolean sameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				SharedPreferences prefs = getAppPreferences();
				String storedRepeatMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio197088_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(Radio197088.this, playlist);
					refreshPlaylistView();
					if (sameAsService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The progress is hidden even when the manager held no playlist.
				hideRefreshProgress();
				return;
			}

			boolean saved = "com.seltetra.radios.de.elsalvador.Radio197088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
			if (saved)
			{
				return;
			}

			boolean error = "com.seltetra.radios.de.elsalvador.Radio197088.PlaylistManager.broadcast.ERROR".equals(action);
			if (error)
			{
				String status = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						// Save and load errors change nothing here; only an expansion error hides
						// the progress.
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * -1 takes the primary colour from the toolbar theme; any other value is used as given. The
	 * accent is derived from that colour when the theme exists. Play, pause, stop, the title and
	 * the time label are all tinted with the primary colour.
	 */
	private void applyThemeColors(final int primaryColor)
	{
		if (primaryColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			themeColor = primaryColor;
		}
		accentColor = themeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(themeColor);
		}

		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null)
		{
			time.setTextColor(themeColor);
		}

		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarBackground, int toolbarAccent)
	{
		// -1 means no background colour was found; otherwise the controls bar takes the toolbar
		// colour, and the toolbar accent becomes the controls' tint.
		if (toolbarBackground != -1)
		{
			toolbarColor = toolbarBackground;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(toolbarAccent);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
}
