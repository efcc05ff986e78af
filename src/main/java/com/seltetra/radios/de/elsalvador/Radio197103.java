/*
 * Runs one radio station screen: a RecyclerView of playlist items with play, pause and stop
 * controls, a seek bar, a now-playing title and a track info dialog. Playback lives in
 * AudioService and download state in AudioCacheService, both bound in onStart and unbound in
 * onStop. Three local broadcast receivers, registered and released in the same pair of callbacks,
 * carry playback state, positions, titles and playlist manager results back into the views. The
 * playlist is built directly from resource arrays or, when expandable, loaded and expanded by
 * Radio197103_PlaylistManager, whose broadcasts swap in the new playlist and pass it to the
 * service. A launch track index or a pending resume is used once, by whichever of
 * onServiceConnected and refreshPlaylistAdapter first finds both a playlist and a service.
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
 * List rows report taps and context menus through the two AudioListAdapter listener interfaces,
 * and the control buttons report through onClick; all of these end in playTrack, service intents
 * or the cache service.
 */
public class Radio197103 extends AndromoActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, View.OnClickListener
{
	/**
	 * getEventName appends this suffix to the lowercased word "Radio", so the event name is always
	 * "radio_event".
	 */
	private final static String EVENT_NAME_SUFFIX = "_event";

	/**
	 * Playlist file name sent to the playlist manager by loadPlaylist, savePlaylist,
	 * loadPlaylistFromResources and the reload PendingIntent built for download-and-play.
	 */
	private final static String PLAYLIST_FILENAME = "Radio197103_playlist.json";
	/**
	 * When the cache service connects, this index is merged into it and the metadata file is set
	 * as its cache file, before updateCacheState runs.
	 */
	private final static String CACHE_INDEX_FILENAME = "audio_cache.dat";
	private final static String METADATA_FILENAME = "Radio197103_cache.dat";

	/**
	 * Codes 1 to 3 are runtime permission request codes, and saveTrackWithPermission and
	 * onRequestPermissionsResult map them to a RingtoneManager type; the context menu uses the
	 * same numbers as group ids for the three sound actions.
	 */
	private static final int PERMISSION_RINGTONE_RESULT = 1;
	private static final int PERMISSION_NOTIFICATION_SOUND_RESULT = 2;
	private static final int PERMISSION_ALARM_SOUND_RESULT = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to retry the
	 * sound action that was waiting for that permission.
	 */
	private static final int SYSTEM_SETTINGS_RESULT = 50;

	private static boolean firstLaunch = true;

	/**
	 * Stays -1 until onCreate fills in the default station index; the share actions use it to name
	 * the station when there is no track text.
	 */
	int stationId = -1;
	/**
	 * The sound action (one of the three permission codes) and the row index waiting for a
	 * permission; -1 in either means nothing is pending, and every outcome of the permission flow
	 * resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private int toolbarColor;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is kept and its text replaced, so quick repeated announcements from setRepeatMode
	 * or setPlaybackOrder replace each other instead of queueing.
	 */
	private Toast toast = null;
	/**
	 * applyToolbarColor reassigns tintColor on every call and textColor whenever a theme color or
	 * an explicit color is available.
	 */
	private int textColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound turns true in onServiceConnected; serviceStarting marks a bind already
	 * requested, so onStart does not bind twice before the connection arrives. onStop unbinds if
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Holds the result of bindService for the cache service, so onStop unbinds only after a bind
	 * that succeeded.
	 */
	private boolean cacheBound;
	/**
	 * These three flags decide which sound actions appear in a row's context menu and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources;
	 * it is saved across recreation and gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next onServiceConnected or refreshPlaylistAdapter that sees both a playlist
	 * and the service starts track 0; onCreate sets it to false.
	 */
	private boolean resumePending;
	private boolean retainingInstance;
	private boolean canShare = true;
	private boolean showShareItem = true;
	/**
	 * Records that the refresh indicator should start once refreshMenuItem exists;
	 * onCreateOptionsMenu checks it after finding the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists and saved across
	 * recreation.
	 */
	private boolean needRefreshAction;
	private boolean blinkVisible = false;
	/**
	 * Row index from the launch intent's AutoPlayTrack extra, -1 when none; reset to -1 after one
	 * attempt so a later connection does not restart it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Vertical scroll of the track info dialog's text, saved in onSaveInstanceState and reapplied
	 * by onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	private int displayRotation = -1;
	/**
	 * Track info dialog text: setTrackInfo fills these, onPrepareDialog shows each one with its
	 * heading only when it is non-empty, and all six survive recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Uri of the last live stream whose lookup gave no info. isNewBadHtml compares against it, so
	 * asking again for that stream shows empty info at once instead of starting another lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is wanted; it is set before showDialog(DIALOG_TRACK_INFO_PROGRESS) because
	 * onPrepareDialog reads it to pick the lookup, and it is cleared once the result is shown or
	 * the lookup is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask pendingMetadataTask;
	boolean showingTrackInfo;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask cacheTask;

	private View trackInfoView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; it is saved across
	 * recreation and compared with the no_track string to decide whether to blank the title on
	 * stop.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and set back to null when the menu
	 * leaves it out; updateRefreshState and stopRefreshIndicator act on it only when present.
	 */
	private MenuItem refreshMenuItem;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * Created with the activity, so runnables posted from lookup callbacks run on the thread that
	 * owns the views.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries the service through serviceReference; get may give null, which
			// the null checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;

			updatePlaybackUi();

			// A paused service playing this playlist makes the time blink, the same as a Paused
			// broadcast would.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList != null && serviceList.size() != 0)
				{
					// Same playlist: the service's instance is adopted so the list shows its
					// current index and playback state; a different playlist in the service is
					// left alone.
					if (playlist.isSameAs(serviceList))
					{
						// The service is playing our playlist so just update it
						// to the current status
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					// The service has no playlist so give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// The launch track wins over a resume. It plays only if the service is stopped, or
				// paused on some other playlist, so playback of this playlist already underway is
				// not restarted; the return skips the resume step.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && playlist.isSameAs(audioService.getPlaylist()) == false))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					resumePending = false;
					return;
				}

				if (resumePending)
				{
					playTrack(0);
					resumePending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; audioService keeps its reference until onDestroy clears it.
			serviceBound = false;
		}
	};

	private CacheSession cacheBinder;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Load both the cache index and the metadata
			audioCacheService.mergeFrom(CACHE_INDEX_FILENAME);
			audioCacheService.setCacheFile(METADATA_FILENAME);
			// The cache service is now there, so the cache state of every row can be reconciled.
			updateCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// cacheBound is left as it is, so onStop still calls unbindService for this
			// connection.
			audioCacheService = null;
			cacheBinder = null;
		}
	};

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with the service's playback state, returning whether any entry changed. The activity field
	 * must be set before execute, as updateCacheState does.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio197103 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			// The three references are read once at the start, so the loop works on one consistent
			// set even if the fields change meanwhile.
			Playlist currentList = activity.playlist;
			AudioCacheService audioCacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			boolean changed = false;

			// Sync the cache states of the playlist items with the files on disk and
			// with the current playback state.
			if (currentList != null && audioCacheService != null)
			{
				// Queued downloads are started only while on Wi-Fi; otherwise they stay queued for
				// a later pass.
				boolean canUseWifi = NetworkState.isWifi();

				if (audioService != null)
				{
					boolean currentPlaylist = currentList.isSameAs(audioService.getPlaylist());
					AudioItem playing;

					// When the service plays another playlist, an empty item stands in for the
					// current one, so no row of this playlist matches it.
					if (currentPlaylist)
					{
						playing = audioService.getCurrentItem();
					}
					else
					{
						playing = AudioItem.empty();
					}

					int count = currentList.size();

					// The loop also stops as soon as a newer updateCacheState cancels this task.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = currentList.getItem(i);
						CacheItem cacheItem;
						CacheItem.CacheState cacheState;

						if (item == null)
						{
							continue;
						}

						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(playing);

						if (audioCacheService.contains(uri))
						{
							cacheItem = audioCacheService.getItem(uri);

							// An entry flagged cached whose file is gone loses its downloaded
							// flag; an entry with the flag and a file present is left unchanged.
							if (cacheItem.cached)
							{
								// Item is in list of cached items so make sure file exists
								boolean fileIsValid = activity.cachedFileExists(cacheItem.fileName);

								if (!fileIsValid)
								{
									audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Item is marked as downloaded but the file may be missing
								boolean fileIsValid = activity.cachedFileExists(cacheItem.fileName);

								if (fileIsValid)
								{
									audioCacheService.setDownloaded(uri, true);
								}
								else
								{
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							cacheState = cacheItem.state;

							if (canUseWifi && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && item.type.isLiveStream() == false)
								{
									// Try to start the download
									audioCacheService.download(item.uri);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
							{
								// Make sure that we don't still have some item stuck in the
								// playing state
								if (currentPlaylist == false || isCurrentItem == false)
								{
									audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Update play state for the currently playing item
						if (currentPlaylist && isCurrentItem)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}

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
				else // No audio service
				{
					int count = currentList.size();

					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = currentList.getItem(i);
						CacheItem cacheItem;

						if (item == null)
						{
							continue;
						}

						String uri = item.uri;

						if (audioCacheService.contains(uri))
						{
							cacheItem = audioCacheService.getItem(uri);

							if (cacheItem.cached)
							{
								// Item is in list of cached items so make sure file exists
								boolean fileIsValid = activity.cachedFileExists(cacheItem.fileName);

								// A cached entry whose file is present needs no change and does
								// not mark the list changed.
								if (fileIsValid)
								{
									continue;
								}

								audioCacheService.setDownloaded(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}

								boolean fileIsValid = activity.cachedFileExists(cacheItem.fileName);

								if (fileIsValid)
								{
									audioCacheService.setDownloaded(uri, true);
								}
								else
								{
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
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
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			// A cancelled task skips the refresh because a newer task has replaced it and will
			// refresh on its own.
			if (!isCancelled() && changed && activity.recycler != null)
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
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
	 * Polls the service's position once a second and reposts itself only while the service reports
	 * playing, so the loop ends when playback stops; updatePlaybackUi starts it and onStop removes
	 * it.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int kms = audioService.getPosition();

				// A position of -1 means the service has none yet, and the time reads 0:00.
				if (kms != -1)
				{
					seekBar.setProgress(kms);
					setTimeText(TimeFormatter.format(kms));
				}
				else
				{
					seekBar.setProgress(kms);
					setTimeText("0:00");
				}

				// Update every second if we're still playing
				if (audioService.isPlaying())
				{
					// Reposts on whichever view exists, the seek bar first and the time text
					// otherwise.
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				int kms = audioService.getPosition();

				if (kms != -1)
				{
					setTimeText(TimeFormatter.format(kms));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Turns AudioService broadcasts into control, title and time updates, but only while the
	 * service holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			// Every broadcast below is dropped while the service holds a playlist other than this
			// one.
			if (isCurrentPlaylistPlaying() == false)
			{
				// Ignore broadcasts from a playlist other than the one currently
				// active in our UI
				return;
			}

			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(intentAction))
			{
				String state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the name of a PlaybackState constant, since valueOf
				// throws for any other value, null included.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						showPauseButton(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					}
					case Stopped:
					{
						resetProgress();
						showPauseButton(false);
						stopBlinking();

						// On stop the title is blanked, unless it shows the no_track placeholder,
						// which stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						updatePlaybackUi();
						showPauseButton(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						showPauseButton(false);
						startBlinking();
						break;
					}
					default:
						break;
				}

				// Update to reflect new playing track
				RecyclerView.Adapter adapter = recycler.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				updateCacheState();
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(intentAction))
			{
				// onStop sets seekBar to null, so it is looked up again here; without one only the
				// time text changes.
				if (seekBar == null)
				{
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null)
				{
					int kms = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);

					seekBar.setProgress(kms);
					setTimeText(TimeFormatter.format(kms));
				}
				else
				{
					// Position, in milliseconds
					int kms = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(kms));
				}
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
			{
				String nowPlaying = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track placeholder; a text that arrives while the
				// service is stopped blanks the title unless the title already shows the
				// placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
					{
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(intentAction))
			{
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(intentAction))
			{
				String error = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");

				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(intentAction))
			{
			}
			else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(intentAction))
			{
			}
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one and goes to the service, a failed load starts an expansion, and errors during expansion
	 * stop the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			if ("com.seltetra.radios.de.elsalvador.Radio197103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
			{
				// Computed before the swap, while playlist still holds the old list: true when the
				// service has no playlist or holds the same one as this screen.
				boolean matches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Load playlist state
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playOrder = getPlaybackOrder();

				// Get updated playlist
				Playlist updatedPlaylist = Radio197103_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;

					// The service's current index and state go into the new playlist first, so the
					// adapter refresh and the save then show and store the playing position.
					synchronizeServicePlaylist(playlist);

					refreshPlaylistAdapter();
					savePlaylist();

					// synchronizeServicePlaylist returns early when the service's playlist does
					// not match the new one; if it did match the old one, the new playlist is
					// still passed over here.
					if (matches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio197103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
			{
				// Nothing loaded from file, so the playlist is expanded again from the resource
				// arrays.
				loadPlaylistFromResources();
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio197103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
			{
				// Same as the loaded case, except that the playlist is not saved here and the
				// refresh indicator stops whether or not a playlist came back.
				boolean matches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Load playlist state
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playOrder = getPlaybackOrder();

				// Get updated playlist
				Playlist updatedPlaylist = Radio197103_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;

					synchronizeServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (matches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshIndicator();
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio197103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
			{
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio197103.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				// See if we have an error status that we need to deal with
				String statusString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");

				// The STATUS extra must name a PlaylistStatus constant, because valueOf throws for
				// any other string.
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshIndicator();
							break;
						}
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_SAVING:
						{
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Builds the controls and the list, restores the saved state, then either builds the playlist
	 * now or leaves it to the playlist manager, whose result arrives through
	 * PlaylistManagerReceiver once onStart registers it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio197103_activity_title);

		// The control layout is inflated into the stub, and NO_ID keeps the stub's own id off the
		// inflated view; when inflation gives nothing the stub is hidden.
		ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);

		if (controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(View.NO_ID);

			if (controlStub.inflate() == null)
			{
				controlStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not yet known and wired to onClick only if the layout
		// has it.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recycler = (RecyclerView) findViewById(R.id.recycler);

		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// A stationId other than -1 is kept as it is.
		if (stationId == -1)
		{
			stationId = StationNames.getDefaultIndex(this);
		}

		boolean gettingTrackInfo;

		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A lookup in progress when the activity was saved counts as getting track info, so
			// the playlist load below accepts no cached copy.
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();

		// A recreated activity does not start the launch track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		resumePending = false;

		// While the manager is idle, the playlist is either expanded through it or built here;
		// while it is busy, its broadcast will supply the result.
		if (Radio197103_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio197103_track_types, R.array.Radio197103_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Accept a cached playlist up to a day old unless track info is being restored
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A playlist that cannot be expanded is built synchronously from four parallel
				// resource arrays and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.path = "Radio197103/radio_playlist_416339_432666_197103";
				Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Radio197103_track_files, R.array.Radio197103_track_titles, R.array.Radio197103_track_descriptions, R.array.Radio197103_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaybackOrder();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = this.getClass().getName();

				playlist = tracks.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start both flags come from the same expandability check; after
				// recreation the saved values are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio197103_track_types, R.array.Radio197103_track_files);
			}

			// An expansion already running shows the refresh indicator, or defers it until the
			// menu exists.
			if (Radio197103_PlaylistManager.isExpanding(this))
			{
				updateRefreshState();
			}
		}

		// Have the volume control adjust the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Starts and binds the playback service, binds the cache service, registers the three local
	 * receivers, and brings the controls up to date.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The bind intent carries the START action and the player type extra; serviceStarting is
		// set first so a second onStart before the connection does not bind again.
		if (serviceBound == false && serviceStarting == false)
		{
			serviceStarting = true;
			Intent startIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, Radio197103.this, AudioService.class);
			startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (cacheBound == false)
		{
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and clears the field, so each start registers exactly once.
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
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio197103.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197103.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197103.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here are the ones onCreate reads back; pendingItem is written only when a
	 * lookup is in progress, and the scroll offset only while the dialog is shown with its scroll
	 * view.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);

			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * For expandable playlists the manager's stored status decides the reload: EXPANDED expands
	 * again from resources, SAVED loads the saved file if it is no older than a day, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Radio197103_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				loadPlaylistFromResources();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and the playback state are saved on every pause, so they are on disk
		// even if the process ends later.
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * Saves the playlist, cancels the cache sync, unbinds both services, unregisters the
	 * receivers, and stops the progress and blink updates, in that order.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// No save is sent while the manager is already saving or expanding, since that run will
		// write the file itself.
		if (playlistExpandable && Radio197103_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceStarting)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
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

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The progress updates and the blinking stop here; onStart and onServiceConnected start
		// them again.
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		stopBlinking();

		// Dropped so that the next setTrackTitle or progress update looks the views up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshIndicator();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio197103_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * A color of -1 means there is no swatch color: the control bar keeps its background and only
	 * the text color is applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stores REPEAT_MODE and PLAYLIST_MODE in a named file, unlike getPreferences, which
	 * savePlaylistPosition and refreshPlaylistAdapter use for the list index and playback state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored mode, or OFF when none is stored, so a loaded or expanded playlist keeps the
	 * chosen repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		String stored = getPrefs().getString("REPEAT_MODE", null);
		return stored != null ? Playlist.RepeatMode.valueOf(stored) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Falls back from the stored mode to the screen's playlist, then to the service, then to
	 * SEQUENTIAL; with nothing stored and only the service present, its shuffle mode is returned.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		// The stored mode comes first; the playlists are consulted only when none is stored.
		String stored = getPrefs().getString("PLAYLIST_MODE", null);
		// A stored name must be a ShuffleMode constant, since valueOf throws for any other value.
		Playlist.ShuffleMode order = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

		if (order == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			order = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return order;
	}

	/**
	 * Asks the playlist manager to read the playlist file, accepting it only if it is no older
	 * than allowedAge milliseconds (0 allows no cached copy); the outcome comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long allowedAge)
	{
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197103.PlaylistManager.action.LOAD", null, this, Radio197103_PlaylistManager.class);

		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAge);

		startService(intent);
	}

	/**
	 * Places the current playlist in the manager through setCurrentPlaylist, then sends the SAVE
	 * action with the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197103.PlaylistManager.action.SAVE", null, this, Radio197103_PlaylistManager.class);

		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio197103_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state and current index; commit writes the values before returning.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			// Save list scroll position
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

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
	 * Negative positions are ignored; any other tap plays that row.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Ignore invalid positions
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whether it is playing,
	 * paused or stopped; false while either side is missing.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean isPlaying = false;

		if (audioService != null && playlist != null)
		{
			isPlaying = playlist.isSameAs(audioService.getPlaylist());
		}

		return isPlaying;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The text is kept in statusText even when the view cannot be found, so it can be saved and
	 * shown later.
	 */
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

	/**
	 * The pause button shows only when playing is true and the service holds this playlist; in
	 * every other case the play button shows instead.
	 */
	private void showPauseButton(boolean playing)
	{
		boolean showPause = playing && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each tick flips the time text between visible and invisible; BlinkTimer sets the pace.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void stopBlinking()
	{
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again if onStop cleared it, then moves it and the time text back to
	 * zero.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	private void setTimeText(String timeText)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 takes the text color from the toolbar theme, and any other value is used as
	 * given; tintColor follows from the theme's accent. The text color then tints the play, pause
	 * and stop icons and colors the title and time text.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (themeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				textColor = color;
			}
		}
		else
		{
			textColor = color;
		}

		tintColor = textColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (themeId != 0)
		{
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);

		if (play != null)
		{
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);

		if (pause != null)
		{
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);

		if (title != null)
		{
			title.setTextColor(textColor);
		}

		TextView time = (TextView) findViewById(R.id.time_current);

		if (time != null)
		{
			time.setTextColor(textColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);

		if (stop != null)
		{
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Play hands the service this playlist and its current index; pause and stop send the matching
	 * actions; previous and next go through the service when it holds this playlist, and otherwise
	 * only move the local index; shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
	 * back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Make sure the service uses the current playlist and position
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, Radio197103.this, audioService.getClass());

				// Without a playlist the service is asked to play index 0.
				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				Radio197103.this.startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				Radio197103.this.startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// isCurrentPlaylistPlaying returns true only with a service present, so audioService
			// is set in this branch.
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, Radio197103.this,
					audioService.getClass());
				startService(intent);
			}
			else
			{
				// Moving the local index without a service only changes which row the list marks
				// as current.
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recycler.getAdapter();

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
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, Radio197103.this,
					audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recycler.getAdapter();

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
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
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
				default:
					break;
			}
		}
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + EVENT_NAME_SUFFIX;
	}

	/**
	 * Places a bare playlist carrying the path, the stored shuffle mode and repeat OFF in the
	 * manager, then asks it to expand the four resource arrays and save the result;
	 * PLAYLIST_EXPANDED or ERROR reports back, and the refresh indicator starts now.
	 */
	private void loadPlaylistFromResources()
	{
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197103.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio197103_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.path = "Radio197103/radio_playlist_416339_432666_197103";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();

		Radio197103_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio197103_track_files);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio197103_track_titles);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio197103_track_descriptions);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio197103_track_types);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		updateRefreshState();
	}

	/**
	 * Each entry takes the row position as its item id and a group id naming the action (6 info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected switches on;
	 * invalid positions get no menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone, since setAsRingtone refuses a ringtone
			// without telephony.
			if (canSetRingtone && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (canSetNotificationSound)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarmSound)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds the share text. For example, a title A with artist B and year Y gives "A (B, Y)", and
	 * album C with year Y gives "A (C, Y)". Web links append the uri after a space, and an item
	 * with no title uses its uri alone. The result is wrapped in listening_to; with neither title
	 * nor uri it is empty, so the caller's station-name fallback applies.
	 */
	private String nowPlayingText(AudioItem item)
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

					// With all three present the parts are joined in order, so title A, artist B,
					// album C and year Y give "A (B, C, Y)"; a year alone gives "A (Y)".
					if (hasArtist)
					{
						details = details + artist;

						if (hasAlbum)
						{
							details = details + ", " + album;
						}

						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum)
					{
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;

						if (hasYear)
						{
							details = details + ", " + year;
						}
					}

					title = details + ")";
				}

				if (item.hasShareableUri())
				{
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					text = title;
				}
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

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Clears the pending lookup, then on the handler replaces the progress dialog with the info
	 * dialog, starting its text at the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		pendingMetadataTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// A live stream that gave no info has its uri recorded, so the next request
					// for it skips the lookup and shows empty info directly.
					if (isNewBadHtml(item.uri) && item.type.isLiveStream()
							&& (info == null || info == TrackInfo2.empty()))
					{
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * With real info the title becomes the item title, a blank line, and the song title, and the
	 * status block lists online state, listeners, peak, maximum and bitrate on separate lines.
	 * Without info only the item title and description remain. Artist, album and year are always
	 * cleared.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info)
	{
		String shoutcast;

		if (info != null && info != TrackInfo2.empty())
		{
			String line = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + line + line + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line
				+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + line
				+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + line
				+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + line
				+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// The track info helpers (Radio197103TrackInfoCallback, Radio197103ShowInfoRunnable) call these while they fill the info dialog's fields
	void clearTrackInfo()
	{
		// Forget the info task
		pendingMetadataTask = null;
	}

	void refreshTrackInfoState()
	{
		// No lookup is pending any more
		pendingItem = null;
	}

	void updateTrackInfoViews()
	{
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}

	// Runs the cache sync task again, in place of one still running
	private void updateCacheState()
	{
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// doInBackground reads the playlist and both services through this reference, so it must
		// be set before execute.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml; for example, with lastBadHtml
	 * equal to uri X, X gives false and any other uri gives true.
	 */
	private boolean isNewBadHtml(String content)
	{
		boolean itIsNewBadHtml = false;

		if (content != null)
		{
			if (content.equals(lastBadHtml) == false)
			{
				itIsNewBadHtml = true;
			}
		}

		return itIsNewBadHtml;
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the name
	 * is resolved to a path by the cache service and checked on disk.
	 */
	private boolean cachedFileExists(String fileName)
	{
		final AudioCacheService cache = audioCacheService;
		return cache != null && fileName != null && fileName.length() > 0 && new File(cache.getFilePath(fileName)).exists();
	}

	/**
	 * Brings a freshly loaded playlist in line with what the service is playing. If the service's
	 * playlist neither is the new one itself nor is the same playlist as it, it returns
	 * without touching the service. Otherwise it restores the current index and the playback
	 * state, then hands the new playlist to the service. When the service has no playlist, the new
	 * one is handed over unchanged.
	 */
	private void synchronizeServicePlaylist(Playlist updatedPlaylist)
	{
		if (audioService != null && updatedPlaylist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();

			if (audioPlaylist != null)
			{
				Playlist.isLoggingEnabled();

				// The current-index repair runs only when the service's playlist is not the updated
				// one itself but is the same playlist as it.
				if (audioPlaylist != updatedPlaylist)
				{
					if (audioPlaylist.isSameAs(updatedPlaylist) == false)
					{
						return;
					}

					// Repair the audio player's current track index
					int index = audioPlaylist.getCurrentIndex();

					// The service's own index is trusted only when it points at the item the
					// service is playing; otherwise the playing item is searched for in the new
					// playlist, first as an item and then by uri, and -1 means not found.
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem playingItem = audioService.getCurrentItem();

						if (playingItem != null)
						{
							index = updatedPlaylist.indexOf(playingItem);

							if (index == -1)
							{
								index = updatedPlaylist.indexOfUri(playingItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index that is not valid, such as -1, leaves the new playlist's current
					// index as it was.
					if (updatedPlaylist.isValidIndex(index))
					{
						updatedPlaylist.setCurrentIndex(index);
					}
				}

				// Use the player's existing state
				updatedPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(updatedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Ids for the legacy showDialog mechanism: the info dialog and the progress dialog shown while
	 * its lookup runs.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * The info view is inflated once and kept in trackInfoView, where onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll; closing the dialog either way clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
			case DIALOG_TRACK_INFO_PROGRESS:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and forgets the item,
				// so no result opens the info dialog afterwards.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (pendingMetadataTask != null)
						{
							pendingMetadataTask.cancel(true);
							pendingMetadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs each time a dialog is shown: for the info dialog it fills the sections from the
	 * trackInfo fields, and for the progress dialog it starts the lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Read before the switch because the lookup branches below may set pendingItem again or
		// clear it.
		final AudioItem item = pendingItem;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Nothing is filled unless the dialog is meant to be showing and its view exists.
				if (showingTrackInfo == false || trackInfoView == null)
				{
					break;
				}

				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistLabel != null)
					{
						artistLabel.setVisibility(View.VISIBLE);
					}

					if (artistDivider != null)
					{
						artistDivider.setVisibility(View.VISIBLE);
					}

					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistLabel != null)
					{
						artistLabel.setVisibility(View.GONE);
					}

					if (artistDivider != null)
					{
						artistDivider.setVisibility(View.GONE);
					}

					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}

				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumLabel != null)
					{
						albumLabel.setVisibility(View.VISIBLE);
					}

					if (albumDivider != null)
					{
						albumDivider.setVisibility(View.VISIBLE);
					}

					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumLabel != null)
					{
						albumLabel.setVisibility(View.GONE);
					}

					if (albumDivider != null)
					{
						albumDivider.setVisibility(View.GONE);
					}

					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}

				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearLabel != null)
					{
						yearLabel.setVisibility(View.VISIBLE);
					}

					if (yearDivider != null)
					{
						yearDivider.setVisibility(View.VISIBLE);
					}

					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearLabel != null)
					{
						yearLabel.setVisibility(View.GONE);
					}

					if (yearDivider != null)
					{
						yearDivider.setVisibility(View.GONE);
					}

					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastLabel != null)
					{
						shoutcastLabel.setVisibility(View.VISIBLE);
					}

					if (shoutcastDivider != null)
					{
						shoutcastDivider.setVisibility(View.VISIBLE);
					}

					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastLabel != null)
					{
						shoutcastLabel.setVisibility(View.GONE);
					}

					if (shoutcastDivider != null)
					{
						shoutcastDivider.setVisibility(View.GONE);
					}

					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionLabel != null)
					{
						descriptionLabel.setVisibility(View.VISIBLE);
					}

					if (descriptionDivider != null)
					{
						descriptionDivider.setVisibility(View.VISIBLE);
					}

					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scroll != null)
						{
							// Posted so the saved offset is applied after the description has been
							// laid out.
							scroll.post(new Runnable() {
								@Override
								public final void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionLabel != null)
					{
						descriptionLabel.setVisibility(View.GONE);
					}

					if (descriptionDivider != null)
					{
						descriptionDivider.setVisibility(View.GONE);
					}

					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}

				break;
			}

			case DIALOG_TRACK_INFO_PROGRESS:
			{
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A live stream not yet known to lack info gets a StreamInfoTask; a stream
						// that gave none last time shows empty info at once.
						if (isNewBadHtml(item.uri))
						{
							pendingItem = item;
							StreamInfoTask streamTask = new StreamInfoTask(new Radio197103AudioLoadListener(this, item));

							pendingMetadataTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoCallback listener = new Radio197103TrackInfoCallback(this, item);

						// Assets are opened from the playlist folder when one is set, so folder F
						// and uri T open "F/T"; an empty or missing folder opens T as it stands.
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							pendingMetadataTask = assetTask;

							try
							{
								String file = item.uri;
								String pathName = playlist != null ? playlist.folder : null;

								if (pathName != null && "".equals(pathName) == false)
								{
									file = pathName + "/" + file;
								}

								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the pending lookup is cleared and
								// the info is shown from the item alone.
								e.printStackTrace();
								pendingMetadataTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Radio197103ShowInfoRunnable(this, item));
								}
							}
						}
						else
						{
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							pendingMetadataTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// A progress dialog with no item posts the error runnable instead of starting
					// a lookup.
					if (handler != null)
					{
						handler.post(new Radio197103ErrorRunnable(this));
					}
				}

				break;
			}
		}
	}

	/**
	 * Coming back from the write-settings screen, the pending sound action is retried if the
	 * permission is now granted; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SYSTEM_SETTINGS_RESULT)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					// Try again now that we have permission to change the settings
					saveTrackWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A grant runs the pending sound action for its RingtoneManager type; a denial does nothing;
	 * either way the pending request is cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_RINGTONE_RESULT:
			{
				// A grant maps the request code to the matching ringtone type.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_NOTIFICATION_SOUND_RESULT:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_ALARM_SOUND_RESULT:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Before Android M no runtime check exists and writing is allowed; from M on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean result = false;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			result = true;
		}
		else
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * The share item is pinned to the action bar with its icon when sharing is on; the refresh
	 * item is kept only when needRefreshAction is set, and a deferred refresh indicator starts
	 * once the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareItem)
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

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				updateRefreshState();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean handled = super.onCreateOptionsMenu(inflater, menu, false);

		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items return true at the end; the shuffle items and any unknown id also reach
		// the base class.
		int id = item.getItemId();

		if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.refresh)
		{
			savePlaylistPosition();

			loadPlaylistFromResources();

			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist == null)
			{
				return super.onOptionsItemSelected(item);
			}

			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist == null)
			{
				return super.onOptionsItemSelected(item);
			}

			setRepeatMode(Playlist.RepeatMode.OFF, null);
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist == null)
			{
				return super.onOptionsItemSelected(item);
			}

			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		}
		else if (id == R.id.share)
		{
			// A service that has a track shares "listening to" its now-playing text (the no_track
			// placeholder excluded) followed by its item's shareable uri; otherwise the playlist's
			// current item is described by nowPlayingText; with no text at all the station name is
			// shared.
			String nowPlaying = "";

			if (audioService != null && audioService.hasTrack())
			{
				String radioName = audioService.getNowPlayingText();

				if (radioName != null && radioName.length() > 0 && radioName.equals(getString(R.string.no_track)) == false)
				{
					nowPlaying = getString(R.string.listening_to, radioName);
				}

				AudioItem nowPlayingItem = audioService.getCurrentItem();

				if (nowPlayingItem != null && nowPlayingItem.hasShareableUri())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}

					nowPlaying += nowPlayingItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				nowPlaying = nowPlayingText(playlist.getCurrentItem());
			}

			String shareText = nowPlaying.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : nowPlaying;

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
		}
		else if (id == R.id.shuffle_mode_off)
		{
			setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			return super.onOptionsItemSelected(item);
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
			return super.onOptionsItemSelected(item);
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, Radio197103.this,
					audioService.getClass());
				Radio197103.this.startService(intent);
			}
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * The mode goes to the service, the playlist and the stored preference, so reloaded playlists
	 * keep it; the announcement is shown only when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String announcement)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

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

		if (announcement != null && announcement.length() > 0)
		{
			showToast(announcement);
		}
	}

	/**
	 * The service's playlist gets the mode separately, since it may be a different object from
	 * this screen's playlist, and the choice is stored for getPlaybackOrder.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode mode, String announcement)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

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

		if (announcement != null && announcement.length() > 0)
		{
			showToast(announcement);
		}
	}

	/**
	 * Acts only when the service holds this playlist. The title is set from the service only when
	 * the title view has not been looked up yet, so a title set by broadcasts is not overwritten.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isCurrentPlaylistPlaying())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int kmsCurrent = audioService.getPosition();

				if (kmsCurrent != -1)
				{
					setTimeText(TimeFormatter.format(kmsCurrent));
				}
				else
				{
					setTimeText("0:00");
				}

				// Update every second if we're still playing, in place of an update still pending
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// Removing first keeps a single progress loop running when this method runs
					// several times in a row.
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			showPauseButton(audioService.isPlaying());
		}
	}

	/**
	 * Sets the index locally, then asks the service to play that row, binding with the same intent
	 * if no connection exists yet. Nothing is sent when the adapter has no item at that index or
	 * the service is not bound.
	 */
	private void playTrack(int index)
	{
		// Make sure that the in memory version matches whatever is selected
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
		AudioItem currentItem = (adapter != null ? adapter.getItem(index) : null);

		if (currentItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);

			startService(intent);

			// Throw out the old title view
			trackTitleView = null;

			// Bind to the playback service if needed
			if (serviceBound == false)
			{
				serviceStarting = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * The item id is the row position and the group id chooses the action; ids of -1 and unknown
	 * groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId != -1)
		{
			int groupId = item.getGroupId();

			// Info: pendingItem is set before showDialog because onPrepareDialog starts the lookup
			// from it.
			if (groupId == 6)
			{
				// Track info
				if (playlist != null)
				{
					AudioItem audio = playlist.getItem(itemId);

					if (audio != null)
					{
						audio.type.isLiveStream();
						pendingItem = audio;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}

				return true;
			}

			Intent pmIntent;

			switch (groupId)
			{
				// The three sound actions run straight away when settings may be written and
				// otherwise first ask for that permission; a disabled action falls through and
				// returns true at the end.
				case 1:
				{
					if (canSetRingtone)
					{
						if (canWriteSettings())
						{
							saveTrackWithPermission(PERMISSION_RINGTONE_RESULT, itemId);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_RINGTONE_RESULT, itemId);
						}

						return true;
					}
					break;
				}
				case 2:
				{
					if (canSetNotificationSound)
					{
						if (canWriteSettings())
						{
							saveTrackWithPermission(PERMISSION_NOTIFICATION_SOUND_RESULT, itemId);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND_RESULT, itemId);
						}

						return true;
					}
					break;
				}
				case 3:
				{
					if (canSetAlarmSound)
					{
						if (canWriteSettings())
						{
							saveTrackWithPermission(PERMISSION_ALARM_SOUND_RESULT, itemId);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_ALARM_SOUND_RESULT, itemId);
						}

						return true;
					}
					break;
				}
				case 4:
				{
					if (canShare)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem audio = playlist.getItem(itemId);

							if (audio != null)
							{
								String nowPlaying = nowPlayingText(audio);
								String shareText = nowPlaying.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : nowPlaying;

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

						if (intent != null)
						{
							startActivity(intent);
							return true;
						}
					}
					break;
				}
				// Download and play later: a PLAY intent for this row and playlist, plus a
				// PendingIntent that reloads the playlist, go with the download request, each with
				// its own IdGenerator request code. The request goes straight to the bound cache
				// service or, when it is not bound, as a DOWNLOAD action intent.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem audio = playlist.getItem(itemId);

						if (audio != null && audio.isDownloadable() && audio.type.isLiveStream() == false)
						{
							int playNotificationId = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audio.title;
							Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);

							playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio197103_PlaylistManager.getActionPrefix());

							if (title != null && title.isEmpty() == false)
							{
								playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
							}

							// Attach a pending intent for reloading the playlist
							pmIntent = Radio197103_PlaylistManager.getLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), pmIntent, 0));

							PendingIntent notifyPlay = PendingIntent.getService(this, playNotificationId, playIntent, 0);

							if (notifyPlay != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audio.uri, false, true, notifyPlay);
								}
								else
								{
									Intent queueIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									queueIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audio.uri);
									queueIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
									queueIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", notifyPlay);
									startService(queueIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}

							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				}
				// Download only: the bound cache service is used when present, otherwise a
				// DOWNLOAD intent with AUTOPLAY false.
				case 12:
				{
					if (playlist != null)
					{
						AudioItem audio = playlist.getItem(itemId);

						if (audio != null && audio.isDownloadable() && audio.type.isLiveStream() == false)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audio.uri);
								return true;
							}

							pmIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							pmIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audio.uri);
							pmIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
							startService(pmIntent);
							return true;
						}
					}
					break;
				}
				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audio = playlist.getItem(itemId);

						if (audio != null)
						{
							audioCacheService.cancelDownload(audio.uri);
							return true;
						}
					}
					break;
				}
				case 14:
				case 15:
				{
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				// Pause and stop act only on the row that is current in the service's copy of this
				// playlist; any other row falls through.
				case 16:
				{
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				}
				case 17:
				{
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				}
				// For the current row playback stops first; for any row with the cache service
				// bound, the item's count is set to 0 and the rows are refreshed.
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean removed = false;

						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (audioCacheService != null)
							{
								audioCacheService.setCount(playlist.getUri(itemId), 0);
							}

							removed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setCount(playlist.getUri(itemId), 0);
							removed = true;
						}

						if (removed)
						{
							RecyclerView.Adapter adapter = recycler.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				// Delete goes straight to the bound cache service or, when it is not bound,
				// through a DELETE action intent.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem audio = playlist.getItem(itemId);

						if (audio != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.delete(audio.uri);
								return true;
							}

							pmIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							pmIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audio.uri);
							startService(pmIntent);
							return true;
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Cancels a running info lookup so its callback cannot post a dialog for a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingMetadataTask != null)
		{
			pendingMetadataTask.cancel(true);
			pendingMetadataTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM and throws for any other value.
	 */
	private String ringtoneTypeName(int type)
	{
		int nameResourceId;

		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				nameResourceId = R.string.alarm_sound;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				nameResourceId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_RINGTONE:
			{
				nameResourceId = R.string.ringtone;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(nameResourceId);
	}

	/**
	 * Creates the adapter on first use or gives the existing one the new playlist, reruns the
	 * cache sync, and scrolls to the saved row. It then applies the same launch-track and resume
	 * rules as onServiceConnected, so whichever arrives second, playlist or service, starts
	 * playback.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recycler == null)
		{
			return;
		}

		if (recycler.getAdapter() == null)
		{
			recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio197103));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		updateCacheState();

		// Restore list scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean matches = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && matches == false))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (resumePending == false)
			{
				// With nothing to start, resumePending is already false and returning early leaves
				// it so.
				return;
			}
			else
			{
				boolean matches = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && matches == false))
				{
					playTrack(0);
				}
			}

			resumePending = false;
		}
	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument; the
	 * cancel listener covers back presses and taps outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the request, then makes sure storage may be written: with a rationale due it asks
	 * through a dialog, otherwise it requests the permission outright, and
	 * onRequestPermissionsResult finishes the job. With the permission already granted it runs the
	 * sound action for the code and clears the pending request.
	 */
	private void saveTrackWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The stored code is used here because the dialog answer arrives
								// after this method has returned.
								ActivityCompat.requestPermissions(Radio197103.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Map the request code to the ringtone type
		switch (requestCode)
		{
			case PERMISSION_RINGTONE_RESULT:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_NOTIFICATION_SOUND_RESULT:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_ALARM_SOUND_RESULT:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Records the request and offers to open the system write-settings screen for this package;
	 * its result comes back to onActivityResult with SYSTEM_SETTINGS_RESULT, and declining or
	 * cancelling clears the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
						startActivityForResult(intent, SYSTEM_SETTINGS_RESULT);
						break;
					}
					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Type is 1 for ringtone, 2 for notification sound and 4 for alarm sound
	private void setAsRingtone(int index, int type)
	{
		// Requires mounted external storage, a playlist, a valid row and a track that is not a
		// live stream; a ringtone also needs telephony. Each failed condition shows a toast, and a
		// passing request hands the item, folder and type to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audio = null;

				if (playlist.isValidIndex(index))
				{
					audio = playlist.getItem(index);
				}

				if (audio != null)
				{
					if (!audio.type.isLiveStream())
					{
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}

						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audio);
						intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
	 * NONE does.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;
		TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		if (telephony != null)
		{
			result = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it records the wish
	 * so onCreateOptionsMenu can expand it later.
	 */
	private void updateRefreshState()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the indicator when the item exists and always cancels a deferred start.
	 */
	private void stopRefreshIndicator()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}
}
