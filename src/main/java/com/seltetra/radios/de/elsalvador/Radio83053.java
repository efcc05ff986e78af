/*
 * Shows one radio station's playlist and connects it to a music player service and an audio cache
 * service. It binds both services and registers local broadcast receivers in onStart, then
 * releases them in onStop. In onCreate the playlist is either built straight from track resources
 * or requested from Radio83053_PlaylistManager. The manager's broadcasts install the result, hand
 * it to the player (syncServicePlaylist) and redraw the list (refreshList). Player broadcasts
 * drive the play/pause buttons, title, time and blinker, while CacheSyncTask reconciles each
 * item's cache state on a worker thread. Setting a ringtone keeps its request in
 * pendingRingtoneType and pendingTrackIndex across the settings and permission round trips.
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
 * Acts as the click listener for the player buttons and as the item-click and context-menu
 * listener of the AudioListAdapter that refreshList installs, so the adapter calls back into
 * onItemClick and onCreateItemContextMenu.
 */
public class Radio83053
	extends AndromoActivity
	implements View.OnClickListener,
			   AudioListAdapter.ItemClickListener,
			   AudioListAdapter.ContextMenuListener
{
	/**
	 * The master enabled flag.
	 */
	private static boolean enabled = true;

	/**
	 * A helper object used to check if the parent activity is
	 * reachable by navigating the activity hierarchy.
	 */
	private static AndromoActivity.ActivityChecker reachabilityHelper =
		new AndromoActivity.ActivityChecker();

	/***************************************************************************
	 * Dialog IDs
	 **************************************************************************/
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Both dialog ids go through the managed dialog calls showDialog and removeDialog.
	 * onCreateDialog builds the dialog for each id, and onPrepareDialog fills it or starts the
	 * info lookup.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/***************************************************************************
	 * Context menu group IDs
	 **************************************************************************/
	private static final int MENU_RING_TONE = 1;
	/**
	 * Every context menu entry carries one of these values as its group id and the track index as
	 * its item id. onContextItemSelected switches on the group id and reads the track index back
	 * from getItemId.
	 */
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_PLAY_CACHED = 11;
	private static final int MENU_CACHE = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_TRACK = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET = 18;
	private static final int MENU_DELETE_CACHED = 19;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The background color of the toolbar, also used for the music controls.
	 */
	private int toolbarColor;

	/**
	 * The description of what we're listening to.
	 */
	private String statusText;

	/**
	 * The audio service object. May be null if the activity is not
	 * currently bound to the service.
	 */
	private AudioService audioService;

	/**
	 * Receives the broadcasts of the audio player and updates the UI
	 * to reflect what the player is doing.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * True when we are bound to the audio cache service.
	 */
	private boolean cacheBound;

	/**
	 * The cache service object. May be null if the activity is not
	 * currently bound to the service.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Receives the broadcasts of the SetRingtoneService.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Registered in onStart for the five playlist manager actions, then unregistered and nulled in
	 * onStop; a null value is what lets onStart register it again.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The local broadcast manager we register our receivers with.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The single CacheSyncTask in flight. updateCacheState cancels it before starting a
	 * replacement, and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Inflated in onCreateDialog for TRACK_INFO_DIALOG. onPrepareDialog fills its rows, and
	 * onSaveInstanceState reads its scroll position while the dialog is showing.
	 */
	private View trackInfoView;
	/**
	 * Together with the strings below, this holds the track info dialog's content so
	 * onPrepareDialog can rebuild the dialog after recreation; each value is saved and restored
	 * under a "TrackInfo..." key.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null means a lookup is pending. It is saved as
	 * "GettingTrackInfo", and in onCreate a restored value sets trackInfoShowing, which makes the
	 * playlist load use a max age of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info lookup. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose lookup gave no info. isNewBadHtml compares against it so
	 * the same stream is not queried twice in a row; volatile makes a write visible to other
	 * threads without locking.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need expanding through the playlist manager. It decides
	 * between loading and building in onCreate, saving in onStop and reloading in onRestart, and
	 * it is carried across recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or the service connection starts track 0 once both the playlist and
	 * the player are available; both places reset it afterwards.
	 */
	private boolean playFirstTrack;
	private boolean retainingInstance;

	/**
	 * Assigned in onCreate. playTrack, the receivers and several menu handlers dereference it
	 * without a null check, so they rely on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction holds; otherwise it is null, and
	 * start/stopRefreshAnimation then only adjust startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested before the options menu existed. onCreateOptionsMenu
	 * replays it, and it survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept in onCreateOptionsMenu; onCreate sets it from
	 * playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be shown. The dialog's OK and cancel handlers clear
	 * it, and onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's own playlist. The PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace
	 * it, and audioConnection swaps in the service's instance when that one isSameAs it, so both
	 * sides then share one object.
	 */
	private Playlist playlist;
	private CacheSession cacheRef;

	/**
	 * These views are looked up lazily with findViewById wherever they are still null; onStop
	 * clears seekBar and trackTitleView so the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * This is the index of the currently playing station.
	 */
	int stationId = -1;

	/**
	 * When we set a ringtone/notification/alarm, we store the type here
	 * until the permission request returns. The type can be one of 1, 2,
	 * or 3 which represent a ringtone, notification or alarm sound
	 * respectively. -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * The index of the track waiting to be set as a ringtone,
	 * or -1 if there is none.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast. It is created on first use, and later messages only replace
	 * its text.
	 */
	private Toast toast = null;

	/**
	 * Overwritten by applyThemeColors, which sets iconColor from the toolbar theme or the given
	 * highlight and derives contrastColor from it.
	 */
	private int iconColor = -536870913;
	private int contrastColor = -536870913;

	/**
	 * True when we are bound to the music player service.
	 */
	private boolean audioServiceBound = false;

	/**
	 * True while we are waiting for the bind to the music player service.
	 */
	private boolean audioServiceBinding = false;

	/**
	 * Each flag gates both adding its context menu entry in onCreateItemContextMenu and acting on
	 * that entry in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * Toggled by the blinker to flash the current time while paused.
	 */
	private boolean timeShown = false;

	/**
	 * Created while the activity is constructed, so it posts onto the main thread's looper.
	 * showTrackInfo and onPrepareDialog use it to run dialog work there.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * This is the index of the track that we should immediately start
	 * playing once the playlist is loaded.
	 */
	private int autoPlayTrack = -1;

	/**
	 * This is our ServiceConnection object we use to bind to the
	 * service that actually plays the music.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs on each (re)bind. It first refreshes the controls, then reconciles the player's
		// playlist with ours, then consumes any pending auto-play request.
		@Override
		public final void onServiceConnected(ComponentName name,
			IBinder binder)
		{
			// The binder is cast to ServiceBinder and its serviceReference resolved; the null
			// checks that follow allow for get() returning null.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioServiceBound = true;
			refreshPlaybackUi();

			/* Try to re-sync the blinker if necessary. */
			if (audioService != null && isPlaylistPlaying() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinker();
			}

			// Three cases: the player holds a non-empty playlist that isSameAs ours, so we adopt
			// its instance; it holds none or an empty one, so we give it ours; or it holds a
			// different playlist, which is left playing untouched.
			if (playlist != null && audioService != null)
			{
				Playlist aplaylist = audioService.getPlaylist();
				if (aplaylist != null && aplaylist.size() != 0)
				{
					if (playlist.isSameAs(aplaylist))
					{
						playlist = aplaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Make sure our adapter has the right playlist.
						AudioListAdapter adapter = (AudioListAdapter)recyclerView
							.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(aplaylist);
					}
				}
				else
				{
					// The audio service has no playlist, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// autoPlayTrack comes from the launching intent. The track is played only if the
				// player is stopped, or paused on another playlist, but the request is consumed in
				// every case. For example, AutoPlayTrack 2 arriving while the player is paused on
				// this same playlist resets to -1 without playing.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					playFirstTrack = false;
					// Returning here skips playFirstTrack, so an explicit auto-play track takes
					// precedence over starting track 0.
					return;
				}

				// Unlike refreshList, this path starts track 0 without checking whether the player
				// is stopped or paused.
				if (playFirstTrack)
				{
					playTrack(0);
					playFirstTrack = false;
				}
			}

			return;
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Clears the flag that onStart, playTrack and onStop check before binding or
			// unbinding.
			audioServiceBound = false;
			return;
		}
	};

	/**
	 * The ServiceConnection object we use to bind to the audio cache
	 * service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name,
			IBinder binder)
		{
			// After the cache service connects, it merges entries from the shared cache file
			// before switching to this activity's own cache file, and only then are item states
			// re-synced.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.mergeFrom("audio_cache.dat");
			audioCacheService.setCacheFile("Radio83053_cache.dat");
			updateCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// With audioCacheService null, cachedFileExists returns false and the cache menu
			// actions fall back to starting AudioCacheService with intents.
			audioCacheService = null;

			/* Reset the reference so we don't accidentally use the retained session. */
			cacheRef = null;

			return;
		}
	};

	/**
	 * Flashes the current time view on and off while playback is paused.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		// Each tick shows or hides the time view according to timeShown and then flips it, so
		// successive ticks alternate visible and invisible.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (timeShown)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				timeShown = !timeShown;
			}
		}
	});

	/**
	 * Updates the current time label and seekbar once a second while the
	 * player is playing music.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		// Reschedules itself every 1000 ms for as long as the player reports isPlaying, and stops
		// on the first tick after playback stops. A position of -1 means the player has none and
		// is shown as "0:00".
		@Override
		public final void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int position = audioService.getPosition();

				if (position != -1)
				{
					seekBar.setProgress(position);
					String timeString = TimeFormatter.format(position);
					setCurrentTime(timeString);
				}
				else
				{
					seekBar.setProgress(position);
					String timeString = "0:00";
					setCurrentTime(timeString);
				}

				// Posting through a view queues the runnable on the UI thread; without the
				// isPlaying check the updater would keep running after a pause or stop.
				if (audioService.isPlaying())
				{
					// Schedule the seek bar to be updated again in one second:
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				// With no seek bar in the layout only the time label is updated, and the time
				// view's own queue carries the next tick.
				int position = audioService.getPosition();

				if (position != -1)
				{
					String timeString = TimeFormatter.format(position);
					setCurrentTime(timeString);
				}
				else
				{
					String timeString = "0:00";
					setCurrentTime(timeString);
				}

				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}

			return;
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action))
			{
			}

			return;
		}
	}

	/**
	 * Receives the broadcasts of the playlist manager service.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the new playlist,
		 * NOT_LOADED falls back to expanding from resources, and ERROR may end the refresh
		 * animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.Radio83053.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// Computed against the old playlist before it is replaced: true when the player
				// has no playlist or holds one that isSameAs ours, in which case the new list may
				// be handed over below.
				boolean restoreofstate = (audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));

				// A loaded playlist starts with the stored repeat mode (off when none is stored)
				// and with the shuffle mode from getPlayMode.
				String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a constant;
				// setRepeatMode writes mode.name(), which keeps the stored value valid.
				Playlist.RepeatMode rplaymode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode splaymode = getPlayMode();

				// The loaded playlist is passed through a static slot on the manager rather than
				// in the intent. savePlaylist and expandPlaylist fill that same slot before
				// starting the service.
				Playlist pPlist = Radio83053_PlaylistManager
					.getLoadedPlaylist();

				if (pPlist != null)
				{
					playlist = pPlist;

					playlist.repeatMode = rplaymode;
					playlist.shuffleMode = splaymode;

					// syncServicePlaylist leaves a player playlist that is not isSameAs the new
					// one untouched. The restoreofstate branch below still hands the new list over
					// when the player had none or held our previous one.
					syncServicePlaylist(playlist);

					refreshList();

					// Writes the playlist back, now carrying the repeat and shuffle modes applied
					// just above.
					savePlaylist();

					if (restoreofstate)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					/* Try to re-sync the blinker if necessary. */
					if (audioService != null && isPlaylistPlaying() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinker();
					}
				}
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio83053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// No usable saved playlist, so it is rebuilt from the track resources, and the
				// refresh animation starts.
				expandPlaylist();
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio83053.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Same installation steps as PLAYLIST_LOADED but without savePlaylist, since
				// expandPlaylist already asks for SAVE_AFTER_EXPANDING. The refresh animation is
				// stopped even when no playlist came back.
				boolean restoreofstate = (audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));

				String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode rplaymode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode splaymode = getPlayMode();

				Playlist pPlist = Radio83053_PlaylistManager
					.getLoadedPlaylist();

				if (pPlist != null)
				{
					playlist = pPlist;

					playlist.repeatMode = rplaymode;
					playlist.shuffleMode = splaymode;

					syncServicePlaylist(playlist);

					refreshList();

					if (restoreofstate)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio83053.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio83053.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				// Get the status from the playlist manager service.
				String statusString = intent.getStringExtra(
					"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// valueOf throws for a status string that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(
						statusString);

					switch (status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					// Only an expansion failure ends the refresh animation, because expandPlaylist
					// is what starts it.
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}

			return;
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			return;
		}
	}

	/**
	 * Receives the broadcasts of the audio player and keeps the play
	 * controls in step with it.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		/**
		 * Keeps the buttons, title, time and blinker in step with the player. Broadcasts are
		 * ignored unless the player holds a playlist that isSameAs ours, so another playlist's
		 * playback does not disturb this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only react when the service is playing our playlist.
			if (!isPlaylistPlaying())
				return;

			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra(
					"com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

				// The STATE extra must be present and name a PlaybackState constant: valueOf
				// throws NullPointerException for null and IllegalArgumentException for an unknown
				// name.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
				// The pause button is shown as soon as preparation starts, and the progress
				// restarts at zero for the new track.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					showPlaying(true);
					stopBlinker();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;

				// The title is blanked unless it already reads no_track, so a stopped player shows
				// no stale track name.
				case Stopped:
					resetProgress();
					showPlaying(false);
					stopBlinker();
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				case Playing:
					refreshPlaybackUi();
					showPlaying(true);
					stopBlinker();
					break;

				// Paused shows the play button and starts flashing the time until the next
				// Preparing, Playing or Stopped state stops the blinker.
				case Paused:
					showPlaying(false);
					startBlinker();
					break;

				default:
					break;
				}

				// After every state change the list is redrawn and cache states are re-synced,
				// because CacheSyncTask mirrors the player's state onto the current item's cache
				// entry.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				updateCacheState();
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action))
			{
				// Seeks move both the bar and the label; without a seek bar in the layout only the
				// label is set.
				if (seekBar == null)
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				if (seekBar != null)
				{
					int position = intent.getIntExtra(
						"com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					return;
				}

				int position = intent.getIntExtra(
					"com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
				setCurrentTime(TimeFormatter.format(position));
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra(
					"com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");

				// An empty or missing text becomes no_track. A non-empty text arriving while the
				// player is stopped and the title is not no_track is blanked, so a late "now
				// playing" update cannot revive a stopped track's title.
				if (text != null && text.length() != 0)
				{
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
					text = getString(R.string.no_track);

				setTrackTitle(text);
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
			{
				// A missing message leaves the current title as it is.
				String message = intent.getStringExtra(
					"com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the
	 * cached files and the player.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		/**
		 * Set by updateCacheState before execute; doInBackground reads the playlist and both
		 * services through it.
		 */
		Radio83053 activity;

		/**
		 * Walks the playlist once and brings every item's cache entry in line with its file on
		 * disk and with the player. It returns true if any entry changed, which tells
		 * onPostExecute whether to redraw the list.
		 */
		@Override
		protected final Object doInBackground(Object[] args)
		{
			// This runs on a worker thread. It works on the playlist and services taken here at its
			// start, which the main thread may replace or null meanwhile.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			AudioCacheService cache = activity.audioCacheService;
			boolean changed = false;

			if (playlist != null && cache != null)
			{
				// Read once per run, so a network change during the walk takes effect on the next
				// run.
				boolean wifi = NetworkState.isWifi();

				if (audioService != null)
				{
					// current is whether the player holds this playlist. Otherwise citem is an
					// empty item, so sequential stays false for every entry.
					boolean current = playlist.isSameAs(
						audioService.getPlaylist());
					AudioItem citem = current ? audioService.getCurrentItem()
						: AudioItem.empty();

					int top = playlist.size();
					for (int index = 0; index < top && !isCancelled(); index++)
					{
						AudioItem item = playlist.getItem(index);
						if (item == null)
							continue;

						String fromUri = item.uri;
						boolean sequential = item.isSameAs(citem);

						// Only entries the cache already knows are reconciled; items without an
						// entry are skipped here apart from the player mirroring below.
						if (cache.contains(fromUri))
						{
							CacheItem cacheItem =
								cache.getItem(fromUri);

							// A cached entry is uncached if its file is gone.
							if (cacheItem.cached)
							{
								/* The local file is gone, so invalidate the cache entry. */
								if (!activity.cachedFileExists(cacheItem.fileName))
								{
									cache.setDownloaded(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A finished download either becomes cached, if its file exists,
								// or falls back to NONE.
								if (activity.cachedFileExists(cacheItem.fileName))
									cache.setDownloaded(fromUri, true);
								else
									cache.setState(fromUri, CacheItem.CacheState.NONE);

								changed = true;
							}

							// Queued entries are downloaded only on wifi and only when
							// downloadable and not a live stream. A PLAYING or STREAMING mark left
							// on an item the player is not on is reset to STOPPED.
							CacheItem.CacheState cstate = cacheItem.state;
							if (wifi && cstate == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									cache.download(item.uri);
							}
							else if ((cstate == CacheItem.CacheState.PLAYING ||
								cstate == CacheItem.CacheState.STREAMING) && (!current || !sequential))
							{
								cache.setState(fromUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						/* Mirror the player's state on the item it is playing. */
						if (current && sequential)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
									cache.setState(fromUri, CacheItem.CacheState.STREAMING);
								else
									cache.setState(fromUri, CacheItem.CacheState.PLAYING);
							}
							else
							{
								// When the player is neither playing nor paused, the item's entry
								// is left alone and the change flag is not set.
								if (!audioService.isPaused())
									continue;

								cache.setState(fromUri, CacheItem.CacheState.PAUSED);
							}

							changed = true;
						}
					}
				}
				else
				{
					// Without a player only file existence is reconciled: cached entries whose
					// file is gone are unmarked, and DOWNLOADED entries become cached or fall back
					// to NONE.
					int top = playlist.size();
					for (int index = 0; index < top && !isCancelled(); index++)
					{
						AudioItem item = playlist.getItem(index);
						if (item == null)
							continue;

						String fromUri = item.uri;

						if (cache.contains(fromUri))
						{
							CacheItem cacheItem =
								cache.getItem(fromUri);

							if (cacheItem.cached)
							{
								if (activity.cachedFileExists(cacheItem.fileName))
									continue;

								cache.setDownloaded(fromUri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (activity.cachedFileExists(cacheItem.fileName))
									cache.setDownloaded(fromUri, true);
								else
									cache.setState(fromUri, CacheItem.CacheState.NONE);
							}

							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
			return;
		}

		/**
		 * Runs on the UI thread. It redraws only when the run changed something and was not
		 * cancelled; for example, one missing cached file yields true and a single
		 * notifyDataSetChanged.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter =
					activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			return;
		}
	}

	/**
	 * Builds the "listening to" text for an audio item from its title,
	 * its artist, album and year, and its link if it should be shared.
	 */
	private String getListeningToText(AudioItem item)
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
					String details = title + " (";

					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (!hasAlbum)
					{
						if (hasYear)
							details = details + year;
					}
					else
					{
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}

					title = details + ")";
				}

				if (item.hasShareableUri())
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				else
					text = title;
			}
			else
			{
				// With no title, the uri alone is used. With neither, an empty string is
				// returned.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}

		// A non-empty text is wrapped in the listening_to string resource.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Sets a ringtone after making sure we have the
	 * WRITE_EXTERNAL_STORAGE permission, asking for it if needed.
	 * @param type One of 1, 2, or 3. 1 means we're setting a ringtone,
	 * 2 a notification sound, and 3 an alarm sound.
	 * @param index The index of the audio item we're setting.
	 */
	private void saveAudioWithPermission(int type, int index)
	{
		// Saves parameters in case we need to set the ringtone after the
		// user grants the permission request.
		pendingRingtoneType = type;
		// Both pending values are stored first because the permission result arrives later in
		// onRequestPermissionsResult, which reads pendingTrackIndex. The request code passed to
		// requestPermissions is the type, which maps 1, 2 and 3 back to ringtone, notification and
		// alarm.
		pendingTrackIndex = index;
		if (ContextCompat
			.checkSelfPermission(
				this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED)
		{
			// Explain why we want the permission if we should.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The rationale dialog's OK sends the request with pendingRingtoneType as its
				// code; Cancel or dismissing clears both pending values.
				showConfirmDialog(
					getString(
						R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface di, int id)
						{
							switch (id)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Radio83053.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}

							return;
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface di)
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							return;
						}
					});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
				new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
				type);
			return;
		}

		// Permission already held: the ringtone is set right away. A type outside 1 to 3 sets
		// nothing, but the pending values are still cleared.
		switch (type)
		{
		case 1:
			startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;

		return;
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 * @param maxAge The maximum age of the saved playlist in milliseconds.
	 */
	private void loadPlaylist(long maxAge)
	{
		// PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts
		// for this action, the latter by expanding from resources.
		Intent loadIntent = new Intent(
			"com.seltetra.radios.de.elsalvador.Radio83053.PlaylistManager.action.LOAD",
			null, this, Radio83053_PlaylistManager.class);
		loadIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
			"Radio83053_playlist.json");
		loadIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
		startService(loadIntent);
	}

	/**
	 * Shows the track info dialog for the given item.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// We've got the information, so get rid of the dialog:
		infoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(
				new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String title;
					String shoutcast;

					// The identity test against TrackInfo2.empty() treats that sentinel the same
					// as null, meaning no stream info was found.
					if (info != null && info != TrackInfo2.empty())
					{
						String crlf = System.getProperty("line.separator");

						// A non-empty song title goes below the item title after a blank line, for
						// example "Station" then an empty line then "Song".
						if (info.getSongTitle().length() > 0)
							title = item.title + crlf + crlf +
								info.getSongTitle();
						else
							title = item.title;

						// Status, listeners and bitrate of the stream.
						StringBuilder buffer = new StringBuilder();

						// A non-zero status shows online. The listener and bitrate lines follow,
						// one per line, separated by the system line separator.
						int resId = (info.status != 0) ? R.string.metadata_status_online
							: R.string.metadata_status_offline;

						buffer.append(getString(resId));
						buffer.append(crlf);
						buffer.append(getString(R.string
							.metadata_current_listeners, info.currentListeners,
							info.uniqueListeners));
						buffer.append(crlf);
						buffer.append(getString(R.string
							.metadata_peak_listeners, info.peakListeners));
						buffer.append(crlf);
						buffer.append(getString(R.string
							.metadata_max_listeners, info.maxListeners));
						buffer.append(crlf);
						buffer.append(getString(R.string
							.metadata_bitrate, info.bitrate));
						shoutcast = buffer.toString();
					}
					else
					{
						title = item.title;
						shoutcast = "";
					}

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);
					// A live stream that returned no info has its uri remembered, so the next
					// request for it goes straight to an empty dialog without a fetch.
					if (isNewBadHtml(item.uri) && item.type.isLiveStream()
						&& (info == null || info == TrackInfo2.empty()))
						lastBadHtml = item.uri;

					return;
				}
			});
		}
	}

	/**
	 * Applies the mode to our playlist and the player's, then persists its name under
	 * PLAYLIST_MODE, the first place getPlayMode looks. commit writes synchronously before
	 * returning.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist aplaylist;
		if (audioService != null)
			aplaylist = audioService.getPlaylist();
		else
			aplaylist = null;

		if (aplaylist != null)
			aplaylist.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Unlike shuffle, the player is updated through setRepeatMode. The name stored under
	 * REPEAT_MODE is applied to every playlist that PlaylistManagerReceiver installs.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * One click listener serves both buttons and tells them apart by BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE. Back or an outside touch reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Shows the pause button while our playlist is playing and the play
	 * button otherwise.
	 */
	private void showPlaying(boolean playing)
	{
		// The pause button shows only when playing is requested and the player holds our playlist;
		// every other combination shows play.
		boolean showPause = playing && isPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is unbound or the path is null or empty; otherwise the service
	 * maps the name to a file path, which is checked on disk.
	 */
	private boolean cachedFileExists(String path)
	{
		AudioCacheService cache = audioCacheService;
		return cache != null && path != null && path.length() > 0 &&
			new File(cache.getFilePath(path)).exists();
	}

	/**
	 * True for any non-null uri other than the last failed one; a null uri counts as already
	 * failed, so onPrepareDialog shows empty info for it.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Asks the user to let us change the system settings so that we
	 * can set a ringtone.
	 */
	private void requestWriteSettings(int type, int index)
	{
		// Pending values are kept until the system settings screen returns through
		// onActivityResult with request code 50; Cancel or dismissing clears them.
		pendingRingtoneType = type;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface di, int id)
				{
					switch (id)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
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
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface di)
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track when it is already playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Example: the player's list has current index 3 pointing at its current item X, so index
		// 3 is copied to the new list if valid there. If index 3 no longer matches X, X is looked
		// up by item and then by uri, and -1 leaves the new list's index unchanged.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist aplaylist = audioService.getPlaylist();
		if (aplaylist != null)
		{
			Playlist.isLoggingEnabled();

			// If the service already holds the new playlist object, its index is kept as
			// is. Otherwise the current track is carried over only when the service's list isSame
			// as the new one, and a foreign playlist is left untouched.
			if (aplaylist != newPlaylist)
			{
				// A playlist that is not isSameAs the new one belongs to something else and is
				// left in the player.
				if (!aplaylist.isSameAs(newPlaylist))
					return;

				int trackIndex = aplaylist.getCurrentIndex();
				if (trackIndex == -1 ||
					!AudioItem.areSame(aplaylist.getItem(trackIndex), audioService.getCurrentItem()))
				{
					AudioItem citem = audioService.getCurrentItem();
					if (citem != null)
					{
						trackIndex = newPlaylist.indexOf(citem);
						if (trackIndex == -1)
							trackIndex = newPlaylist.indexOfUri(citem.uri);
					}
					else
						trackIndex = -1;
				}

				if (newPlaylist.isValidIndex(trackIndex))
					newPlaylist.setCurrentIndex(trackIndex);
			}

			// Copied from the player even when it already holds this very object, so the list
			// reflects the live playback state.
			newPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the current theme colors to the music controls.
	 * @param highlight The color to highlight with. Pass -1 to take the
	 * icon color of the toolbar theme.
	 */
	private void applyThemeColors(int highlight)
	{
		// -1 means no highlight was given, so the toolbar theme's text color is used; without a
		// toolbar theme the previous iconColor stays.
		if (highlight == -1)
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (themeResId != 0)
				this.iconColor = ThemeUtils.getTextColor(
					ThemeUtils.getThemedContext(this, themeResId));
		}
		else
			this.iconColor = highlight;

		this.contrastColor = iconColor;

		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (themeResId != 0)
		{
			contrastColor = ThemeUtils.getAccentColor(
				ThemeUtils.getThemedContext(this, themeResId), iconColor);
		}

		ImageView playImage = (ImageView)findViewById
			(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(iconColor,
				PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById
			(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(iconColor,
				PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById
			(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(iconColor);

		TextView currentTime = (TextView)findViewById
			(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(iconColor);

		ImageView stopImage = (ImageView)findViewById(R.id.stop);

		if (stopImage != null)
		{
			stopImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		return;
	}

	private void startSetRingtone(int index, int ringtoneType)
	{
		// Checks in order: external storage mounted, a playlist exists, the index is valid, the
		// item is not a live stream, and a phone is present for ringtones. Each failure shows a
		// long toast; for example, on a device without a phone an alarm is allowed but a ringtone
		// is refused.
		if (Environment.MEDIA_MOUNTED
			.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						Intent ringtoneIntent = new Intent(this,
							SetRingtoneService.class);
						ringtoneIntent.putExtra(
							"com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM",
							item);
						ringtoneIntent.putExtra(
							"com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						ringtoneIntent.putExtra(
							"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(ringtoneIntent);
					}
					else
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_ringtone_on_wifi),
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this,
						getString(R.string.error_could_not_get_selected_item),
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
					getString(R.string.error_no_playlist),
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// External storage is not mounted, unavailable or
			// read only.
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}

		return;
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Start the music player service and make it play the track we
	 * want to play.
	 * @param trackIndex The index of the track to play.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem
			(trackIndex) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());

			playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
				trackIndex);

			startService(playIntent);

			// Clearing the cached view makes refreshPlaybackUi, which sets the title only when
			// trackTitleView is null, show the new track's title.
			trackTitleView = null;

			// When not bound yet, the same play intent is used to bind; onServiceConnected then
			// refreshes the controls, so the refresh below is skipped.
			if (!audioServiceBound)
			{
				audioServiceBinding = true;

				bindService(playIntent,
					audioConnection,
					Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}

		return;
	}

	/**
	 * Display the now playing text on the activity.
	 */
	private void setTrackTitle(String title)
	{
		// statusText is saved in the instance state and restored into the title in onCreate.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById
				(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);

		return;
	}

	/**
	 * Get the string from string.xml depending on what type we are setting.
	 * @param type The type of the ringtone.
	 * @return The type's human readable name.
	 */
	private String getRingtoneTypeName(int type)
	{
		int titleId;

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			titleId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			titleId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			titleId = R.string.alarm_sound;
			break;

		default:
			// Only the three RingtoneManager types are valid; callers pass one of them.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(titleId);
	}

	/**
	 * Get the analytics event name for the current activity.
	 */
	private static String getAnalyticsEventName()
	{
		// Lower-casing "Radio" gives "radio", so the result is "radio_event".
		String eventName = "Radio".toLowerCase() +
			"_event";

		return eventName;
	}

	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
			"com.seltetra.radios.de.elsalvador.Radio83053.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio83053_PlaylistManager.class);

		// This placeholder playlist is published through setLoadedPlaylist before the EXPAND
		// action starts, and the track resource array ids travel in the intent.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

		playlistExpander.path = "Radio83053/radio_playlist_416339_432666_83053";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlayMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();

		Radio83053_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

		expandIntent.putExtra(
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio83053_track_files);

		expandIntent.putExtra(
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio83053_track_titles);

		expandIntent.putExtra(
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio83053_track_descriptions);

		expandIntent.putExtra(
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio83053_track_types);

		expandIntent.putExtra(
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
			"Radio83053_playlist.json");
		// The EXPANDED handler does not save, so saving is requested here as part of the
		// expansion.
		expandIntent.putExtra(
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(expandIntent);
		startRefreshAnimation();

		return;
	}

	/**
	 * Call this when we want to refresh the list view. It sets up
	 * the adapter, restores the list position and starts any pending
	 * automatic playback.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once and afterwards only given the new playlist, so the list
		// keeps its adapter across refreshes.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new AudioListAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio83053));
		}
		else
		{
			AudioListAdapter adapter =
				(AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		updateCacheState();

		// Uses the activity-private preferences that saveListState writes, which are separate from
		// the shared file read by getPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (playlist != null && audioService != null)
		{
			// Example: autoPlayTrack 4 with the player stopped plays track 4; with the player
			// paused on this same playlist nothing is played, but the request is still cleared.
			if (autoPlayTrack >= 0)
			{
				boolean restoreofstate = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !restoreofstate))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// Without an auto-play track or a playFirstTrack request, the list refresh ends
				// here.
				if (!playFirstTrack)
					return;

				boolean restoreofstate = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !restoreofstate))
				{
					playTrack(0);
				}
			}

			playFirstTrack = false;
		}

		return;
	}

	private SharedPreferences getPrefs()
	{
		// Repeat and shuffle modes live in this named preferences file, while the list position
		// uses the activity-private preferences.
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Get the shuffle mode. The stored mode comes first; without one, if we
	 * have a play list we get the mode from it, otherwise from the player service.
	 * @return The shuffle mode for this activity.
	 */
	private Playlist.ShuffleMode getPlayMode()
	{
		// Order: the stored PLAYLIST_MODE name, then our playlist's mode, then the player's, and
		// finally SEQUENTIAL. valueOf throws for a stored name that is not a ShuffleMode constant.
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row; NO_POSITION, for instance with an empty list, is
			// stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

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
	 * @return True if the audio service is playing our playlist.
	 */
	private boolean isPlaylistPlaying()
	{
		// "Playing" here only means the player holds a playlist isSameAs ours, whatever its
		// playback state.
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	private void stopBlinker()
	{
		// Forces the time visible again, so stopping mid-blink never leaves it hidden.
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings()
	{
		// Below Android M there is no separate write-settings grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
		// none.
		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Starts the refresh animation, or remembers to start it once the
	 * refresh menu item exists.
	 */
	private void startRefreshAnimation()
	{
		// Expanding the refresh item's action view shows the animation. Without the item the
		// request is kept in startProgressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		// The pending flag is cleared even when there is no menu item, so a later menu creation
		// does not start the animation.
		startProgressWhenReady = false;
	}

	/**
	 * Brings the track title, time and play controls up to date with
	 * the audio service.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlaylistPlaying())
		{
			// With an active player the title is set only when the cached view is null, and the
			// time comes from the player's position; -1 shows "0:00".
			if (audioService.isActive())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

				// The once-a-second updater is started here only while playing. A second call
				// while playing replaces the pending update.
				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Removing before posting keeps a single updater chain, even when this is
					// called repeatedly while playing.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
				setCurrentTime("0:00");

			showPlaying(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
			"com.seltetra.radios.de.elsalvador.Radio83053.PlaylistManager.action.SAVE",
			null, this, Radio83053_PlaylistManager.class);
		saveIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
			"Radio83053_playlist.json");
		// The playlist is published through the manager's static slot before the SAVE action
		// starts.
		Radio83053_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	private void startBlinker()
	{
		if (timeBlinker != null)
			timeBlinker.start();
	}

	/********************************************************
	 * AudioListAdapter listener methods
	 ********************************************************/
	@Override
	public final void onItemClick(int index)
	{
		// Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (index < 0)
			return;

		playTrack(index);

		String eventName = getAnalyticsEventName();
		String playType = getActivityTitleForAnalytics();
		return;
	}

	/**
	 * Fills the context menu of a track in the playlist.
	 * @param menu The menu to populate.
	 * @param index The index of the item for which we are
	 * creating this menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Nothing is added for a missing playlist or an out-of-range index. A null item gets the
		// generic header and no track info entry, though the other entries may still be added.
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(MENU_TRACK_INFO, index, Menu.NONE,
				R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry also requires a phone, matching the check in startSetRingtone.
		if (ringtoneAllowed && hasPhoneService())
		{
			menu.add(MENU_RING_TONE, index, Menu.NONE,
				R.string.audio_context_menu_ringtone);
		}

		if (notificationSoundAllowed)
		{
			menu.add(MENU_NOTIFICATION_SOUND, index,
				Menu.NONE,
				R.string.audio_context_menu_notification_sound);
		}

		if (alarmSoundAllowed)
		{
			menu.add(MENU_ALARM_SOUND, index,
				Menu.NONE,
				R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed)
		{
			menu.add(MENU_SHARE, index, Menu.NONE,
				R.string.audio_context_menu_share);
		}

		return;
	}

	/********************************************************
	 * AndromoActivity Methods
	 ********************************************************/
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio83053_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * @return True if this is a detail activity.
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * @return True if the parent activity of this activity is reachable.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return reachabilityHelper.isReachable(this, "material");
	}

	/**
	 * @return True if this activity has a toolbar enabled.
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system's write settings screen.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					saveAudioWithPermission(pendingRingtoneType, pendingTrackIndex);
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Our main initialization method.
	 * @param savedInstanceState Standard Android-style saved instance
	 * state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters here: the control stub is inflated before the buttons are looked up, and
		// recyclerView is set up before any playlist path calls refreshList.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio83053_activity_title);

		// Inflate the music player controls.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			// An inflate that yields no view hides the stub.
			if (musicControls.inflate() == null)
				musicControls.setVisibility(View.GONE);
		}

		ImageButton button;

		if (playButton == null)
		{
			button = (ImageButton)findViewById(R.id.play);
			playButton = button;
		}
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
		{
			button = (ImageButton)findViewById(R.id.pause);
			pauseButton = button;
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
		{
			button = (ImageButton)findViewById(R.id.stop);
			stopButton = button;
		}
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// stationId feeds the share text fallback when no track text is available.
		if (stationId == -1)
			stationId = StationNames.getDefaultIndex(this);

		// Restore state if the activity is being restored.
		boolean trackInfoShowing = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(
				"ShowingTrackInfo");

			// "LastBad7Html" must match the key written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(
				"GettingTrackInfo");

			// A lookup that was pending when the state was saved counts like a showing dialog when
			// picking the playlist's max age below.
			trackInfoShowing = (trackInfoItem != null);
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
			startProgressWhenReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent srcIntent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so recreation after rotation does not start the
		// track again.
		if (srcIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = srcIntent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = srcIntent.getBooleanExtra("fromNotification", false);
		}

		playFirstTrack = false;

		// Skipped while the manager is already loading; in that case the pending broadcasts
		// install the playlist instead.
		if (!Radio83053_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio83053_track_types, R.array.Radio83053_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge;
				// 86400000 ms is 24 hours, used normally; 0 is passed when the track info dialog
				// was showing or a lookup was pending.
				if (!showingTrackInfo && !trackInfoShowing)
					maxAge = 86400000L;
				else
					maxAge = 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// Non-expandable resources are turned into the playlist right here, with no
				// manager round trip.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

				playlistExpander.path = "Radio83053/radio_playlist_416339_432666_83053";
				playlistExpander = playlistExpander.fromResources(this,
					R.array.Radio83053_track_files, R.array.Radio83053_track_titles,
					R.array.Radio83053_track_descriptions, R.array.Radio83053_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getPlayMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = getClass().getName();

				playlist = playlistExpander.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh launch during a load, the refresh item is still needed if the resources
			// are expandable; after recreation the saved flags already hold this.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio83053_track_types,
					R.array.Radio83053_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Radio83053_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById
			(R.id.contentAdLayout));

		// Remember the rotation of the device.
		Display display =
			((WindowManager)getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// -1 takes the icon color from the toolbar theme until onToolbarSwatchReady supplies one.
		applyThemeColors(-1);

		return;
	}

	/**
	 * Handles the clicks on the music player buttons.
	 * @param view The view on which the click event
	 * happened.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			// Play needs a bound player. It resumes at the playlist's current index, or 0 without
			// a playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
				playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				String eventName = getAnalyticsEventName();
				String playType = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService
					.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService
					.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// While the player holds our playlist, previous and next go to it; otherwise only our
			// playlist's cursor moves and the list is redrawn.
			if (isPlaylistPlaying())
			{
				Intent previousIntent = new Intent(audioService
					.getPreviousAction(), null, this, audioService.getClass());
				startService(previousIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this,
						getString(R.string.error_no_playlist),
						Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent nextIntent = new Intent(audioService
					.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this,
						getString(R.string.error_no_playlist),
						Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Flip the shuffle mode.
			Playlist.ShuffleMode mode = getPlayMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when there
			// is no playlist.
			Playlist.RepeatMode mode =
				playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (mode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}

		return;
	}

	/********************************************************
	 * ANDROID LIFECYCLE CALLBACK METHODS
	 ********************************************************/
	@Override
	protected void onResume()
	{
		super.onResume();

		return;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position is saved on every pause, so refreshList can restore it later.
		saveListState();

		retainingInstance = false;

		return;
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the lookup here keeps a late result from posting a dialog for a destroyed
		// activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;

		// Stops the blinker and drops the player reference; unbinding already happened in onStop.
		timeBlinker.stop();
		audioService = null;

		super.onDestroy();

		return;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this,
			(LinearLayout)findViewById
			(R.id.contentAdLayout));
		return;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible)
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

		// The refresh item is kept only for expandable playlists, and a request made earlier, for
		// example during onCreate, is replayed once the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handle selections of items in the action bar.
	 * @param item The menu item that was clicked.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled ids return true. The two shuffle items leave processed false, so they are also
		// offered to super after changing the mode.
		int id = item.getItemId();
		boolean processed = false;

		if (id == R.id.goto_current_track)
		{
			Toast.makeText(this,
				getString(R.string.no_current_track),
				Toast.LENGTH_LONG).show();
			processed = true;
		}
		else if (id == R.id.refresh)
		{
			processed = true;

			saveListState();

			expandPlaylist();

			String eventName = getAnalyticsEventName();
			String playType = getActivityTitleForAnalytics();
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
		}
		else if (id == R.id.share)
		{
			processed = true;

			String bodyText = "";

			// Example: with an active player showing "Song" and a shareable uri u, the text is
			// listening_to("Song") + " u". Without a player the current playlist item is used, and
			// an empty result falls back to the station name.
			if (audioService != null && audioService.isActive())
			{
				String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track)))
				{
					bodyText = getString(R.string.listening_to, title);
				}

				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null && playingItem.hasShareableUri())
				{
					if (bodyText.length() > 0)
						bodyText += " ";

					bodyText += playingItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				bodyText = getListeningToText(playlist.getCurrentItem());
			}

			if (bodyText.length() == 0)
			{
				bodyText = getString(R.string.listening_to,
					StationNames.getName(this, stationId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, bodyText);

			startActivity(intent);
		}
		else if (id == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.stop)
		{
			processed = true;
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService
					.getStopAction(), null, this, audioService.getClass());

				startService(stopIntent);
			}
		}

		if (!processed)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}
		else
		{
			return true;
		}

		return false;
	}

	/**
	 * Handle an item being selected in a track's context menu.
	 * @param item The menu item that was selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index set in onCreateItemContextMenu, and the group id picks
		// the action. Cases that break without returning still reach the return true after the
		// switch.
		int selectedIndex = item.getItemId();

		if (selectedIndex != -1)
		{
			int menuIndex = item.getGroupId();

			switch (menuIndex)
			{
			// The item is recorded before showDialog so that onPrepareDialog can start the lookup
			// for it.
			case MENU_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedIndex);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;

			case MENU_RING_TONE:
				if (ringtoneAllowed)
				{
					// Write settings are checked first; only then does saveAudioWithPermission
					// check storage permission.
					if (canWriteSettings())
						saveAudioWithPermission(1, selectedIndex);
					else
						requestWriteSettings(1, selectedIndex);

					return true;
				}
				break;

			case MENU_NOTIFICATION_SOUND:
				if (notificationSoundAllowed)
				{
					if (canWriteSettings())
						saveAudioWithPermission(2, selectedIndex);
					else
						requestWriteSettings(2, selectedIndex);

					return true;
				}
				break;

			case MENU_ALARM_SOUND:
				if (alarmSoundAllowed)
				{
					if (canWriteSettings())
						saveAudioWithPermission(3, selectedIndex);
					else
						requestWriteSettings(3, selectedIndex);

					return true;
				}
				break;

			case MENU_SHARE:
				if (shareAllowed)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null)
						{
							String message = getListeningToText(audioItem);

							if (message.length() == 0)
								message = getString(R.string.listening_to,
									StationNames.getName(this, stationId));

							intent = new Intent(
								Intent.ACTION_SEND);

							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			// The play intent is wrapped in a PendingIntent and handed to the download, so
			// playback of the track can start from the cache side. It carries the playlist id and
			// a PendingIntent that reloads the playlist.
			case MENU_PLAY_CACHED:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Distinct request codes from IdGenerator keep the two PendingIntents
						// apart, since PendingIntents that differ only in their extras would
						// otherwise match.
						int requestCode = IdGenerator.next();

						Playlist aplaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent(
							"com.seltetra.radios.de.elsalvador.audio.action.PLAY", null,
							this, AudioService.class);
						playIntent.putExtra(
							"com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
							selectedIndex);
						playIntent.putExtra(
							"com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

						if (aplaylist != null)
						{
							playIntent.putExtra(
								"com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID",
								aplaylist.id);
						}

						playIntent.putExtra(
							"com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
							Radio83053_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE",
								title);
						}

						Intent getPlaylistIntent =
							Radio83053_PlaylistManager.createLoadIntent(this,
							"Radio83053_playlist.json");

						playIntent.putExtra(
							"com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(),
								getPlaylistIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this,
							requestCode,
							playIntent,
							0);

						if (pendingIntent != null)
						{
							// With the cache service bound the download is requested directly;
							// otherwise AudioCacheService is started with the same uri, AUTOPLAY
							// set and the PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.download(
									audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent(
									"com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
								downloadIntent.putExtra(
									"com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra(
									"com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
								downloadIntent.putExtra(
									"com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT",
									pendingIntent);
								startService(downloadIntent);
							}

							String eventName = getAnalyticsEventName();
							String playType = getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			case MENU_CACHE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Same split as above without autoplay: a direct call when bound, an
						// intent with AUTOPLAY false when not.
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri);
							return true;
						}

						Intent downloadIntent = new Intent(
							"com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(),
							AudioCacheService.class);
						downloadIntent.putExtra(
							"com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra(
							"com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;

			case MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(selectedIndex);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			case MENU_PLAY:
			case MENU_PLAY_TRACK:
			{
				playTrack(selectedIndex);

				String eventName = getAnalyticsEventName();
				String playType = getActivityTitleForAnalytics();
				return true;
			}

			case MENU_PAUSE:
				// Pause and stop act only when the player holds our playlist and the selected row
				// is its current track.
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(selectedIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService
						.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;

			case MENU_STOP:
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(selectedIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService
						.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;

			case MENU_RESET:
				if (audioService != null && playlist != null)
				{
					boolean processed = false;

					// For the current track playback is stopped first; in both cases the item's
					// count is reset to 0 through the cache service, and the list is redrawn.
					if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(selectedIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (audioCacheService != null)
							audioCacheService.setCount(playlist.getUri(selectedIndex), 0);

						processed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setCount(playlist.getUri(selectedIndex), 0);
						processed = true;
					}

					if (processed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case MENU_DELETE_CACHED:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedIndex);
					if (audioItem != null)
					{
						// Deletion is direct when the cache service is bound, otherwise through a
						// DELETE intent carrying the uri.
						if (audioCacheService != null)
						{
							audioCacheService.delete(audioItem.uri);
							return true;
						}

						Intent deleteIntent = new Intent(
							"com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null,
							getApplicationContext(),
							AudioCacheService.class);
						deleteIntent.putExtra(
							"com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Creates the track info and the progress dialogs.
	 * @param id The ID of the dialog to create.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Called by showDialog only when the dialog for an id does not exist yet; removeDialog
		// discards it, so the next showDialog builds it anew.
		Dialog dialog = null;
		Context context = this;

		switch (id)
		{
		case TRACK_INFO_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);

			trackInfoView = factory.inflate(R.layout
				.audio_track_info, null);

			dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					// Clearing showingTrackInfo lets onSaveInstanceState and onCreate know the
					// dialog is closed.
					@Override
					public final void onClick
						(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
						return;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
						return;
					}
				})
				.create();
			break;

		case GETTING_TRACK_INFO_DIALOG:
			dialog = new ProgressDialog(context);
			((ProgressDialog)dialog)
				.setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface
				.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog aborts the lookup and discards the dialog so
					// the next request starts fresh.
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}

					return;
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Fills the track info dialog, or starts fetching the track info
	 * for the progress dialog.
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog. TRACK_INFO_DIALOG fills the views from the trackInfo fields,
		// and GETTING_TRACK_INFO_DIALOG starts the lookup for trackInfoItem.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case TRACK_INFO_DIALOG:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(
						R.id.title_text);
					if (titleText != null)
						titleText.setText(trackInfoTitle != null && trackInfoTitle
							.length() > 0 ? trackInfoTitle :
								getString(R.string.track_has_no_title));

					View artistHeading =
						trackInfoView.findViewById(R.id.artist_heading);
					View artistLine =
						trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(
						R.id.artist_text);
					// Each block shows its heading, line and text only for a non-empty value; for
					// example, the empty artist that showTrackInfo sets hides all three artist
					// views.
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
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading =
						trackInfoView.findViewById(R.id.album_heading);
					View albumLine =
						trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(
						R.id.album_text);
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
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(
						R.id.year_text);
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
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading =
						trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine =
						trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText =
						(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading =
						trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine =
						trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)
						trackInfoView.findViewById(R.id.description_text);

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

							final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Restore the scroll position once the view is laid out.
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
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
			}

			break;

		case GETTING_TRACK_INFO_DIALOG:
			{
				final AudioItem item = trackInfoItem;

				if (item != null)
				{
					// Live streams use StreamInfoTask unless the uri already failed; the rest use
					// AssetInfoTask for assets and RemoteInfoTask otherwise.
					if (item.type.isLiveStream())
					{
						if (!isNewBadHtml(item.uri))
						{
							// We already failed on this stream.
							showTrackInfo(item, TrackInfo2.empty());
						}
						else
						{
							trackInfoItem = item;

							// Get the stream data.
							StreamInfoTask task = new StreamInfoTask(new Radio83053AudioLoadListener(this, item));
							infoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
					else
					{
						trackInfoItem = item;

						TrackInfoCallback callback = new Radio83053TrackInfoCallback(this, item);

						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							infoTask = task;
							try
							{
								String assetName;
								String subFolder = playlist != null ? playlist.folder : null;

								// Asset paths are prefixed with the playlist folder when it is
								// non-empty; folder "f" and uri "a.mp3" give "f/a.mp3".
								if (subFolder != null && !"".equals(subFolder))
									assetName = subFolder + "/" + item.uri;
								else
									assetName = item.uri;

								task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Radio83053ShowInfoRunnable(this, item));
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(callback);
							infoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Radio83053ErrorRunnable(this));
					}
				}

				break;
			}

		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		// The request code is the ringtone type passed by saveAudioWithPermission. A denial sets
		// nothing, and the pending values are cleared in every case.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists: EXPANDED status expands again, SAVED reloads with the 24-hour
		// max age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Radio83053_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag is cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Every key written here is read back in onCreate under the same name.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read from the live dialog view only while the dialog is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

	/**
	 * Binds the audio player service and registers our receivers.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on each start, so a changed preference applies when the activity returns.
		playerMode = PodcastPreferences.getPlayerType(this);

		// The two flags keep onStart from binding twice; onStop clears both after unbinding.
		if (!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;

			Intent audioIntent = new Intent(
				"com.seltetra.radios.de.elsalvador.audio.action.START",
				null, this, AudioService.class);
			audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		IntentFilter filter;

		// This makes the music player let us know what it is doing.
		if (audioServiceReceiver == null)
		{
			filter = new IntentFilter(
				"com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");

			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(
					audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			filter = new IntentFilter(
				"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(
					setRingtoneReceiver, filter);
			}
		}

		// This allows this activity to handle playlist loaded messages.
		if (playlistManagerReceiver == null)
		{
			filter = new IntentFilter(
				"com.seltetra.radios.de.elsalvador.Radio83053.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.seltetra.radios.de.elsalvador.Radio83053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.seltetra.radios.de.elsalvador.Radio83053.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.seltetra.radios.de.elsalvador.Radio83053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.seltetra.radios.de.elsalvador.Radio83053.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(
					playlistManagerReceiver, filter);
			}
		}

		// Shows the current player state right away, without waiting for the next broadcast.
		refreshPlaybackUi();

		return;
	}

	/**
	 * Saves the playlist, unbinds the audio service and unregisters our
	 * receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves only when no save is already running in the manager.
		if (playlistExpandable && !Radio83053_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind still in progress, so a later onStart starts a fresh bind.
		if (audioServiceBound || audioServiceBinding)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are looked up again after the next start, because the layout may have been
		// replaced meanwhile.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();

		return;
	}

	/**
	 * Colors the music controls to match the toolbar.
	 * @param primaryColor The primary swatch color from palette.
	 * @param iconColor The icon color to use on the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int iconColor)
	{
		// -1 means there is no primary color, so the controls' background is left as it is.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			/* Make the music player match the toolbar. */
			LinearLayout musicControls = (LinearLayout)findViewById
				(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		// An icon color of -1 falls back to the toolbar theme inside applyThemeColors.
		applyThemeColors(iconColor);

		return;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Inflates the layout whose ids onCreate and the controls look up.
		setContentView(R.layout.audio_main);
	}

	// The track info helpers (Radio83053TrackInfoCallback, Radio83053ShowInfoRunnable) call these while they fill the info dialog's fields
	void resetTrackInfo()
	{
		// Forget the info task
		infoTask = null;
	}

	/**
	 * Clearing the pending item stops onSaveInstanceState from saving it as a pending lookup.
	 */
	void prepareTrackInfoDialog()
	{
		// No lookup is pending any more
		trackInfoItem = null;
	}

	/**
	 * A new dialog starts scrolled to the top rather than at a restored position.
	 */
	void updateTrackInfoViews()
	{
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}

	// Runs the cache sync task again, in place of one still running
	private void updateCacheState()
	{
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, and its loop stops at
		// the next isCancelled check, so only the newest run redraws the list.
		if (cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		// The activity must be set before execute, because doInBackground reads its playlist and
		// services through it.
		cacheTask.activity = this;
		cacheTask.execute();
	}
}
