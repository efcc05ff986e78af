/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback by sending start-service intents to AudioService and AudioCacheService, both of
 * which it also binds. The playlist is built straight from resource arrays, or, when expandable,
 * is loaded or expanded by Radio197021_PlaylistManager, which answers through local broadcasts
 * handled by PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into button,
 * title and time updates. CacheSyncTask reconciles each track's cache state with the files on disk
 * and the service's playback, off the UI thread. Services are bound and receivers registered in
 * onStart and released in onStop, and track info dialogs use the showDialog and onPrepareDialog
 * pair, with their fields kept across recreation in the instance state bundle.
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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click, item-click and context-menu listener at once, so updateAdapter passes this
 * activity three times to the AudioListAdapter constructor.
 */
@SuppressWarnings({"ConstantConditions", "ConstantIfStatement"})
public class Radio197021 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	// Dialog ids passed to showDialog. onCreateDialog builds each dialog once and onPrepareDialog
	// fills it on every show. For the wait dialog, onPrepareDialog is also where the info lookup
	// starts.
	private static final int D_TRACK_INFO = 2;
	private static final int D_WAIT_FOR_TRACK_INFO = 3;

	// Static and shared by every instance. It is used only by isParentReachable.
	private static AndromoActivity.ActivityChecker sActivityHelper = new AndromoActivity.ActivityChecker();

	// -1 means no station chosen yet, and onCreate then takes StationNames.getDefaultIndex. The
	// share actions use this index for their fallback text.
	int stationIndex = -1;

	// =========================================================================
	// Inner and Anonymous Classes
	// =========================================================================

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Registered on the local broadcast manager in onStart for five playback actions and
	// unregistered in onStop, so it only updates this screen while the screen is started.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every event is dropped unless the service is bound and holds a playlist that
			// isSameAs this screen's playlist. Playback started from another screen therefore
			// never moves these controls.
			if (!isPlaylistPlaying())
				return;

			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action))
			{
				// The state extra must name an AudioService.PlaybackState constant. Enum.valueOf
				// throws IllegalArgumentException for an unknown name and NullPointerException
				// when the extra is missing.
				String state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				@SuppressWarnings("unused")
				int playerType = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Playing: refreshes the title and time from the service and shows the pause
					// button. The blink is stopped and the time is forced visible, because a blink
					// tick may have left it invisible.
					case Playing:
						updatePlaybackUi();
						updateControls(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Preparing marks a new track starting, so the seek bar and the time text go
					// back to zero before any position broadcast arrives.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updateControls(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					// Paused shows the play button and starts blinking the time as the paused cue.
					// Play, prepare or stop end the blink.
					case Paused:
						updateControls(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;

					// The seek bar is looked up again here because onStop clears the cached
					// reference.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updateControls(false);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is cleared only when it shows something other than the
						// no_track text, so a stopped screen does not keep a stale track name.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
				}

				// After every state change the list is redrawn and a new cache sync starts, so
				// each row's cache state follows playback. recyclerView is assumed to be set,
				// which onCreate does.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				updateCacheState();
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra feeds both the seek bar and TimeFormatter.format. A missing
				// extra counts as 0.
				if (seekBar == null)
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				if (seekBar != null)
				{
					int newPos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPos);
					setTimeText(TimeFormatter.format(newPos));
				}
				else
				{
					int newPos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(newPos));
				}
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// A missing or empty text shows the no_track string instead.
				String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// While the service is stopped, new text is blanked unless the title already
					// shows no_track. For example, with "Song A" shown, an incoming "Song B"
					// becomes "".
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title line. A null message leaves the title as it
				// was.
				String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}

	// doInBackground walks every playlist item the cache knows, corrects cache flags against the
	// files on disk, and, when the service is bound, marks the current item's playback state. It
	// returns whether anything changed, and onPostExecute redraws the list only in that case. The
	// task reads the activity's fields from a background thread.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, as updateCacheState does, because doInBackground reads the
		 * playlist and both services from it at once.
		 */
		Radio197021 radio;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean updated = false;
			Playlist playlist = radio.playlist;
			AudioCacheService cache = radio.audioCacheService;
			AudioService audioService = radio.audioService;
			if (playlist != null && cache != null)
			{
				// Queued downloads below start only when NetworkState reports Wi-Fi.
				boolean wifiOnly = NetworkState.isWifi();
				if (audioService != null)
				{
					// Without a match, nowPlaying is AudioItem.empty(), so no item counts as
					// current.
					boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem nowPlaying = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					// With a bound service, each item is also checked against the service's
					// current item, so playback states can be set and cleared.
					int count = playlist.size();
					for (int i = 0; i < count; i++)
					{
						// A cancel from updateCacheState or onStop ends the loop between items.
						// Changes already written to the cache stay.
						if (isCancelled())
							break;

						AudioItem ai = playlist.getItem(i);
						if (ai == null)
							continue;

						String uri = ai.uri;
						boolean isCurrent = ai.isSameAs(nowPlaying);

						// Only items the cache already holds are reconciled. Unknown uris are
						// skipped, except for the current-item marking further down.
						if (cache.contains(uri))
						{
							CacheItem ci = cache.getItem(uri);
							// An item flagged as cached whose file name is null or empty, or whose
							// file is missing, is flagged as not downloaded. For example, fileName
							// "" leaves localFileExists false, so setDownloaded(uri, false) runs.
							if (ci.cached)
							{
								boolean localFileExists = false;
								if (cache != null)
								{
									if (ci.fileName != null && ci.fileName.length() > 0)
									{
										String path = cache.getFilePath(ci.fileName);
										File f = new File(path);
										if (f.exists())
											localFileExists = true;
									}
								}
								if (!localFileExists)
								{
									cache.setDownloaded(uri, false);
									updated = true;
								}
							}
							else
							{
								// An item not flagged as cached but in state DOWNLOADED is settled
								// either way: an existing file sets the cached flag, and a missing
								// file resets the state to NONE. Both count as a change.
								if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean localFileExists = false;
									if (cache != null)
									{
										if (ci.fileName != null && ci.fileName.length() > 0)
										{
											String path = cache.getFilePath(ci.fileName);
											File f = new File(path);
											if (f.exists())
												localFileExists = true;
										}
									}

									if (localFileExists)
									{
										cache.setDownloaded(uri, true);
									}
									else
									{
										cache.setState(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}

							// QUEUED items start downloading only on Wi-Fi, and only if the item
							// is downloadable and not a live stream.
							CacheItem.CacheState state = ci.state;
							if (wifiOnly && state == CacheItem.CacheState.QUEUED)
							{
								if (ai.isDownloadable() && !ai.type.isLiveStream())
								{
									cache.download(ai.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								// A row left in PLAYING or STREAMING that is not the service's
								// current item of this playlist is reset to STOPPED.
								if (!isPlaylist || !isCurrent)
								{
									cache.setState(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}

						// The current item takes its state from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. A stopped service leaves the stored
						// state alone.
						if (isPlaylist && isCurrent)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									cache.setState(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									cache.setState(uri, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							}
							else if (audioService.isPaused())
							{
								cache.setState(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the disk checks run. Playback states are
					// left untouched.
					int count = playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						AudioItem ai = playlist.getItem(i);
						if (ai == null)
							continue;

						String uri = ai.uri;
						if (cache.contains(uri))
						{
							CacheItem ci = cache.getItem(uri);
							if (ci.cached)
							{
								boolean localFileExists = false;
								if (cache != null)
								{
									if (ci.fileName != null && ci.fileName.length() > 0)
									{
										String path = cache.getFilePath(ci.fileName);
										File f = new File(path);
										if (f.exists())
											localFileExists = true;
									}
								}
								if (!localFileExists)
								{
									cache.setDownloaded(uri, false);
									updated = true;
								}
							}
							else
							{
								if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean localFileExists = false;
									if (cache != null)
									{
										if (ci.fileName != null && ci.fileName.length() > 0)
										{
											String path = cache.getFilePath(ci.fileName);
											File f = new File(path);
											if (f.exists())
												localFileExists = true;
										}
									}

									if (localFileExists)
									{
										cache.setDownloaded(uri, true);
									}
									else
									{
										cache.setState(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = radio.audioCacheService;
			}
			// The Boolean carries the change flag to onPostExecute.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean result = (Boolean)o;
			// A cancelled task gets onCancelled rather than onPostExecute. The isCancelled check
			// also keeps a late result from redrawing the list.
			if (!isCancelled() && result)
			{
				if (radio.recyclerView != null)
				{
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Handles the playlist manager's replies. Loaded or expanded swaps in the shared playlist,
	// not-loaded starts an expansion, and an expansion error stops the refresh progress.
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// isPlaying is true when the service holds no playlist or the same one as this
				// screen. In that case the new playlist is handed to the service again below.
				boolean isPlaying = false;
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSameAs(playlist))
					{
						isPlaying = true;
					}
				}

				// Repeat mode is the stored one on a reload (OFF when none is stored). Shuffle mode
				// comes from getShuffleMode.
				String storedRepeatMode = getPlayerPreferences().getString("REPEAT_MODE", null);
				// valueOf throws if the stored name is not a RepeatMode constant.
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes the result through a static holder. When the holder is null,
				// the broadcast changes nothing.
				Playlist p = Radio197021_PlaylistManager.getSharedPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service playlist is synced first so that position and playback state
					// carry over, the list is then rebuilt from the result, and the result is
					// saved.
					syncServicePlaylist(playlist);
					updateAdapter();
					savePlaylist();
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// If the service is paused on this playlist, blinking resumes, since the new
					// playlist replaced the one the blink was started for.
					if (audioService != null && isPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}

			else
				if ("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
					// No saved playlist could be loaded, so one is built anew by expansion, which
					// also starts the refresh progress.
					expandPlaylist();

				}
				else if ("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
					// Same as the loaded case, without saving (expandPlaylist already asks the
					// manager to save after expanding) and without the UI refresh. The refresh
					// progress stops even when no playlist arrived.
					boolean isPlaying = false;
					if (audioService != null)
					{
						if (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist))
						{
							isPlaying = true;
						}
					}

					String storedRepeatMode = getPlayerPreferences().getString("REPEAT_MODE", null);
					Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					Playlist p = Radio197021_PlaylistManager.getSharedPlaylist();
					if (p != null)
					{
						playlist = p;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						syncServicePlaylist(playlist);
						updateAdapter();
						if (isPlaying)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}

					stopRefresh();

				}
				else if ("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{

				}
				else if ("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.broadcast.ERROR".equals(action))
				{
					// The status extra must name a PlaylistStatus constant, or valueOf throws.
					// Only ERROR_EXPANDING has a visible effect: it stops the refresh progress.
					String stateName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
					if (stateName != null)
					{
						PlaylistStatus state = PlaylistStatus.valueOf(stateName);
						switch (state)
						{
							case ERROR_EXPANDING:
								stopRefresh();
								break;
							case ERROR_LOADING:
							case ERROR_SAVING:
								break;
							default:
								break;
						}
					}
				}
		}
	}

	// Registered for SetRingtoneService's two result actions. onReceive takes no action for
	// either.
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
		}
	}

	// =========================================================================
	// Fields
	// =========================================================================

	// User values
	private int toolbarColor;
	// Overwritten from PodcastPreferences on every onStart.
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSession cacheSession;
	// The newest sync task. updateCacheState cancels and replaces it, and onStop cancels and
	// clears it.
	private CacheSyncTask cacheSyncTask;

	// Runs the cache sync task again, in place of one still running
	private void updateCacheState()
	{
		// Cancelling the running task means only the newest task can redraw the list.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		// radio is set before execute because doInBackground reads it immediately.
		cacheSyncTask.radio = this;
		cacheSyncTask.execute();
	}

	// User interface
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	// Views cached on first lookup. onStop clears seekBar and trackTitleView, and the helpers look
	// them up again when they are null.
	private TextView timeCurrentView;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// Replaced by the manager's shared playlist on load or expansion, and by the service's own
	// instance when audioConnection finds a matching one.
	private Playlist playlist;
	private TextView trackTitleView;
	private MenuItem refreshItem;

	// Whether the options menu keeps the refresh item. It is true for expandable playlists and
	// survives recreation through the instance state.
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	// Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used
	// once, either by updateAdapter or by audioConnection, and then reset to -1.
	private int autoPlayTrack = -1;
	private boolean playFirstPending;
	// Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
	private boolean retainingInstance;
	// Records a refresh request made before the menu existed. onCreateOptionsMenu then starts the
	// progress.
	private boolean startProgressWhenReady;

	private Toast toast = null;
	// Starting colors. applyColors replaces both from the toolbar theme or from the swatch's text
	// color.
	private int iconColor = -536870913;
	private int accentColor = -536870913;
	// Gate the context-menu entries and their handlers. Ringtone, notification and alarm start
	// off, and share starts on.
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	// serviceBinding is true from bindService until onStop, and serviceBound from
	// onServiceConnected. Together they keep onStart from binding twice.
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean blinkOn = false;
	// Created with the activity, so posted work runs on its main thread.
	private final Handler handler = new Handler();
	// Display rotation recorded at creation.
	private int lastRotation = -1;

	// Ringtone request waiting on a permission. The type is the context-menu group (1 ringtone, 2
	// notification, 3 alarm) and -1 means none.
	private int pendingType = -1;
	private int pendingPosition = -1;

	// Track info dialog state. showTrackInfo fills these fields, onPrepareDialog reads them, and
	// onSaveInstanceState and onCreate carry them across recreation.
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Item whose info is being fetched. onSaveInstanceState stores it only while it is non-null,
	// and onCreate then treats the dialog as showing.
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	// Uri of the last live stream whose lookup returned no info. A stream with the same uri skips
	// the lookup. It is saved under the key "LastBad7Html".
	volatile String lastBadHtml;
	View trackInfoView;
	// Last text passed to setTrackTitle, kept even when the view is absent so onCreate can restore
	// it.
	String statusText;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	@SuppressWarnings("unused")
	private boolean cacheBound;

	// =========================================================================
	// Overridden Methods - From Activity
	// =========================================================================

	@Override
	protected void onPause()
	{
		// Saves the list position and the playlist's playback state while the activity is leaving
		// the foreground.
		super.onPause();

		savePreferences();

		// Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		retainingInstance = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// All receivers registered in onStart and the unregistering in onStop go through this
		// manager, so only broadcasts sent inside the app reach them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio197021_activity_title);

		// The controls area is a stub inflated with radio_controls. With View.NO_ID as the
		// inflated id, the inflated root keeps the id from its own layout. If inflation yields
		// nothing, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Play, pause and stop are looked up once and routed to onClick.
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

		// The layout must contain the recycler. Several methods call recyclerView without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1)
			stationIndex = StationNames.getDefaultIndex(this);

		// The local flag is also true when a lookup was in progress, so maxAge below becomes 0 in
		// that case as well.
		boolean showingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
				showingTrackInfo = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so a rotation does not start the track
		// again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;

		// When the manager is not already loading: an expandable playlist is loaded from its saved
		// file, and otherwise the playlist is built right away from the four resource arrays.
		if (!Radio197021_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio197021_track_types, R.array.Radio197021_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge;
				// The lookup is passed 0 instead of DateUtils.DAY_IN_MILLIS (86,400,000 ms) when
				// track info is showing or being fetched.
				if (this.showingTrackInfo || showingTrackInfo)
				{
					maxAge = 0;
				}
				else
				{
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// The playlist is built synchronously from the files, titles, descriptions and
				// types arrays, with the same name that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio197021/radio_playlist_416339_432666_197021";
				Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio197021_track_files, R.array.Radio197021_track_titles,
						R.array.Radio197021_track_descriptions, R.array.Radio197021_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.ownerClassName = getClass().getName();
				Playlist p = withTracks.build();
				playlist = p;
				updateAdapter();
			}
		}
		else
		{
			// While the manager is busy, only the flags are computed, and only on a fresh start.
			// The playlist arrives later through the manager's broadcast. A running expansion also
			// shows the refresh progress.
			if (savedInstanceState == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio197021_track_types, R.array.Radio197021_track_files);
			if (Radio197021_PlaylistManager.isExpanding(this))
				startRefresh();
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentArea = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentArea);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 tells applyColors to take the icon color from the toolbar theme.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case D_TRACK_INFO:
			{
				// The view is kept so onPrepareDialog can fill its fields and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Both OK and cancel clear the flag, so the dialog is not shown
								// again after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case D_WAIT_FOR_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the wait dialog stops the lookup and removes the dialog. The
						// next showDialog then builds a fresh one, and onPrepareDialog starts a
						// new lookup.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(D_WAIT_FOR_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items marked handled return true. All other items, including both shuffle items, also
		// reach super.
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// Saves the list position, then rebuilds the playlist by expansion.
				savePreferences();
				expandPlaylist();
				String label = Radio197021.getEventName();
				String description = getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				// Always shows the no_current_track toast, whatever is playing.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.repeat_mode_single:
			{
				// Repeat items need a playlist. Without one they stay unhandled and fall through
				// to super.
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_on:
			{
				// The shuffle items save the mode without a toast.
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

				setShuffleMode(mode, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
			}
			case R.id.share:
			{
				// The share text comes from the service's now-playing text plus a shareable uri,
				// otherwise from describeItem of the playlist's current item, and falls back to
				// the station name. For example, now-playing "Song" with a shareable uri gives
				// listening_to("Song") followed by a space and the uri.
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0)
					{
						if (!title.equals(getString(R.string.no_track)))
						{
							shareText = getString(R.string.listening_to, title);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.hasShareableUri())
						{
							if (shareText.length() > 0)
								shareText += " ";
							shareText += currentItem.uri;
						}
					}
				}
				else
				{
					// getCurrentIndex returns -1 when no track is current, and then no item is
					// described.
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem currentPlaying = playlist.getCurrentItem();
						shareText = describeItem(currentPlaying);
					}
				}
				if (shareText.length() == 0)
				{
					// An empty text at this point shares the station name through the listening_to
					// string.
					shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
		}
		return handled ? true : (super.onOptionsItemSelected(item));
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

		// A visible share item is forced into the action bar with the share icon. A hidden one is
		// removed.
		if (shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. A refresh requested before the
		// menu existed starts its progress now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefresh();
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
	protected void onDestroy()
	{
		// Stops the lookup and the blink and drops the service reference, so late callbacks find
		// nothing to update.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		if (blinkTimer != null)
			blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read on every start, so a preference change made on another screen applies here.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			// serviceBinding is set before bindService, so a second onStart before the connection
			// arrives does not bind again. The intent carries the START action and player type 3.
			serviceBinding = true;
			Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Binds the cache service, which keeps the cache state of the playlist's tracks
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only when null. onStop unregisters and clears
		// it, so each start and stop pair registers it exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Has no effect until the service is connected. audioConnection calls it again at that
		// point.
		updatePlaybackUi();
	}

	// True only for a non-null html that differs from lastBadHtml. With lastBadHtml "a": "a" gives
	// false, "b" gives true, and null gives false.
	private boolean differsFromLastHtml(String html)
	{
		boolean changed = false;
		if (html != null)
		{
			if (!html.equals(lastBadHtml))
				changed = true;
		}
		return changed;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving one.
		if (playlistExpandable)
		{
			if (!Radio197021_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		// The sync task is cancelled so that it does not touch the cache or the list after the
		// screen stops.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even while binding is still in progress, since bindService already registered
		// the connection.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			// The cache reference is cleared here. audioService is kept until onDestroy.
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

		// Cleared so the next updatePlaybackUi pulls the title from the service again.
		trackTitleView = null;

		// progressUpdater may be posted on either view, so it is removed from both.
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		seekBar = null;
		stopRefresh();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On restart, an expandable playlist follows the manager's last status: EXPANDED expands
		// again and SAVED reloads with a day's maximum age. Any other status changes nothing.
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Radio197021_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
				if (status == PlaylistStatus.SAVED)
				{
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Written only during a lookup. Its presence on restore marks the info dialog as showing.
		if (gettingTrackInfo != null)
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog, so the restored dialog opens at the same
		// place.
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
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
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change rather than
		// finished.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		TextView tv;
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case D_TRACK_INFO:
			{
				// Each section's heading, divider and text are shown or hidden together, depending
				// on whether its field is non-empty. An empty title shows track_has_no_title.
				if (showingTrackInfo && trackInfoView != null)
				{
					tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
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
							artistHeading.setVisibility(View.GONE);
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
							albumHeading.setVisibility(View.GONE);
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
							yearHeading.setVisibility(View.GONE);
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
							shoutcastHeading.setVisibility(View.GONE);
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
							final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (sv != null)
							{
								// The scroll is posted so that it runs after the new description
								// has been laid out. Scrolling earlier would use the old content
								// height.
								sv.post(new Runnable()
								{
									@Override
									public void run()
									{
										sv.scrollTo(0, trackInfoScrollY);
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
				break;
			}

			case D_WAIT_FOR_TRACK_INFO:
			{
				// Showing the wait dialog starts the lookup, picked by item kind: live streams
				// query the stream, assets read their file descriptor, and anything else is
				// fetched by uri.
				AudioItem item = gettingTrackInfo;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A stream whose uri equals lastBadHtml, or any null uri, skips the
						// network lookup and shows empty stream info.
						if (differsFromLastHtml(item.uri))
						{
							gettingTrackInfo = item;
							StreamInfoTask t = new StreamInfoTask(new Radio197021AudioLoadListener(this, item));
							trackInfoTask = t;
							t.execute(new String[] { item.uri });
						}
						else
						{
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else
						if (item.isAsset())
						{
							// For example, playlist folder "music" and uri "a.mp3" open
							// "music/a.mp3". An empty or null folder opens the uri alone.
							gettingTrackInfo = item;
							AssetInfoTask t = new AssetInfoTask(new Radio197021TrackInfoCallback(this, item));
							trackInfoTask = t;
							try
							{
								// If openFd fails, the lookup state is cleared and a runnable is
								// posted to show the info without metadata.
								String uri = item.uri;
								String folderName = playlist != null ? playlist.folder : null;
								if (folderName != null && !"".equals(folderName))
									uri = folderName + "/" + uri;
								AssetFileDescriptor afd = getAssets().openFd(uri);
								t.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null)
								{
									handler.post(new Radio197021ShowInfoRunnable(this, item));
								}
							}
						}
						else
						{
							// Remote tracks are looked up by their uri. The callback later calls
							// back into this activity to show the result.
							gettingTrackInfo = item;
							RemoteInfoTask t = new RemoteInfoTask(new Radio197021TrackInfoCallback(this, item));
							trackInfoTask = t;
							t.execute(new String[] { item.uri });
						}
				}
				else
				{
					if (handler != null)
					{
						// Posted so the removal, and the toast that says so, run after the current
						// showDialog call has finished.
						handler.post(new Radio197021ErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		// The activity checker decides reachability with the "material" key.
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio197021_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return Radio197021.this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor)
	{
		// -1 means the swatch has no primary color, and then the controls keep their background.
		// The text color is always applied.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(textColor);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentArea = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentArea);
	}

	// -------------------------------------------------------------------------
	// Overridden Methods - From Other Interfaces
	// -------------------------------------------------------------------------

	@Override
	public void onClick(View view)
	{
		// Prev, next, shuffle and repeat are handled here as well, though onCreate wires only
		// play, pause and stop to this listener.
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play always hands this playlist to the service first, so pressing it switches
				// the service to this screen's list. The track index is the playlist's current
				// index, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				i.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
				startService(i);
				String label = Radio197021.getEventName();
				String description = getActivityTitleForAnalytics();
			}
		}
		else
			if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else
					if (id == R.id.stop)
					{
						if (audioService != null)
						{
							Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(i);
						}
					}
					else
						if (id == R.id.prev)
						{
							// Prev and next go through the service only when it plays this
							// playlist, which also guarantees it is bound. Otherwise only the
							// local selection moves and the list is redrawn.
							if (isPlaylistPlaying())
							{
								Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
								startService(i);
							}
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
						else
							if (id == R.id.next)
							{
								if (isPlaylistPlaying())
								{
									Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
									startService(i);
								}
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
							else
								if (id == R.id.indicator_shuffle)
								{
									// Toggles the shuffle mode: SEQUENTIAL becomes SHUFFLE, and
									// any other mode becomes SEQUENTIAL, each with a toast.
									Playlist.ShuffleMode mode = getShuffleMode();

									if (mode == Playlist.ShuffleMode.SEQUENTIAL)
									{
										mode = Playlist.ShuffleMode.SHUFFLE;
										setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
									}
									else
									{
										mode = Playlist.ShuffleMode.SEQUENTIAL;
										setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
									}
								}
								else
									if (id == R.id.indicator_repeat)
									{
										// Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS →
										// OFF. No playlist counts as OFF, so the first press
										// selects ONE_TRACK.
										Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

										switch (mode)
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

	// Sets the mode on the local playlist and on the service's playlist, which can be a different
	// instance. The mode is then stored under PLAYLIST_MODE, which getShuffleMode reads before
	// anything else, and commit writes it synchronously.
	private void setShuffleMode(Playlist.ShuffleMode mode, String text)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist p = null;
		if (audioService != null)
		{
			p = audioService.getPlaylist();
		}
		if (p != null)
		{
			p.shuffleMode = mode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
			showToast(text);
	}

	// The service gets the mode through setRepeatMode, and the stored REPEAT_MODE is what the
	// playlist manager broadcasts apply on a reload.
	private void setRepeatMode(Playlist.RepeatMode mode, String text)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
			showToast(text);
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored. Any other position goes to playTrack.
		if (position < 0)
			return;
		playTrack(position);
		String label = Radio197021.getEventName();
		String description = getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem mi)
	{
		// Context-menu items carry the track position as item id and the action as group id. An
		// item id of -1 goes to super.
		int position = mi.getItemId();
		if (position == -1)
			return super.onContextItemSelected(mi);
		switch (mi.getGroupId())
		{
			// Groups 1 to 3 need their allow flag. Without WRITE_SETTINGS, the request is parked
			// in the pending fields and the system settings screen is offered first.
			case 1:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestSetRingtone(1, position);
					}
					else
					{
						requestWriteSettings(1, position);
					}
				}
			break;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestSetRingtone(2, position);
					}
					else
					{
						requestWriteSettings(2, position);
					}
				}
			break;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestSetRingtone(3, position);
					}
					else
					{
						requestWriteSettings(3, position);
					}
				}
			break;
			case 4:
				// Shares describeItem of the chosen track, falling back to the station name. A
				// missing item or playlist shows an error toast instead.
				if (shareAllowed)
				{
					Intent shareIntent = null;
					AudioItem currentPlaying = null;
					if (playlist != null)
					{
						currentPlaying = playlist.getItem(position);
						if (currentPlaying != null)
						{
							String shareText = describeItem(currentPlaying);
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
			break;
			// Stores the item and shows the wait dialog. onPrepareDialog starts the lookup from
			// gettingTrackInfo.
			case 6:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						boolean isStream = item.type.isLiveStream();
						gettingTrackInfo = item;
						showDialog(D_WAIT_FOR_TRACK_INFO);
					}
				}
			break;
			// Download-then-play: a PLAY intent for AudioService, wrapped in a PendingIntent, is
			// handed to the cache service to fire after the download. It also carries a
			// PendingIntent that reloads the saved playlist.
			case 11:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						String uri = item.uri;
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;

						Intent playIntent =
								new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio197021_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
						// Each PendingIntent gets its own request code from IdGenerator, so the
						// two service PendingIntents do not match and replace each other.
						Intent loadIntent = Radio197021_PlaylistManager.createLoadIntent(this, "Radio197021_playlist.json");

						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// Without a bound cache service, the same request goes out as a DOWNLOAD
						// intent with AUTOPLAY true.
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(uri, false, true, pendingIntent);
							}
							else
							{
								Intent cacheIntent =
										new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", uri);
								cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}

							String label = Radio197021.getEventName();
							String description = getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			break;
			// Download only, for downloadable, non-live items, through the bound cache service or
			// a DOWNLOAD intent with AUTOPLAY false.
			case 12:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						String urlString = item.uri;

						if (audioCacheService != null)
						{
							audioCacheService.download(urlString);
						}
						else
						{
							Intent downloadIntent =
									new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", urlString);
							downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
			break;
			// Cancelling a download needs the bound cache service. Without it, nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						String urlString = item.uri;

						audioCacheService.cancelDownload(urlString);
					}
				}
			break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				playTrack(position);

				String label = Radio197021.getEventName();
				String description = getActivityTitleForAnalytics();
			break;
			// Pause acts only when the service plays this playlist and the chosen row is its
			// current track. Autoplay is turned off first.
			case 16:
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(i);
						}
					}
				}
			break;
			case 17:
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(i);
						}
					}
				}
			break;
			// For the current track of the playing playlist, playback stops before the cache count
			// is reset to 0. Other tracks only get the reset, and only with a bound cache service.
			// The list is redrawn after either.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean deleted = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setCount(playlist.getUri(position), 0);
						deleted = true;
					}
					else
						if (audioCacheService != null)
						{
							audioCacheService.setCount(playlist.getUri(position), 0);
							deleted = true;
						}
					if (deleted)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			break;
			// Deletes the cached file, through the bound cache service or a DELETE intent.
			case 19:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						String urlString = item.uri;

						if (audioCacheService != null)
						{
							audioCacheService.delete(urlString);
						}
						else
						{
							Intent removeIntent =
									new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							removeIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", urlString);
							startService(removeIntent);
						}
					}
				}
			break;
			default:
				return super.onContextItemSelected(mi);
		}
		// Every listed group reports the item handled, even when its checks let nothing happen.
		return true;
	}

	// Entries are added only for valid positions. The track info entry also needs a non-null item,
	// and the ringtone entry also needs telephony.
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null)
			return;
		if (playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(6, // group id
						position, // item id
						0, // order
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, // group id
						position, // item id
						0, // order
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, // group id
						position, // item id
						0, // order
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, // group id
						position, // item id
						0, // order
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, // group id
						position, // item id
						0, // order
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// 50 is the request code requestWriteSettings uses. When the permission is now granted
			// and a request is pending, it continues to requestSetRingtone. Otherwise the pending
			// request is dropped.
			case 50:
			{
				if (canWriteSettings())
				{
					if (pendingType != -1 && pendingPosition != -1)
					{
						requestSetRingtone(pendingType, pendingPosition);
					}
				}
				else
				{
					pendingType = -1;
					pendingPosition = -1;
				}
				break;
			}
			default:
			{
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Shows pause and hides play only when the caller reports playing and the service plays this
	// playlist. Otherwise play is shown and pause hidden.
	private void updateControls(boolean fromServiceEvent)
	{
		boolean isPlaying;

		isPlaying = fromServiceEvent && isPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Parks the request and asks for confirmation. OK opens the system write-settings screen for
	// this package with request code 50, and onActivityResult resumes from there. Cancel, other
	// buttons and dismissal clear the parked request.
	private void requestWriteSettings(final int type, final int position)
	{
		pendingType = type;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent permissionIntent =
										new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package uri points the settings screen at this app.
								permissionIntent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
								startActivityForResult(permissionIntent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingType = -1;
								pendingPosition = -1;
								break;
							}
							default:
							{
								pendingType = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingPosition = -1;
					}
				});
	}

	// Storage permission requests use the ringtone type 1 to 3 as their request code, so each code
	// maps to its RingtoneManager type.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The parked request is cleared after every result, granted or not.
		pendingType = -1;
		pendingPosition = -1;
	}

	// -------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------

	private void requestSetRingtone(int type, int position)
	{
		// Parks the request first, so that the permission callbacks know which track and type to
		// set.
		pendingType = type;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// pendingType doubles as the request code that
										// onRequestPermissionsResult maps back to a ringtone type.
										ActivityCompat.requestPermissions(Radio197021.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									{
										pendingType = -1;
										pendingPosition = -1;
										break;
									}
									default:
									{
										pendingType = -1;
										pendingPosition = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingType = -1;
								pendingPosition = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else
		{
			// With storage permission already held, the service starts at once. Types outside 1 to
			// 3 do nothing.
			switch (type)
			{
				case 1:
				{
					startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	// Before Android M this always returns true. From M on, it needs Settings.System.canWrite.
	private boolean canWriteSettings()
	{
		boolean ok = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
			{
				ok = false;
			}
		}
		return ok;
	}

	// Returns false only for a device whose phone type is NONE. A missing TelephonyManager counts
	// as telephony.
	private boolean hasTelephony()
	{
		boolean has = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				has = false;
		}
		return has;
	}

	// Requires mounted external storage, a playlist, and a valid index holding an item that is not
	// a live stream. A ringtone also needs telephony. The item, the playlist folder and the type
	// are then passed to SetRingtoneService.
	private void startSetRingtoneService(int position, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent setRingtoneIntent =
							new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);

					startService(setRingtoneIntent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	// Looks up the time view lazily and caches it. Does nothing when the layout has none.
	private void setTimeText(String text)
	{
		TextView tv;
		tv = timeCurrentView;
		if (tv == null)
		{
			tv = (TextView)findViewById(R.id.time_current);
			timeCurrentView = tv;
		}
		if (tv != null)
		{
			tv.setText(text);
		}
	}

	// Yields "radio_event".
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	// Holds the shuffle and repeat modes. This is a different store from getPreferences, which
	// holds the list position.
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
	}

	// A stored mode wins. Otherwise the mode comes from the playlist, then from the service, and
	// finally defaults to SEQUENTIAL. A stored name that is not a constant makes valueOf throw.
	private Playlist.ShuffleMode getShuffleMode()
	{
		String stored = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
				if (audioService != null)
				{
					mode = audioService.getShuffleMode();
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
		}
		return mode;
	}

	// Stores the first fully visible row, which updateAdapter scrolls back to, falling back to 0
	// when none is fully visible. Nothing is saved before the layout manager exists.
	private void savePreferences()
	{
		int index = 0;
		if (layoutManager != null)
		{
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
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

	// For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", plus
	// a space and the uri when shareable, wrapped in listening_to. Album only gives "Song
	// (Album)". Without a title the uri alone is used, and an empty result returns "".
	private String describeItem(AudioItem item)
	{
		String title = "";
		if (item != null)
		{
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				title = trackTitle;
				String metaString = "";
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean artistExists = (artist != null && artist.length() > 0);
				boolean albumExists = (album != null && album.length() > 0);
				boolean yearExists = (year != null && year.length() > 0);

				if (artistExists || albumExists || yearExists)
				{
					metaString = " (";
					if (artistExists)
					{
						metaString += artist;
						if (albumExists)
							metaString += ", " + album;
						if (yearExists)
							metaString += ", " + year;
					}
					else
						if (albumExists)
						{
							metaString += album;
							if (yearExists)
								metaString += ", " + year;
						}
						else
							if (yearExists)
							{
								metaString += year;
							}
					metaString += ")";
				}
				title += metaString;
				if (item.hasShareableUri())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			}
			else
			{
				title = item.uri;
				if (title == null || title.length() == 0)
					title = "";
			}
		}

		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	// Stores an empty playlist with the same name as the shared playlist, then asks the manager to
	// fill it from the resource arrays and save it. The result arrives as PLAYLIST_EXPANDED, and
	// the refresh progress starts meanwhile.
	private void expandPlaylist()
	{
		Intent i = new Intent("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio197021_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio197021/radio_playlist_416339_432666_197021";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist initialPlaylist = expander.build();
		Radio197021_PlaylistManager.setSharedPlaylist(initialPlaylist);
		i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio197021_track_files);
		i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio197021_track_titles);
		i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio197021_track_descriptions);
		i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio197021_track_types);
		i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197021_playlist.json");
		i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		startRefresh();
	}

	// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	private void loadPlaylist(long maxAge)
	{
		Intent i = new Intent("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.action.LOAD", null, this, Radio197021_PlaylistManager.class);
		i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197021_playlist.json");
		i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	// The shared playlist is set before the service starts, so the manager saves this instance.
	private void savePlaylist()
	{
		Intent i = new Intent("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.action.SAVE", null, this, Radio197021_PlaylistManager.class);
		i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197021_playlist.json");
		Radio197021_PlaylistManager.setSharedPlaylist(playlist);
		startService(i);
	}

	/**
	 Hands a newly loaded playlist to the audio service, keeping the
	 current track position when the service plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands a newly loaded playlist to the audio service. When the service already holds a
		// playlist, its player state is always copied onto the new one, so the list shows the real
		// playback state. The track position is carried over only when the service holds another
		// instance than the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.isLoggingEnabled();
				// In this branch the service holds another instance than the new one. If that
				// playlist is not the same as the new one either, the method returns without
				// handing anything over, so the service keeps playing its own list.
				if (current != newPlaylist)
				{
					if (!current.isSameAs(newPlaylist))
						return;
					// The service's index is kept while it still points at the service's current
					// item. Otherwise the item is looked up in the new playlist, first as an item
					// and then by its uri.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service held no playlist, so the service always ends up with
			// the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Sets the local current index, then plays only if the adapter has an item at that position
	// and the service is bound.
	private void playTrack(int trackNum)
	{
		AudioItem item = null;
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackNum);
		}

		// The adapter must be an AudioListAdapter, which updateAdapter guarantees.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
			item = ((AudioListAdapter)adapter).getItem(trackNum);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				i.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackNum);
				startService(i);
				// Clearing the view makes updatePlaybackUi take the title from the service. If not
				// yet bound, the same play intent is bound, and audioConnection refreshes the UI.
				trackTitleView = null;
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	// statusText is saved even when the view is missing, so the title can be restored after
	// recreation.
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	// Only the three RingtoneManager types have names. Any other value throws
	// IllegalArgumentException.
	private String getRingtoneTypeName(int type)
	{
		int resId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resId);
	}

	// Creates the adapter the first time and otherwise swaps its playlist. It then starts a cache
	// sync, restores the saved scroll row, and handles a pending autoplay.
	private void updateAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio197021));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		updateCacheState();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (playlist != null)
		{
			if (audioService != null)
			{
				boolean isPlaylistPlaying;
				// The autoplay track plays only when the service is stopped, or paused on another
				// playlist. The request is cleared either way, so it runs at most once.
				if (autoPlayTrack >= 0)
				{
					isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else
				{
					// Returns early when nothing is pending, so playFirstPending stays as it is.
					if (!playFirstPending)
						return;
					isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
					{
						playTrack(0);
					}
				}
				playFirstPending = false;
			}
		}
	}

	// Before the menu exists there is no refresh item, so the request is remembered for
	// onCreateOptionsMenu.
	private void startRefresh()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	// Always clears the remembered request, even without a menu.
	private void stopRefresh()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	// With -1, the icon color is read from the toolbar theme and stays unchanged when no theme is
	// set. The accent color starts from the icon color and takes the theme's accent when a theme
	// exists. Play, pause, stop, title and time are then tinted.
	private void applyColors(int themeTextColor)
	{
		if (themeTextColor == -1)
		{
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				Context darkTheme = ThemeUtils.getThemedContext(this, resId);
				iconColor = ThemeUtils.getTextColor(darkTheme);
			}
		}
		else
		{
			iconColor = themeTextColor;
		}

		accentColor = iconColor;

		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			Context darkTheme = ThemeUtils.getThemedContext(this, resId);
			accentColor = ThemeUtils.getAccentColor(darkTheme, iconColor);
		}

		ImageView iv;
		iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(iconColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(iconColor);
		}
		iv = (ImageView)findViewById(R.id.stop);
		if (iv != null)
		{
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// OK and Cancel share one listener, which tells them apart by the which argument.
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog adlg = new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();

		adlg.show();
	}

	// One toast is reused, so quick mode changes replace its text instead of queuing new toasts.
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Created with empty text. The real text is set just before each show.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 Keeps a reference to the cache service and sets its cache files
	 whenever the service is connected.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder must be a ServiceBinder, or the cast throws.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// mergeFrom runs before setCacheFile, and a sync then runs now that cache states can
			// be read.
			audioCacheService.mergeFrom("audio_cache.dat");
			audioCacheService.setCacheFile("Radio197021_cache.dat");
			updateCacheState();
		}

		// Called when the connection with the service disconnects
		// unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheService = null;
			cacheSession = null;
		}
	};

	// The track info helpers (Radio197021TrackInfoCallback, Radio197021ShowInfoRunnable) call these while they fill the info dialog's fields
	void clearTrackInfo()
	{
		trackInfoTask = null;
	}

	void refreshTrackInfoState()
	{
		gettingTrackInfo = null;
	}

	void updateTrackInfoViews()
	{
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}

	// Clears the lookup state, then posts the dialog work to the handler so it runs on the main
	// thread after the current call returns.
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(D_WAIT_FOR_TRACK_INFO);
					String shoutcastText;
					// Info is compared by identity with TrackInfo2.empty(), so only the shared
					// empty instance counts as no info.
					if (info != null && info != TrackInfo2.empty())
					{
						int status = info.status;
						String delimiter = System.getProperty("line.separator");
						shoutcastText = info.getSongTitle();
						if (shoutcastText.length() > 0)
						{
							trackInfoTitle = item.title + delimiter + delimiter + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						int listeners = info.currentListeners;
						int uniqueListeners = info.uniqueListeners;
						// For example, item "Radio X" with song "Tune" gets the title "Radio X", a
						// blank line, then "Tune". The summary then lists online status (non-zero
						// status means online), listeners, peak, maximum and bitrate, one per
						// line.
						shoutcastText = getString(
								status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastText += delimiter + getString(
								R.string.metadata_current_listeners,
								listeners,
								uniqueListeners);
						shoutcastText += delimiter + getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastText += delimiter + getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastText += delimiter + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						shoutcastText = "";
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(D_TRACK_INFO);
					// A live stream that returned no info has its uri remembered, so the next
					// request for it skips the lookup.
					if (differsFromLastHtml(item.uri) && item.type.isLiveStream()
							&& (info == null || info == TrackInfo2.empty()))
					{
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	// True only with a bound service and a local playlist that isSameAs the service's playlist.
	// Broadcast handling and control updates depend on this.
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// Each tick flips the time view's visibility. It starts on pause and stops on play, prepare,
	// stop and destroy, and every stop is followed by forcing the view visible.
	private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			TextView currentTime = timeCurrentView;
			if (currentTime != null)
			{
				currentTime.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// Acts only when the service plays this playlist. It sets the time, schedules progress while
	// playing, and sets the buttons.
	private void updatePlaybackUi()
	{
		if (audioService != null)
		{
			if (isPlaylistPlaying())
			{
				boolean metadataAvailable = audioService.hasTrack();

				if (metadataAvailable)
				{
					// The title is pulled from the service only when no view is cached, which is
					// after onStop or playTrack. Otherwise the broadcasts keep it current.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int sliderPos = audioService.getPosition();
					if (sliderPos != -1)
					{
						setTimeText(TimeFormatter.format(sliderPos));

					}
					else
						setTimeText("0:00");

					// removeCallbacks runs first, so repeated calls leave a single updater
					// pending, one second ahead.
					if (audioService.isPlaying())
					{
						if (timeCurrentView != null)
						{
							timeCurrentView.removeCallbacks(progressUpdater);
							timeCurrentView.postDelayed(progressUpdater, 1000);
						}
					}
				}
				else
				{
					setTimeText("0:00");
				}

				updateControls(audioService.isPlaying());
			}
		}
	}

	// While the service plays, it refreshes the time, and the seek bar when one is cached, about
	// once a second. It reposts itself on whichever view it updated and stops once playback stops.
	// A position of -1 shows "0:00".
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			int newPos;
			if (audioService != null)
			{
				if (seekBar == null)
				{
					newPos = audioService.getPosition();
					if (newPos != -1)
					{
						setTimeText(TimeFormatter.format(newPos));
					}
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
				else
				{

					newPos = audioService.getPosition();
					if (newPos != -1)
					{
						seekBar.setProgress(newPos);
						setTimeText(TimeFormatter.format(newPos));
					}
					else
					{
						seekBar.setProgress(newPos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 Hands the playlist to the audio service and plays any pending track
	 whenever the service is connected.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder must be a ServiceBinder. The UI is refreshed right away, and blinking
			// resumes when the service is paused on this playlist.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null)
			{
				if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist p = null;
				p = audioService.getPlaylist();
				// A non-empty service playlist that matches is adopted, so the list and the
				// service share one object. An empty or missing one is replaced by this playlist.
				// A different non-empty playlist leaves both unchanged.
				if (p != null && p.size() != 0)
				{
					boolean isMatched = playlist.isSameAs(p);
					if (isMatched)
					{
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Any pending autoplay is consumed here, so updateAdapter does not also play it.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else
					if (playFirstPending)
					{
						playTrack(0);
						playFirstPending = false;
					}

			}

		}

		// Called when the connection with the service disconnects
		// unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
}
