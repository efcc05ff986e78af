/*
 * Shows a radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, sending it play, pause, stop and skip requests as startService intents and reading
 * its state directly. onStart binds the player and cache services and registers three local
 * broadcast receivers, and onStop undoes all of it, so the service and cache references are only
 * valid between those two calls. The playlist is either built at once from resource arrays or,
 * when it is expandable, loaded or expanded by Radio197091_PlaylistManager, which answers by
 * broadcast; PlaylistManagerReceiver then installs it, syncs it into the service and rebuilds the
 * list. CacheSyncTask reconciles every track's cache entry in the background after each state
 * change. The item context menu sets ringtones through a chain of settings and storage permission
 * steps, shares tracks, manages cached copies and opens a track info dialog filled by async fetch
 * tasks.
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

public class Radio197091 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean debugFlag = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" case.
	 */
	private static AndromoActivity.ActivityChecker helper = new AndromoActivity.ActivityChecker();

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it survives
	 * in the saved instance state and can be compared with the no_track string.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set from bindService's return value in onStart and cleared in onStop, so the cache service
	 * is bound at most once per start and unbound only if binding was accepted.
	 */
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;
	/**
	 * At most one sync task is kept; updateCacheState cancels the previous one before starting a
	 * new one.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Content view of the track info dialog (id 2); onPrepareDialog fills its child views and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's scroll view, restored after recreation and reset
	 * to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These texts feed the info dialog rows and are saved in onSaveInstanceState, so an open
	 * dialog can be rebuilt after recreation without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a lookup is in progress. It is saved under
	 * "GettingTrackInfo", and its presence in onCreate forces a fresh playlist load.
	 */
	AudioItem pendingItem;
	/**
	 * Fetch task for the progress dialog; cancelled when that dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * URI of the last live stream whose lookup produced no metadata; isNewHtml compares against it
	 * so that stream is not queried again.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist goes through the playlist manager; onRestart reloads and onStop saves
	 * only in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, setupTrackList or onServiceConnected starts track 0 once both the service and the
	 * playlist exist; both clear it after handling.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was requested before the menu item existed; onCreateOptionsMenu
	 * replays it and it is saved across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefresh;

	/**
	 * True while the info dialog is open; both its close paths clear it, and onCreate uses it to
	 * pick a zero max age for the playlist load.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSession cacheHelper;

	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 until onCreate fills in StationNames' default index; the share fallbacks use it for the
	 * station name.
	 */
	int stationId = -1;
	/**
	 * Ringtone request carried across permission dialogs and the settings screen; -1 means none.
	 * Types 1, 2 and 3 map to ringtone, notification and alarm in handleStoragePermission and
	 * onRequestPermissionsResult.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message changes the text of the same toast instead
	 * of creating another.
	 */
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * ARGB colours starting as white with alpha 0xdf; applyToolbarTheme replaces them from the
	 * toolbar theme or swatch.
	 */
	private int textColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * serviceBinding marks a bind in flight and serviceBound a live connection; onStart binds only
	 * when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the context menu entries and their handling in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread; fetch results and failures are posted through
	 * it so dialog work runs there.
	 */
	private final Handler uiHandler = new Handler();

	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
	 * onServiceConnected or setupTrackList first sees both service and playlist consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the AudioService once bound, reconciles its playlist with this activity's one and
	 * carries out any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The service instance comes from the binder's serviceReference; the null checks below
			// allow for it being absent.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshPlayerState();

			// A paused service that is on this playlist makes the time display blink, matching the
			// Paused broadcast handling.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				if (blinker != null) blinker.start();

			// Sync our playlist with the one the service already has
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist; one holding the same playlist keeps its own
				// object, which the activity and adapter then adopt so both share one current
				// index and state. A different playlist in the service is left untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// service doesn't have a playlist yet, so give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// keep playlist from service
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}

				if (autoPlayTrack >= 0)
				{
					// Plays only when the service is stopped, or paused on another playlist, so a
					// track already playing or paused here is not restarted; the request is
					// cleared either way so it fires at most once.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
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
	 * On connect, merges data from "audio_cache.dat" before pointing the service at this
	 * activity's own cache file, then runs a sync pass so the list shows current cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			audioCacheBound = true;

			audioCacheService.mergeFrom("audio_cache.dat");
			audioCacheService.setCacheFile("Radio197091_cache.dat");
			updateCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// audioCacheBound stays true here, so onStop still unbinds.
			audioCacheService = null;
			cacheHelper = null;
		}
	};

	/**
	 * Each tick sets visibility from blinkOn before flipping it: with blinkOn false the first tick
	 * hides the time, the next shows it again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeView != null)
			{
				timeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
				blinkOn = ! blinkOn;
			}
		}
	});

	/**
	 * Shows the service position on the seek bar and time text, then reposts itself after 1000 ms
	 * only while the service is playing, so the loop ends on its own once playback stops. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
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
					if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);	// Update every second
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1) setCurrentTimeText(TimeFormatter.format(position));
					else setCurrentTimeText("0:00");
					if (audioService.isPlaying()) timeView.postDelayed(progressRunnable, 1000);	// Update every second
				}
			}
		}
	};

	// Runs the cache sync task again, in place of one still running
	private void updateCacheState()
	{
		// cancel(true) makes the old pass stop at its next isCancelled check, and a cancelled task
		// gets onCancelled instead of onPostExecute, so its result never reaches the list.
		if (cacheTask != null) cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Background pass over the playlist that aligns each track's cache entry with the files on
	 * disk and the service's play state. The activity field must be set before execute; the result
	 * is a Boolean telling whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio197091 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// The activity's fields are copied to locals once, so the whole pass works on the same
			// playlist and service objects even if the fields change meanwhile.
			Playlist playlist = activity.playlist;
			AudioCacheService audioCacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			boolean changed = false;

			if (playlist != null && audioCacheService != null)
			{
				// The network flag is read once per pass, so every item is judged against the same
				// snapshot.
				boolean isActive = NetworkState.isAvailable();

				if (audioService != null)
				{
					boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
					// When another playlist is playing, playingItem is AudioItem.empty(), and
					// match compares each item with it.
					AudioItem playingItem = (isPlaylistPlaying) ? audioService.getCurrentItem() : AudioItem.empty();

					// The loop checks isCancelled before each item, so a replaced pass stops
					// part-way.
					for(int pos=0, count=playlist.size(); pos<count && ! isCancelled(); pos++)
					{
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null)
						{
							String itemUri = audioItem.uri;
							boolean match = audioItem.isSameAs(playingItem);

							if (audioCacheService.contains(itemUri))
							{
								CacheItem item = audioCacheService.getItem(itemUri);

								if (item.cached)
								{
									// Streaming from cache is kept only while the cached file is
									// still there. Otherwise the item falls back to the network
									// source.
									if (! activity.cachedFileExists(item.fileName))
									{
										audioCacheService.setDownloaded(itemUri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (activity.cachedFileExists(item.fileName)) audioCacheService.setDownloaded(itemUri, true);	// Allow to stream from cache
									else audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
									changed = true;
								}

								// State is read from the CacheItem fetched above.
								CacheItem.CacheState itemState = item.state;

								// Queued downloads start only while the network is available, and
								// only for downloadable items that are not live streams.
								if (isActive && itemState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
									{
										audioCacheService.download(audioItem.uri);
									}
								}
								else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
								{
									// An entry still marked PLAYING or STREAMING is set to STOPPED
									// unless it is the service's current item in this playlist.
									if (! isPlaylistPlaying || ! match)
									{
										audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current item gets STREAMING or PLAYING depending on
							// isStreaming, or PAUSED; a stopped service leaves the entry as it is.
							if (isPlaylistPlaying && match)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming()) audioCacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
									else audioCacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the file checks apply. No play state is
					// changed.
					for(int pos=0, count=playlist.size(); pos<count && ! isCancelled(); pos++)
					{
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null)
						{
							String itemUri = audioItem.uri;
							if (audioCacheService.contains(itemUri))
							{
								CacheItem item = audioCacheService.getItem(itemUri);

								if (item.cached)
								{
									if (activity.cachedFileExists(item.fileName)) continue;
									audioCacheService.setDownloaded(itemUri, false);
									changed = true;
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (activity.cachedFileExists(item.fileName)) audioCacheService.setDownloaded(itemUri, true);	// Allow to stream from cache
									else audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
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

		// Runs on the UI thread, so it can touch the list
		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the UI thread; the whole list is redrawn only when the pass reported a
			// change.
			Boolean changed = (Boolean) result;
			if (! isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio197091_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored before the playlist index is touched.
		if (position < 0) return;
		// Play the audio file

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group id encodes the action and the item id the playlist position;
		// onContextItemSelected decodes both. Example: choosing share on row 4 gives group 4, item
		// id 4.
		if (this.playlist != null && playlist.isValidIndex(position))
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
			// The ringtone entry also needs a phone-capable device, matching the check in
			// setRingtoneFromTrack.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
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

	/**
	 * Remembers the request, then asks for external storage write permission if it is missing,
	 * using the ringtone type as request code so onRequestPermissionsResult can tell the three
	 * types apart. With the permission granted it sets the sound at once and clears the pending
	 * request.
	 */
	private void handleStoragePermission(int ringtoneType, int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show the explanation asynchronously, then request the permission if the user agrees
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored ringtone type, which
								// onRequestPermissionsResult maps back to a RingtoneManager type.
								ActivityCompat.requestPermissions(Radio197091.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRingtoneType);
								break;
							// Cancel, dismissal or any other button drops the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		}
		else
		{
			// 1, 2 and 3 map to ringtone, notification and alarm; any other value does nothing
			// except clear the pending request.
			switch (ringtoneType)
			{
				case 1:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private boolean isNewHtml(String html)
	{
		// Example: once lastBadHtml holds stream U, U is no longer queried, while any other
		// non-null URI still is.
		return (html != null && ! html.equals(lastBadHtml));
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAge in
	 * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197091.PlaylistManager.action.LOAD", null, this, Radio197091_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197091_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called by the fetch callbacks; it clears the fetch state at once and posts the dialog swap
	 * to uiHandler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 metadata)
	{
		trackInfoTask = null;
		pendingItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info dialog is shown, and the
					// scroll offset is reset so new info starts at the top.
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A live stream that gave no metadata is remembered so isNewHtml skips it next
					// time.
					if (isNewHtml(item.uri) && item.type.isLiveStream()
							&& (metadata == null || metadata == TrackInfo2.empty()))
					{
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, TrackInfo2 metadata)
	{
		String shoutcast;

		// The comparison with TrackInfo2.empty() is by reference, so only that exact instance
		// counts as having no data.
		if (metadata != null && metadata != TrackInfo2.empty())
		{
			String separator = System.getProperty("line.separator");
			// Example: item title "A" and song title "B" give "A", two line separators, then "B";
			// an empty song title leaves just "A".
			trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + separator + separator + metadata.getSongTitle() : item.title;
			// Builds five lines: online or offline status, current and unique listeners, peak,
			// maximum, and bitrate.
			shoutcast = new StringBuilder()
					.append(getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared so those rows stay hidden in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// The track info helpers call these while they fill the info dialog's fields
	void clearTrackInfo()
	{
		trackInfoTask = null;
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

	private boolean cachedFileExists(String fileName)
	{
		final AudioCacheService cache = audioCacheService;
		// Returns false without a bound cache service or with a null or empty name, otherwise
		// checks the file at the path the service gives; the background sync task calls this.
		return cache != null && fileName != null && fileName.length() > 0 && new File(cache.getFilePath(fileName)).exists();
	}

	/**
	 * Installs newPlaylist into the service, first carrying over the service's current track and
	 * play state when the service holds an equivalent playlist object. If the service holds a
	 * playlist that is not the same one, nothing changes; if it holds none, newPlaylist is
	 * installed directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.isLoggingEnabled();
				if (servicePlaylist != newPlaylist)
				{
					// A playlist the service treats as different ends the sync here, so another
					// screen's playback is left alone.
					if (! servicePlaylist.isSameAs(newPlaylist)) return;

					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Records the request, then asks whether to open the system screen for writing settings; that
	 * screen returns with request code 50 to onActivityResult, which resumes the chain.
	 */
	private void requestWriteSettings(int ringtoneType, int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, or 0 when no row is fully visible, which
			// setupTrackList scrolls back to; commit writes synchronously.
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == -1) firstPosition = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstPosition);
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

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// Both buttons share one listener, which tells them apart by the which argument.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showToast(String message)
	{
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarTheme(int swatchColor)
	{
		// If we don't have a swatch color replace it with the text color of the toolbar theme
		if (swatchColor == -1)
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				this.textColor = swatchColor;
			}
		}
		else
		{
			this.textColor = swatchColor;
		}

		// The accent starts as the text colour, which the theme lookup also gets as its fallback.
		this.accentColor = this.textColor;

		// See if there is an accent color enabled for the theme
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(this.textColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(this.textColor);
		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null) iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	private void setRingtoneFromTrack(int position, int type)
	{
		// External storage must be mounted, a playlist must exist and the position must be valid
		// before the request goes to SetRingtoneService; each failure shows its own toast.
		String stat = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(stat))
		{
			AudioItem audioItem = null;

			if (playlist != null)
			{
				audioItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (audioItem != null)
			{
				// Live streams can't become sounds, and a ringtone needs telephony; notification
				// and alarm sounds work without it.
				if (audioItem.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				}
				else if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// The service gets the item, the playlist folder and the RingtoneManager type; its
				// result comes back as a broadcast to SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);

				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackTitle(String title)
	{
		statusText = title;

		// The title view is looked up lazily because onStop and playTrack drop the cached
		// reference.
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(title);
	}

	private void setCurrentTimeText(String time)
	{
		if (timeView == null) timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) timeView.setText(time);
	}

	private String getRingtoneTypeLabel(int type)
	{
		// Every caller in this class passes one of the three RingtoneManager types; any other
		// value throws.
		int stringId = -1;

		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringId);
	}

	/**
	 * Builds share text from an item. Example: title "T", artist "A", no album and year "Y" give
	 * "T (A, Y)"; a remote item then gets " " and its URI appended, and the whole text goes into
	 * the listening_to string. metaTitle holds the year field.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String description = "";

		if (audioItem != null)
		{
			String title = audioItem.title;

			if (title != null && title.length() > 0)
			{
				// Append the track metadata in parentheses if available
				String metaArtist = audioItem.artist;
				String metaAlbum = audioItem.album;
				String metaTitle = audioItem.year;

				boolean haveArtist = (metaArtist != null && metaArtist.length() > 0);
				boolean haveAlbum = (metaAlbum != null && metaAlbum.length() > 0);
				boolean haveTitle = (metaTitle != null && metaTitle.length() > 0);

				if (haveArtist || haveAlbum || haveTitle)
				{
					String text = title + " (";

					if (haveArtist)
					{
						text = text + metaArtist;
						if (haveAlbum) text = text + ", " + metaAlbum;
						if (haveTitle) text = text + ", " + metaTitle;
					}
					else if (haveAlbum)
					{
						text = text + metaAlbum;
						if (haveTitle) text = text + ", " + metaTitle;
					}
					else if (haveTitle)
					{
						text = text + metaTitle;
					}

					title = text + ")";
				}

				// For remote tracks, append the URL
				if (audioItem.isRemote())
				{
					description = (title.length() > 0) ? title + " " : title;
					description = description + audioItem.uri;
				}
				else
				{
					description = title;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
			{
				description = audioItem.uri;
			}
		}

		// An empty description stays empty, so the caller falls back to the station name.
		return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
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
	public void onClick(View view)
	{
		// Play installs this playlist in the service and starts its current track, or index 0
		// without a playlist; pause and stop only forward actions to the service.
		if (view == null) return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// Skipping goes through the service only while it plays this playlist; otherwise only
			// the local current index moves and the list is redrawn.
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between sequential and shuffle.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist
			// counts as OFF, so the first press selects ONE_TRACK.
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

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio197091_activity_title);

		// Inflate the player controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout manager is kept so savePlaybackState and setupTrackList can read and set the
		// scroll position.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) stationId = StationNames.getDefaultIndex(this);

		// Restore state if present

		boolean restoringTrackInfo = false;

		// Restores the track info dialog, fetch and menu state saved by onSaveInstanceState; a
		// pending fetch item marks the dialog as being restored.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check for an auto-play request, e.g. from a notification
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreating the activity does not
		// trigger it again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not already loading or expanding, an expandable playlist is loaded,
		// with maxAge 0 instead of one day while the info dialog is showing or being restored;
		// otherwise the playlist is built at once from the resource arrays.
		if (! Radio197091_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio197091_track_types, R.array.Radio197091_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;
				long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio197091/radio_playlist_416339_432666_197091";

				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
					R.array.Radio197091_track_files, R.array.Radio197091_track_titles, R.array.Radio197091_track_descriptions, R.array.Radio197091_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				setupTrackList();
			}
		}
		else
		{
			// Just make sure the playlist "expandable" flag is updated
			if (savedInstanceState == null) needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio197091_track_types, R.array.Radio197091_track_files);
			if (Radio197091_PlaylistManager.isExpanding(this)) updateRefreshItem();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) rotation = defaultDisplay.getRotation();

		// Starts from the theme's text colour until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 3 is the progress dialog shown while track info is fetched, and dialog 2 shows
		// the result; onPrepareDialog does the work for both.
		Dialog dialog;

		switch(id)
		{
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and removes the dialog
						// only while a fetch task exists.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;
			}
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				View view = inflater.inflate(R.layout.audio_track_info, null);
				// Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's rows.
				trackInfoView = view;
				android.support.v7.app.AlertDialog.Builder infoDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(view)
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
						});
				dialog = infoDialogBuilder.create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced into the action bar with its icon; otherwise it is removed.
		if (showShareAction)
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

		// Once the refresh item exists, any progress requested earlier is started on it.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) updateRefreshItem();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		// A still running fetch is cancelled so it doesn't report to a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position and play state are saved before the playlist is expanded
				// again.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					// Call service to stop play and release resources

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				// Set shuffle mode based on which item is selected
				setShuffleMode((item.getItemId() == R.id.shuffle_mode_on) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
				// handled stays false, so these items are also passed to the superclass below.
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
				String message = "";

				// The share text prefers the service's now-playing text while it is active, adding
				// the URI of a remote current item; otherwise the playlist's current track is
				// described, and the station name is the last fallback.
				if (audioService != null && audioService.isActive())
				{
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 &&
						! trackTitle.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote())
					{
						if (message.length() > 0) message = message + " ";
						message = message + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					message = describeTrack(audioItem);
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(intent);
				handled = true;
				break;
		}

		if (! handled)
		{
			if (! super.onOptionsItemSelected(item))
				return false;
			handled = true;
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist position set in onCreateItemContextMenu and the group id
		// selects the action.
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			Intent intent = null;
			boolean changed = false;

			switch(item.getGroupId())
			{
				case 1:		// Set as ringtone
					if (ringtoneEnabled)
					{
						// Settings write access is checked first, then storage permission; both
						// paths keep the request pending until it is carried out or dropped.
						if (canWriteSettings())
						{
							handleStoragePermission(1, itemId);
						}
						else
						{
							requestWriteSettings(1, itemId);
						}
						return true;
					}
					break;
				case 2:		// Set as notification sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							handleStoragePermission(2, itemId);
						}
						else
						{
							requestWriteSettings(2, itemId);
						}
						return true;
					}
					break;
				case 3:		// Set as alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							handleStoragePermission(3, itemId);
						}
						else
						{
							requestWriteSettings(3, itemId);
						}
						return true;
					}
					break;
				case 6:		// Show track info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							// Only the item is stored here; showDialog(3) leads to
							// onPrepareDialog, which starts the fetch.
							pendingItem = audioItem;		// Save requested track info item
							showDialog(3);
						}
					}
					return true;
				case 4:		// Share
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								String message = this.describeTrack(audioItem);
								if (message.length() == 0)
								{
									message = getString(R.string.listening_to, StationNames.getName(this, stationId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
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
				case 11:	// Cache file and play it
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
						{
							// Separate request codes from IdGenerator keep these PendingIntents
							// from matching earlier ones with the same intent, which flag 0 would
							// otherwise return with their old extras.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;

							// Create an intent that will cause the audio service to play the requested track
							Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio197091_PlaylistManager.getPrefix());
							if (title != null && ! title.isEmpty()) playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
							Intent loadIntent = Radio197091_PlaylistManager.createLoadIntent(this, "Radio197091_playlist.json");
							playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null)
							{
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with the same data starts it.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
									intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					return true;
				case 12:	// Cache file for later
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri);
							}
							else
							{
								intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					return true;
				case 13:	// Cancel pending cache/download operation
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					return true;
				case 14:	// Play item
				case 15:
					playTrack(itemId);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					return true;
				case 16:	// Pause the item if it is the playing track of this playlist
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}

					return true;
				case 17:	// Stop the item if it is the playing track of this playlist
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

					return true;
				// Stops playback first when the item is the one playing here, then sets the item's
				// count in the cache service to 0 and redraws the list.
				case 18:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (audioCacheService != null) audioCacheService.setCount(playlist.getUri(itemId), 0);
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setCount(playlist.getUri(itemId), 0);
							changed = true;
						}

						// Update cache icon
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}

					return true;
				case 19:	// Delete cache file if available
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)	// If null, this is not a playlist item, so don't do anything
						{
							if (audioCacheService != null)
							{
								audioCacheService.delete(audioItem.uri);
							}
							else
							{
								intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}

					return true;
				// Unknown groups go to the superclass; disabled actions fall through to return
				// true.
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 comes from requestWriteSettings; the pending request resumes only if
		// writing is now allowed and both pending values are set.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					handleStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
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
	protected void onPause()
	{
		super.onPause();

		// Saving here keeps the list position even when the activity is not stopped afterwards.
		savePlaybackState();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView tv;

		switch(id)
		{
			case 3:
			{
				// For the progress dialog, the fetch depends on the item: live streams use
				// StreamInfoTask unless the URI is known to give no metadata, assets use
				// AssetInfoTask and anything else RemoteInfoTask.
				final AudioItem item = pendingItem;
				// No item, for example after a finished fetch and a restore. The dialog is removed
				// in a posted runnable rather than inside onPrepareDialog, and a toast says so.
				if (item == null)
				{
					if (uiHandler != null)
					{
						uiHandler.post(new TrackInfoFailureRunnable(this));
					}
					break;
				}

				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new Radio197091StreamInfoListener(this, item));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{ item.uri });
						break;
					}
					// A known stream without metadata goes straight to the info dialog with empty
					// metadata.
					showTrackInfo(item, TrackInfo2.empty());
					break;
				}

				pendingItem = item;
				TrackInfoCallback listener = new Radio197091TrackInfoDialogCallback(this, item);

				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try
					{
						String uri = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Example: folder "f" and URI "a.mp3" open "f/a.mp3"; a null or empty
						// folder opens the URI alone.
						String path = (folder != null && ! "".equals(folder)) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (uiHandler != null)
						{
							uiHandler.post(new TrackInfoRefreshRunnable(this, item));
						}
					}
					break;
				}

				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{ item.uri });
				break;
			}
			case 2:
				// Each optional row hides its heading, line and text together when its value is
				// null or empty, so no empty sections show.
				if (showingTrackInfo && trackInfoView != null)
				{
					View view;

					// Title
					view = trackInfoView;
					tv = (TextView) view.findViewById(R.id.title_text);
					if (tv != null) tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

					// Artist if present
					view = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (view != null) view.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null) view.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					// Album if present
					view = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (view != null) view.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null) view.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					// Year if present
					view = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (view != null) view.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null) view.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					// ShoutCast if present
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (view != null) view.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null) view.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					// Description if present
					view = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (view != null) view.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog has laid out
								// its content.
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
						if (view != null) view.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The codes are the ringtone types from handleStoragePermission; any result, granted or
		// not, clears the pending request afterwards.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission is granted. Continue the action.
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission is granted. Continue the action.
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission is granted. Continue the action.
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState)
	{
		super.onRestoreInstanceState(outState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists, the manager's status decides the reload: EXPANDED expands
		// again and SAVED reloads the file with a one-day max age.
		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Radio197091_PlaylistManager.readStatus(this);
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

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set only while a configuration change keeps the activity's objects; onPause clears it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);

		// Save track info dialog if present
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			// The live scroll offset is read here because the field alone may be stale.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Reads the player type preference on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		if (! serviceBound && ! serviceBinding)
		{
			serviceBinding = true;
			// The bind uses the START action and the same player type extra as the other play
			// intents.
			Intent playerIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (! audioCacheBound)
		{
			audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if onStop has cleared it, so repeated starts don't
		// register twice.
		if (audioReceiver == null)
		{
			// Set up to receive stuff we care about from the audio service
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) localBroadcast.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			// Set up to receive ringtone broadcasts
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) localBroadcast.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			// Set up to receive stuff we care about from the playlist manager
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio197091.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197091.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197091.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) localBroadcast.registerReceiver(playlistReceiver, filter);
		}

		// Updates the controls from any service already bound; a new connection refreshes again in
		// onServiceConnected.
		refreshPlayerState();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved only when the manager isn't already saving or expanding
		// it.
		if (playlistExpandable && ! Radio197091_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			// Let service continue playing after activity exit
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioCacheBound)
		{
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blink and the progress runnable start again once the service is bound again.
		if (blinker != null) blinker.stop();
		if (timeView != null)
		{
			timeView.setVisibility(View.VISIBLE);
			timeView.removeCallbacks(progressRunnable);
		}

		// Dropping the cached views makes them be looked up again after the next start.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Installs playlists the manager has loaded or expanded, falls back to expanding when loading
	 * fails, and ends refresh progress on expand errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean playlistMatch = false;

			if ("com.seltetra.radios.de.elsalvador.Radio197091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// playlistMatch is taken before the playlist field is replaced, so it compares the
				// service's playlist with the old one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) playlistMatch = true;
				SharedPreferences prefs = getPlaylistPrefs();
				String storedRepeatMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
				// The stored repeat mode is applied on load, OFF when none is stored; shuffle
				// comes from getPlaylistMode.
				Playlist.RepeatMode repeatMode = (storedRepeatMode != null) ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist audioPlaylist = Radio197091_PlaylistManager.getCurrentPlaylist();
				if (audioPlaylist != null)
				{
					playlist = audioPlaylist;
					// Repeat takes the stored mode on load (OFF when none is stored), and shuffle
					// comes from getPlaylistMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupTrackList();
					// Written back after loading, so the saved copy carries the applied modes.
					savePlaylist();

					if (playlistMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlayerState();

					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						if (blinker != null) blinker.start();
				}
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio197091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The playlist didn't load, so expand it from the resources
				expandPlaylist();
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio197091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as a load, but nothing is saved here because expandPlaylist already asks
				// the manager to save after expanding.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) playlistMatch = true;
				SharedPreferences prefs = getPlaylistPrefs();
				String storedRepeatMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
				Playlist.RepeatMode repeatMode = (storedRepeatMode != null) ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist audioPlaylist = Radio197091_PlaylistManager.getCurrentPlaylist();
				if (audioPlaylist != null)
				{
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupTrackList();

					if (playlistMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio197091.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do here
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio197091.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					if (status != null)
					{
						// Only an expanding error stops the refresh progress; load and save errors
						// leave the screen as it is.
						switch(status)
						{
							case ERROR_LOADING:
							case ERROR_SAVING:
								// Nothing to do here
								break;
							case ERROR_EXPANDING:
								stopRefreshProgress();
								break;
							default:
								break;
						}
					}
				}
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
			}
			else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Updates the controls from the audio service's broadcasts, but only while the service plays
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Make sure this is for our playlist

			if (! isPlayingPlaylist()) return;

			String action = intent.getAction();
			String stateString;

			// New playback state, update control state as needed
			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action))
			{
				stateString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				if (state != null)
				{
					switch(state)
					{
						// Playing stops the blink and keeps the time visible; Paused starts it.
						case Playing:
							refreshPlayerState();
							updatePlayPauseButtons(true);
							if (blinker != null && timeView != null)
							{
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) blinker.start();
							break;
						// Stopped resets the seek bar and time to zero and clears the title unless
						// it already shows no_track.
						case Stopped:
							if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);
							if (blinker != null && timeView != null)
							{
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						case Preparing:
							if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							if (blinker != null && timeView != null)
							{
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						default:
							break;
					}
				}
				// Every state change redraws the list and runs a new cache sync pass, which marks
				// playing, paused and stopped items.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				updateCacheState();
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
				// Update the UI with the new track position.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes no_track; a stopped service clears the title instead,
				// unless it already shows no_track.
				stateString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				if (stateString != null && stateString.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && ! statusText.equals(getString(R.string.no_track)))
					{
						// Player is stopped, so clear the status text
						stateString = "";
					}
				}
				else
				{
					stateString = getString(R.string.no_track);
				}
				setTrackTitle(stateString);
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
			{
				String description = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				if (description != null) setTrackTitle(description);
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

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// A stored PLAYLIST_MODE wins; without one, the local playlist's mode, then the service's,
		// then SEQUENTIAL is used.
		SharedPreferences prefs = getPlaylistPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode playlistMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (playlistMode == null)
		{
			if (playlist != null) return playlist.shuffleMode;
			if (audioService != null) return audioService.getShuffleMode();
			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return playlistMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		// Both the local and the service playlist get the mode, and it is stored so
		// getPlaylistMode returns it later.
		if (playlist != null) playlist.shuffleMode = shuffleMode;
		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) audioPlaylist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) showToast(msg);
	}

	private SharedPreferences getPlaylistPrefs()
	{
		// A named preferences file, separate from the activity preferences that hold the list
		// position and play state.
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		// Repeat goes to the service through setRepeatMode and to the local playlist, then is
		// stored for the next load.
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) showToast(msg);
	}

	/**
	 * Creates the adapter the first time and swaps the playlist into it afterwards, runs a cache
	 * sync, scrolls to the saved row and then carries out any pending auto-play.
	 */
	private void setupTrackList()
	{
		if (recyclerView == null) return;

		AudioListAdapter adapter;
		if (recyclerView.getAdapter() == null)
		{
			adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio197091);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		updateCacheState();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(position);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
				// Like in onServiceConnected, auto-play only starts when the service is stopped or
				// paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && ! playlistMatch))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (! autoPlayPending)
			{
				// Without a pending request there is nothing to play, and autoPlayPending is
				// already false.
				return;
			}
			else
			{
				boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! playlistMatch))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	private void playTrack(int position)
	{
		// The current index is set before the item is read from the adapter, and nothing is sent
		// unless both the item and the service exist.
		if (playlist != null) playlist.setCurrentIndex(position);

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;

		// Create an intent that will start the audio service playing the selected item
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the view reference lets refreshPlayerState set the title for the new track.
			titleView = null;

			// Without a live connection, the play intent is also used to bind, and
			// onServiceConnected refreshes the controls.
			if (! serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlayerState();
		}
	}

	private void refreshPlayerState()
	{
		// Controls change only while the service plays this playlist; a fresh title is fetched
		// only when titleView was cleared.
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.isActive())
			{
				if (titleView == null) setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeView != null) timeView.postDelayed(progressRunnable, 1000);	// Update every second
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		// Before API 23 no permission is needed, so the answer is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a TelephonyManager is treated as having telephony.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		// A swatch of -1 leaves the controls' background unchanged; the title colour is applied
		// either way.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbar != null) toolbar.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(titleColor);
	}

	private void updateRefreshItem()
	{
		// Without the menu item yet, the request is kept in startProgressPending for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		}
		else
		{
			// Start the progress once the menu item exists
			startProgressPending = true;
		}
	}

	/**
	 * Collapses the refresh item's action view and drops any pending progress request.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197091.PlaylistManager.action.SAVE", null, this, Radio197091_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197091_playlist.json");
		// The playlist is handed to the manager before the SAVE request starts, so the service
		// reads the current one.
		Radio197091_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds an empty playlist with the same settings as onCreate's direct build, hands it to the
	 * manager and asks it to expand the resource arrays and save the result; the answer arrives as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197091.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio197091_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio197091/radio_playlist_416339_432666_197091";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		// Hand the playlist to the manager before it starts expanding
		Radio197091_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio197091_track_files);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio197091_track_titles);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio197091_track_descriptions);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio197091_track_types);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197091_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		updateRefreshItem();
	}

	private boolean isPlayingPlaylist()
	{
		// True only when this playlist and the service's are the same playlist by isSameAs.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// If this playlist isn't the one playing, show it as not playing
		boolean playing = isPlaying && isPlayingPlaylist();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}
}
