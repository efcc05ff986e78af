/*
 * Shows one radio station's playlist in a list with play, pause and stop controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks each track's
 * download and play state. The playlist is either built at once from resource arrays or, when
 * expandable, loaded from or expanded into a JSON file by Radio197090_PlaylistManager, which
 * answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds both services
 * and registers the receivers, and onStop undoes all of it, so every service and broadcast
 * callback runs only between those two calls. currentPlaylist, audioService and audioCacheService
 * are the shared state that the receivers, service connections, PlaylistCacheTask and UI handlers
 * read and replace. The class also builds a track info dialog from background lookups and sets
 * tracks as ringtones after the storage and write-settings permission steps.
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

public class Radio197090 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean enabled;

	static
	{
		enabled = true;
	}

	/**
	 * Lowercases the literal and appends a suffix, so every call returns "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Static, so all instances share one checker; isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio197090_activity_title);
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		//noinspection UnnecessaryLocalVariable
		String array[] = this.getResources().getStringArray(R.array.activity_000_classes);
		return array;
	}

	/**
	 * -1 means no station chosen yet; onCreate replaces it with StationNames' default index, and
	 * the share text falls back to that station's name.
	 */
	int stationId = -1;

	/**
	 * Set in onCreate; PlaylistCacheTask reads it from the main thread in onPostExecute to redraw
	 * the rows.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
	 * kept across recreation through the saved bundle.
	 */
	private boolean needRefresh;
	/**
	 * The refresh item while the menu has one, or null once the item has been removed;
	 * expandRefresh and collapseRefresh act on it.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that expandRefresh ran before the menu existed, so onCreateOptionsMenu can show
	 * the progress once refreshItem is set.
	 */
	private boolean progressPending;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * With the values set here, the ringtone, notification and alarm entries are not added to a
	 * track's context menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	/**
	 * Last text passed to setTrackTitle; it is saved in the bundle and compared with the no_track
	 * string when playback stops.
	 */
	private String statusText;

	/**
	 * Runs on a background thread to bring each playlist track's cache entry in line with the
	 * files on storage and with the service's playing state, returning a Boolean telling whether
	 * anything changed. The radio field must be set before execute, which updateCacheState does; a
	 * true result makes onPostExecute redraw every row.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		Radio197090 radio;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			boolean modified = false;
			// Reads the activity's references once, so a service that connects or disconnects
			// during the loop does not change which branch this run follows.
			final Playlist currentPlaylist = radio.currentPlaylist;
			final AudioService audioService = radio.audioService;
			final AudioCacheService audioCacheService = radio.audioCacheService;

			if (currentPlaylist != null && audioCacheService != null)
			{
				// Files only count as present while external storage is mounted; otherwise every
				// entry marked cached is treated as having lost its file.
				final boolean fileCacheAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				// Queued tracks only start downloading when NetworkState reports a connection.
				final boolean downloadAllowed = NetworkState.isAvailable();

				if (audioService != null)
				{
					// When the service plays a different list, the comparison item is
					// AudioItem.empty(), so only a track of the service's own list is taken as
					// current.
					final boolean currentOnPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
					final AudioItem audioItem = currentOnPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					final int n = currentPlaylist.size();
					// The loop checks isCancelled each step, so a newer run started by
					// updateCacheState stops this one early.
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						final AudioItem item = currentPlaylist.getItem(i);
						if (item == null)
							continue;
						// The track's uri is the key under which the cache service stores its
						// entry.
						final String id = item.uri;

						final boolean isCurrent = item.isSameAs(audioItem);

						// Only tracks the cache service already knows are reconciled in this
						// block; the play-state step below runs for the current track either way.
						if (audioCacheService.contains(id))
						{
							CacheItem cacheItem = audioCacheService.getItem(id);
							if (cacheItem.cached)
							{
								// Marked cached but the file is gone or storage is unmounted, so
								// the entry loses its downloaded flag.
								if (!(fileCacheAvailable && radio.cacheFileExists(cacheItem.fileName)))
								{
									audioCacheService.setDownloaded(id, false);
									modified = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED state without the cached flag is settled one way or
								// the other: an existing file sets the flag, a missing one resets
								// the state to NONE.
								if (fileCacheAvailable && radio.cacheFileExists(cacheItem.fileName))
									audioCacheService.setDownloaded(id, true);
								else
									audioCacheService.setState(id, CacheItem.CacheState.NONE);
								modified = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// A queued track is downloaded only if it is downloadable and not a
							// stream.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isStream())
									audioCacheService.download(item.uri);
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								// A PLAYING or STREAMING mark on a track the service is not
								// playing is out of date, so it becomes STOPPED.
								if (!currentOnPlaylist || !isCurrent)
								{
									audioCacheService.setState(id, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
						}

						// The service's current track takes its state from the service: STREAMING
						// or PLAYING while playing, PAUSED while paused; in any other service
						// state continue leaves the entry as it is.
						if (currentOnPlaylist && isCurrent)
						{
							final CacheItem.CacheState newState;
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
									newState = CacheItem.CacheState.STREAMING;
								else
									newState = CacheItem.CacheState.PLAYING;
							}
							else if (audioService.isPaused())
								newState = CacheItem.CacheState.PAUSED;
							else
								continue;
							audioCacheService.setState(id, newState);
							modified = true;
						}
					}
				}
				else
				{
					// Without a bound audio service only file presence is checked; play states are
					// left untouched.
					final int n = currentPlaylist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						final AudioItem item = currentPlaylist.getItem(i);
						if (item == null)
							continue;
						final String id = item.uri;

						if (audioCacheService.contains(id))
						{
							CacheItem cacheItem = audioCacheService.getItem(id);
							if (cacheItem.cached)
							{
								// Cached with its file present: nothing to change.
								if (fileCacheAvailable && radio.cacheFileExists(cacheItem.fileName))
									continue;
								audioCacheService.setDownloaded(id, false);
							}
							else
							{
								// Entries neither cached nor DOWNLOADED need no file check.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (fileCacheAvailable && radio.cacheFileExists(cacheItem.fileName))
									audioCacheService.setDownloaded(id, true);
								else
									audioCacheService.setState(id, CacheItem.CacheState.NONE);
							}
							// Reached only after one of the two updates above, so modified
							// reflects a real change.
							modified = true;
						}
					}
				}
			}

			// Boxed to Boolean; onPostExecute casts it back.
			return modified;
		}

		@Override
		protected final void onPostExecute(Object modified)
		{
			// AsyncTask calls onCancelled instead of onPostExecute after cancel, but this check
			// also covers a cancel that races the result.
			if (isCancelled())
				return;

			//noinspection SimplifiableIfStatement
			if (!(Boolean) modified || radio.recyclerView == null)
				return;

			// Rows are redrawn only when something changed and the list exists;
			// notifyDataSetChanged rebinds every visible row.
			final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	@Override
	protected void onToolbarSwatchReady(int baseColor, int contrastingColor)
	{
		// -1 means no swatch colour, so the controls keep their current background.
		if (baseColor != -1)
		{
			swatchColor = baseColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(swatchColor);
		}
		// The contrasting colour tints the controls; -1 makes applyToolbarColors fall back to the
		// toolbar theme's text colour.
		applyToolbarColors(contrastingColor);
	}

	private void applyToolbarColors(int color)
	{
		// With -1 and no toolbar theme, baseColor keeps its previous value, which starts as the
		// field's initial value.
		if (color == -1)
		{
			int swatchTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (swatchTheme != 0)
			{
				Context swatchColor = ThemeUtils.getThemedContext(this, swatchTheme);
				baseColor = ThemeUtils.getTextColor(swatchColor);
			}
		}
		else
			this.baseColor = color;

		// accentColor starts as baseColor and is replaced by the theme's accent for that base
		// colour when a toolbar theme exists.
		accentColor = baseColor;
		int swatchTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (swatchTheme != 0)
		{
			Context swatchColor = ThemeUtils.getThemedContext(this, swatchTheme);
			accentColor = ThemeUtils.getAccentColor(swatchColor, baseColor);
		}

		// Each control may be missing from the inflated layout, so every view is checked before it
		// is tinted.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(baseColor);

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(baseColor);

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set here because onStart registers all receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio197090_activity_title);

		// The stub with id music_controls is replaced by the radio_controls layout;
		// setInflatedId(NO_ID) leaves the inflated root with the id from its own layout.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// The buttons have to be found after the stub is inflated; the activity itself is the
		// click listener and onClick tells them apart by id.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The layout must contain the recycler; the rest of the class reads this field without
		// rechecking the view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only filled once; a station already set is kept.
		if (stationId == -1)
			stationId = StationNames.getDefaultIndex(this);

		// true while the track info dialog is showing or being prepared
		boolean trackInfoPending;
		// The track info dialog counts as pending when it was showing or when a lookup item was
		// saved; this decides the maximum file age passed to loadPlaylist below.
		if (savedInstanceState != null)
		{
			// restore state
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status text back into the newly inflated title view.
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;

		final Intent intent = getIntent();
		// Autoplay extras are read only on first creation, so a rotation does not start the track
		// again; -1 means no track requested.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// Unless the manager is loading or expanding, an expandable list is loaded from its file.
		// Otherwise the list is built at once from the resource arrays.
		if (!Radio197090_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio197090_track_types, R.array.Radio197090_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is passed as the file's maximum
				// age; while the track info dialog is showing or pending, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0);
			}
			else
			{
				// A playlist that cannot be expanded is built straight from the four resource
				// arrays, with the stored or fallback shuffle mode and repeat off.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio197090/radio_playlist_416339_432666_197090";
				expander = expander.fromResources(this, R.array.Radio197090_track_files, R.array.Radio197090_track_titles, R.array.Radio197090_track_descriptions, R.array.Radio197090_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				currentPlaylist = expander.build();
				// audioService is still null on a fresh instance, so refreshList sets up the
				// adapter and returns before autoplay; onServiceConnected handles a requested
				// track later.
				refreshList();
			}
		}
		else
		{
			// While the manager is busy, the flags come from the bundle on recreation and are
			// computed fresh only on first creation.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio197090_track_types, R.array.Radio197090_track_files);
				needRefresh = playlistExpandable;
			}

			// refreshItem is still null here, so expandRefresh only sets progressPending, which
			// onCreateOptionsMenu then applies.
			if (Radio197090_PlaylistManager.isExpanding(this))
				expandRefresh();
		}

		// Makes the volume keys change the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 selects the toolbar theme's text colour until a swatch arrives through
		// onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the banner into the same container as in onCreate.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private boolean hasTelephony()
	{
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none, which hides and refuses the ringtone action.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then starts a cache
	 * state run, restores the saved scroll position and finally handles any pending autoplay.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio197090));
		else
		{
			@SuppressWarnings("unchecked") final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(currentPlaylist);
		}
		updateCacheState();

		{
			// listIndex is written by saveListIndex into this activity's own preferences file.
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
		}

		// Autoplay needs both a playlist and a connected service; otherwise the request stays set
		// for onServiceConnected.
		if (currentPlaylist == null || audioService == null)
			return;

		if (autoPlayTrack >= 0)
		{
			final boolean sameAsCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
			// && binds tighter than ||: play when the service is stopped, or paused on another
			// list. Paused on this same list, nothing restarts.
			if (audioService.isStopped() || audioService.isPaused() && !sameAsCurrentPlaylist)
				playTrack(autoPlayTrack);
			// Cleared after one attempt whether or not the track was played.
			autoPlayTrack = -1;
		}
		else if (autoPlayFirst)
		{
			final boolean sameAsCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !sameAsCurrentPlaylist)
				playTrack(0);
		}
		else
			return;
		// Also reached from the autoPlayTrack branch, so both requests end cleared.
		autoPlayFirst = false;
	}

	private SharedPreferences getPrefs()
	{
		// One shared preferences file holds the stored shuffle and repeat modes.
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order of sources: the stored mode, then the current playlist's mode, then the service's,
	 * then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored text is not a
	 * ShuffleMode name.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// The stored mode comes first; without one the playlist, the service, then SEQUENTIAL.
		final String stored = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (mode == null)
		{
			if (currentPlaylist != null)
				mode = currentPlaylist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Applies the mode to this list and to whatever list the service holds, stores its name for
	 * later loads, and shows the toast only for non-empty text; commit writes synchronously.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText)
	{
		if (currentPlaylist != null)
			currentPlaylist.shuffleMode = shuffleMode;
		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * The service receives the mode through its setter while this list's field is set directly;
	 * the stored name is read back when the manager reports a loaded or expanded playlist.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = repeatMode;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	private void saveListIndex()
	{
		if (layoutManager == null)
			return;

		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
		// stored as 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
			index = 0;
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				// The playback state and current index are stored alongside the scroll position
				// when a playlist exists.
				if (currentPlaylist != null)
				{
					editor.putString("playerState", currentPlaylist.playbackState.name());
					editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		final int viewId = view.getId();
		if (viewId == R.id.play)
		{
			// The current list is handed to the service before the play intent, which carries the
			// list's current index (0 without a list) and player type 3.
			if (audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 3;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// When the service plays this list it steps itself; otherwise only the list's current
			// index moves and the rows are redrawn.
			if (isPlayingThisPlaylist())
			{
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (currentPlaylist != null)
			{
				currentPlaylist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (currentPlaylist != null)
			{
				currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}

		else if (viewId == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Presses cycle OFF, ONE_TRACK, ALL_TRACKS, OFF; without a list the mode reads as OFF,
			// so the first press asks for ONE_TRACK.
			final Playlist.RepeatMode repeatMode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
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

	/**
	 * Moves the list to the index, checks the adapter has an item there, then gives the service
	 * this list and sends a play intent for that index. The service is bound with the same intent
	 * if not yet bound, or the UI refreshed if it is.
	 */
	private void playTrack(final int index)
	{
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(index);

		// recyclerView is expected to exist here; the adapter supplies the item used to validate
		// the index.
		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(index);
		// Without an item or a service the list's index has still moved, which the rows show on
		// their next redraw.
		if (item == null || audioService == null)
			return;

		audioService.setPlaylist(currentPlaylist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
		startService(intent);
		// refreshPlaybackUi writes the now-playing text only when trackTitleView is null, so
		// clearing it makes the new track's title appear.
		trackTitleView = null;
		if (!serviceBound)
		{
			// Marks a bind in progress so onStart and onStop treat the connection as taken.
			serviceBinding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
			refreshPlaybackUi();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when the service exists and holds a playlist that isSameAs this one.
		return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Each branch sets handled; unhandled items go to the base class at the end.
		boolean handled = false;
		final int id = item.getItemId();
		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			handled = true;
		}
		else if (id == R.id.share)
		{
			// Share text: the service's now-playing text (unless it is the no_track string) plus
			// the track's shareable uri; else the list's selected track; else the station name.
			String nowPlayingText = "";
			if (audioService != null && audioService.hasTrack())
			{
				final String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					nowPlayingText = getString(R.string.listening_to, trackTitle);

				AudioItem serviceItem = audioService.getCurrentItem();
				if (serviceItem != null && serviceItem.hasShareableUri())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += serviceItem.uri;
				}
			}
			else if (currentPlaylist != null)
			{
				if (currentPlaylist.getCurrentIndex() != -1)
				{
					AudioItem selectedItem = currentPlaylist.getCurrentItem();
					nowPlayingText = nowPlayingText(selectedItem);
				}
			}
			if (nowPlayingText.length() == 0)
				nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));

			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);

			handled = true;
		}
		else if (id == R.id.shuffle_mode_off)
		{
			// handled stays false, so the base class's onOptionsItemSelected also runs for the
			// shuffle items.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		}
		else if (id == R.id.repeat_mode_off)
		{
			// The repeat items need a list; without one handled stays false and the base class
			// gets the item.
			if (currentPlaylist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else
				handled = false;
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (currentPlaylist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (currentPlaylist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.refresh)
		{
			// Saves the scroll position before asking the manager to rebuild the list from the
			// resource arrays.
			saveListIndex();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}

		if (!handled && super.onOptionsItemSelected(item))
			handled = true;

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is shown as an action with its icon, or removed entirely.
		if (shareMenuEnabled)
		{
			final MenuItem item = menu.findItem(R.id.share);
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
			menu.removeItem(R.id.share);

		// The refresh item exists only for expandable lists; a pending progress is shown as soon
		// as the item is found.
		if (!needRefresh)
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		else
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending)
				expandRefresh();
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	// shows the refresh progress, or remembers to show it once the menu exists
	private void expandRefresh()
	{
		// progressPending is saved in the bundle, so a progress asked for before a rotation shows
		// again once the new menu is built.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	/**
	 * progressPending is cleared even without a menu item, so a later menu build does not show a
	 * finished progress.
	 */
	private void collapseRefresh()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}

	/**
	 * On connect it stores the service, refreshes the controls, starts the blink when paused on
	 * this list, then reconciles playlists: an empty service list takes this one, an equal list
	 * replaces this one so both share one instance, and a different list is left playing. Pending
	 * autoplay is handled last.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			final ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				if (blinkTimer != null)
					blinkTimer.start();

			// Reconciliation needs both a playlist and a service; until the playlist exists the
			// service keeps its own.
			if (currentPlaylist == null || audioService == null)
				return;

			Playlist newPlaylist = audioService.getPlaylist();
			if (newPlaylist == null || newPlaylist.size() == 0)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			else if (currentPlaylist.isSameAs(newPlaylist))
			{
				// Adopting the service's instance lets its index and state changes show in the
				// rows.
				currentPlaylist = newPlaylist;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				// reassign adapter
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(newPlaylist);
			}

			if (autoPlayTrack >= 0)
			{
				// Same rule as in refreshList: play when stopped, or paused on another list.
				if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayFirst = false;
				return;
			}
			else if (autoPlayFirst)
			{
				// Unlike refreshList, track 0 is played here without checking the service state.
				playTrack(0);
				autoPlayFirst = false;
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * On connect it loads entries from audio_cache.dat into the service, then sets this activity's
	 * own cache file, and runs the cache task so the rows show the loaded states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			final ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;

			audioCacheService.mergeFrom("audio_cache.dat");
			audioCacheService.setCacheFile("Radio197090_cache.dat");
			updateCacheState();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			// Clearing the reference makes PlaylistCacheTask and cacheFileExists treat the cache
			// as absent until the next bind.
			audioCacheService = null;
			cacheSession = null;
		}
	};

	private LocalBroadcastManager broadcastManager;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * View references are looked up lazily when null and cleared in onStop, so views from an old
	 * layout are not kept.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * Each run shows the time when this is true, then flips it; starting from false, the first run
	 * hides the time and the next shows it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Blinks the elapsed time while paused; started on Paused and stopped on Preparing, Playing,
	 * Stopped and in onStop.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Set by the service connections and checked for null before each use.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private CacheSession cacheSession;
	/**
	 * The most recent cache run, kept so a newer one can cancel it and onStop can stop it.
	 */
	private PlaylistCacheTask playlistCacheTask;

	// Runs the cache state task again, in place of one still running
	private void updateCacheState()
	{
		// cancel(true) interrupts the old run; its loop stops at isCancelled and its result never
		// reaches the rows.
		if (playlistCacheTask != null)
			playlistCacheTask.cancel(true);
		playlistCacheTask = new PlaylistCacheTask();
		playlistCacheTask.radio = this;
		playlistCacheTask.execute();
	}

	/**
	 * Holds bindService's result, so a failed bind stays false and is tried again on the next
	 * onStart.
	 */
	private boolean cacheBound;

	/**
	 * Created with the activity on the main thread, so lookup callbacks can post dialog work to
	 * it.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Callers first make the argument currentPlaylist, then this copies the service's position and
	 * state into it and hands it to the service; a service playing another list is left alone.
	 */
	private void syncServicePlaylist(final Playlist playlist)
	{
		if (audioService == null || playlist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.isLoggingEnabled();
			// Callers set currentPlaylist to the argument first, so the service's playlist is
			// compared with the argument itself; isSameAs() then checks it is the same playlist.
			if (servicePlaylist != playlist)
			{
				// the service runs another playlist, so leave it alone
				if (!servicePlaylist.isSameAs(playlist))
					return;
				// Takes the service list's index, but if it is -1 or points at a different item
				// than the service's current one, the track is searched by item and then by uri.
				// Example: after an expansion the service list's index 3 no longer matches its
				// track, and the search finds the track at index 5.
				int newCurrent = servicePlaylist.getCurrentIndex();
				if (newCurrent == -1 || !AudioItem.areSame(servicePlaylist.getItem(newCurrent), audioService.getCurrentItem()))
				{
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null)
					{
						newCurrent = playlist.indexOf(serviceItem);
						if (newCurrent == -1)
							newCurrent = playlist.indexOfUri(serviceItem.uri);
					}
					else
						newCurrent = -1;
				}
				// An index not found (-1) or out of range leaves the list's own index unchanged.
				if (playlist.isValidIndex(newCurrent))
					playlist.setCurrentIndex(newCurrent);
			}
			// Copied whenever the service had a list, so the rows show the service's real state.
			playlist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
	}

	/**
	 * Handles the playlist manager's broadcasts: a loaded list replaces currentPlaylist and is
	 * saved, a missing file starts an expansion, an expanded list replaces currentPlaylist and
	 * ends the refresh progress, and an expansion error also ends it. Other actions, such as
	 * PLAYLIST_SAVED, do nothing here.
	 */
	@SuppressWarnings("WeakerAccess")
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.Radio197090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before currentPlaylist is replaced, so it compares the service's list
				// with the old one; a service with no list counts as on it.
				boolean serviceOnCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
				final String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
				// Repeat comes from the stored name with OFF when none is stored; valueOf throws
				// on a name that is not a RepeatMode.
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newList = Radio197090_PlaylistManager.getCurrentPlaylist();
				if (newList == null)
					return;
				// Repeat mode takes the stored mode (OFF when none is stored) on every load, while
				// shuffle keeps the value from getShuffleMode.
				currentPlaylist = newList;
				currentPlaylist.repeatMode = repeatMode;
				currentPlaylist.shuffleMode = shuffleMode;

				syncServicePlaylist(currentPlaylist);

				refreshList();
				// The loaded list is written back to the file through the manager.
				savePlaylistFile();

				// A service that was on the old list, or on none, now gets the new one.
				if (serviceOnCurrent)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
				}

				refreshPlaybackUi();
				// The time blinks when the service is paused on this list, as after a bind.
				if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					if (blinkTimer != null)
						blinkTimer.start();
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio197090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// file is missing, so have the playlist expanded
				expandPlaylist();
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio197090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, but the list is not saved here because the expand intent
				// asked the manager to save after expanding, and the progress is collapsed even
				// when no list came back.
				boolean serviceOnCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
				final String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newList = Radio197090_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					currentPlaylist = newList;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					refreshList();

					if (serviceOnCurrent)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
				}

				collapseRefresh();
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio197090.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra names a PlaylistStatus; only an expansion error acts, by ending
				// the refresh progress.
				final String statusString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						collapseRefresh();
						break;
					}
				}
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/**
	 * Updates the controls from the audio service's broadcasts, but only while the service plays
	 * this list; state changes, position ticks, now-playing text and errors each have a branch,
	 * and other actions fall through.
	 */
	@SuppressWarnings("WeakerAccess")
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
				// Preparing shows the new title and the pause button, stops the blink and resets
				// the seek bar and time to 0:00.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updateControls(true);
					if (blinkTimer != null && currentTimeView != null)
					{
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Playing:
					refreshPlaybackUi();
					updateControls(true);
					if (blinkTimer != null && currentTimeView != null)
					{
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Pause shows the play button and blinks the time.
				case Paused:
					updateControls(false);
					if (blinkTimer != null)
						blinkTimer.start();
					break;
				// Stop resets position and controls; the title is cleared unless it already shows
				// the no_track string.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					updateControls(false);
					if (blinkTimer != null && currentTimeView != null)
					{
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				}
				// After each state change the rows are redrawn and the cache task rerun, so
				// PLAYING, STREAMING and PAUSED marks follow the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				updateCacheState();
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null)
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null)
				{
					// The position defaults to 0 and is shown both on the bar and as text through
					// TimeFormatter.
					final int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					final int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text shows no_track; while stopped, new text is replaced by "" unless the
				// title already shows no_track, so a stopped player does not show a track name.
				String nowPlayingText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
			{
				// An error message takes the place of the track title.
				final String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, the index holds an item, the item is not a
	 * live stream and, for a ringtone, the device has telephony; each failure shows a toast.
	 * Otherwise SetRingtoneService gets the item, the list's folder and the type.
	 */
	private void setRingtone(final int position, final int ringtoneType)
	{
		final String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (currentPlaylist != null)
		{
			if (currentPlaylist.isValidIndex(position))
				item = currentPlaylist.getItem(position);

			if (item != null)
			{
				if (item.type.isStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
				intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps RingtoneManager's ringtone, notification and alarm types to labels; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneLabel(final int ringtoneType)
	{
		int string;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			string = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			string = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			string = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(string);
	}

	/**
	 * The list shown in the rows; replaced on manager broadcasts and when the service already
	 * holds an equal list.
	 */
	private Playlist currentPlaylist;

	/**
	 * serviceBinding is true from bindService until onStop; serviceBound from connect until
	 * disconnect or onStop. onStop unbinds when either is set.
	 */
	private boolean serviceBound = false, serviceBinding = false;

	/**
	 * One toast is reused so quick presses replace its text rather than stacking.
	 */
	private Toast toast = null;

	private int baseColor = -0x20000001;
	private int swatchColor;
	private int accentColor = -0x20000001;

	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * Filled by setTrackInfo and saved in the bundle; a null or empty value hides that section of
	 * the info dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a lookup for this item is pending; saved in the bundle so a recreated
	 * activity knows a lookup was under way.
	 */
	AudioItem trackInfoItem;

	/**
	 * The running lookup, cancelled when the wait dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last stream whose lookup gave no info; isNewTrackHtml refuses a new lookup for
	 * it. Volatile so writes are seen across threads.
	 */
	volatile String lastBad7Html;

	// The track info helpers (Radio197090TrackInfoCallback, Radio197090ShowInfoRunnable) call these while they fill the info dialog's fields
	void clearTrackInfoState()
	{
		// Forget the info task
		infoTask = null;
	}

	void showRefreshAction()
	{
		// No lookup is pending any more
		trackInfoItem = null;
	}

	void updateTrackInfoViews()
	{
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}
	/**
	 * True while the info dialog is up; cleared by its OK button or cancel, and saved so the
	 * dialog can be restored.
	 */
	boolean showingTrackInfo;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private void setTrackTitle(final String newTitle)
	{
		// statusText is kept even when no title view exists, so the text survives in the bundle.
		statusText = newTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(newTitle);
	}

	private void setTimeText(final String string)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(string);
	}

	/**
	 * The pause button shows only when playing and the service is on this list; otherwise the play
	 * button shows. Example: playing true while the service plays another list still shows play.
	 */
	private void updateControls(final boolean playing)
	{
		final int showPause = playing && isPlayingThisPlaylist() ? 1 : 0;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (showPause != 0)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (showPause != 0)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * Does nothing unless the service plays this list; then sets the title if no view was cached,
	 * the time from the position (-1 shows 0:00), schedules progressRunnable in one second while
	 * playing, and sets the buttons.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				final int position = audioService.getPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");

				// currentTimeView is only non-null if setTimeText above found the view.
				if (audioService.isPlaying())
					if (currentTimeView != null)
						currentTimeView.postDelayed(progressRunnable, 1000);
			}
			else
				setTimeText("0:00");

			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Polls the position once a second while playing and reschedules itself on the seek bar, or
	 * the time view when there is no bar; it stops once the service is no longer playing.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar != null)
			{
				final int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					// ProgressBar clamps progress into its range, so -1 shows as the start.
					seekBar.setProgress(position);
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
			else
			{
				final int position = audioService.getPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");

				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressRunnable, 1000);
			}
		}
	};

	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity hands over state across a configuration change; onPause sets it
		// back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// Saved only while a lookup is pending; onCreate treats its presence as a pending dialog.
		if (trackInfoItem != null)
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		bundle.putString("LastBad7Html", lastBad7Html);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read live from the dialog only while it shows; otherwise the key
		// is absent and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Ids passed to showDialog and removeDialog; other ids go to the base class.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PLEASE_WAIT_DIALOG = 3;

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case TRACK_INFO_DIALOG:
			final LayoutInflater inflater = LayoutInflater.from(this);
			// Inflated without a parent and kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its children.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							// Both closing paths clear the flag so the dialog is not restored
							// after a rotation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(final DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case PLEASE_WAIT_DIALOG:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait stops the lookup and clears its state; removeDialog discards
				// the dialog so the next request builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(PLEASE_WAIT_DIALOG);
						}
					}
				});
				dialog = (Dialog) progressDialog;
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs each time showDialog shows a dialog: for the info dialog it fills the views from the
	 * fields, for the wait dialog it starts the lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				// An empty or missing title shows the track_has_no_title string.
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, line and text are hidden together when its field is
				// empty and shown together when it has text.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				else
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				else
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

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				else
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				else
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The saved scroll is applied after layout through post, and only when a
						// description is shown.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
			}
		}
		else if (id == PLEASE_WAIT_DIALOG)
		{
			// Picks the lookup by kind: a stream uses StreamInfoTask unless its uri matches the
			// last failed one, which shows an empty result; an asset uses AssetInfoTask on the
			// opened file; anything else uses RemoteInfoTask. Without an item an error runnable is
			// posted.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isStream())
				{
					if (isNewTrackHtml(item.uri))
					{
						trackInfoItem = item;
						final StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio197090AudioLoadListener(this, item));
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					}
					else
						showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				trackInfoItem = item;
				final TrackInfoCallback listener = new Radio197090TrackInfoCallback(this, item);
				if (item.isAsset())
				{
					final AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try
					{
						String fileSpec = item.uri;
						String assetFolder = currentPlaylist != null ? currentPlaylist.folder : null;
						// The list's folder is prefixed to the asset name: folder "music" and uri
						// "a.mp3" open "music/a.mp3".
						if (assetFolder != null && !"".equals(assetFolder))
							fileSpec = assetFolder + "/" + fileSpec;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileSpec)});
					}
					catch (IOException e)
					{
						// An asset that cannot be opened clears the lookup state and posts
						// Radio197090ShowInfoRunnable for the item.
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (mainHandler != null)
							mainHandler.post(new Radio197090ShowInfoRunnable(this, item));
					}
					return;
				}
				final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
				infoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[]{item.uri});
			}
			else if (mainHandler != null)
				mainHandler.post(new Radio197090ErrorRunnable(this));
		}
	}

	/**
	 * Clears the pending lookup, then on the main thread closes the wait dialog, fills the fields,
	 * resets the scroll and shows the info dialog. A stream lookup that returned nothing records
	 * its uri so the next request skips the fetch.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		infoTask = null;
		trackInfoItem = null;
		if (mainHandler != null)
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(PLEASE_WAIT_DIALOG);
					setTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					// TrackInfo2.empty() is compared by identity, so only that exact object counts
					// as no info.
					if (isNewTrackHtml(item.uri) && item.type.isStream()
							&& (trackInfo == null || trackInfo == TrackInfo2.empty()))
						lastBad7Html = item.uri;
				}
			});
	}

	private void setTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		if (trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			final String nl = System.getProperty("line.separator");
			// With a song title, the dialog title is the item title, two line separators and the
			// song title: "Station" and "Song" give "Station", a blank line, then "Song".
			trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + nl + nl + trackInfo.getSongTitle() : item.title;
			StringBuilder sb = new StringBuilder();
			// The stream block lists online or offline status, current and unique listeners, peak,
			// maximum and bitrate, one per line.
			sb.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(nl).append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
			sb.append(nl).append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
			sb.append(nl).append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
			sb.append(nl).append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
			trackInfoShoutcast = sb.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always emptied, so those sections stay hidden; the
		// description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewTrackHtml(final String trackUrl)
	{
		// A null uri counts as not new, so no stream lookup starts for it.
		return trackUrl != null && !trackUrl.equals(lastBad7Html);
	}

	private boolean cacheFileExists(final String path)
	{
		final AudioCacheService cache = audioCacheService;
		// Needs a bound cache service and a non-empty name; the full path comes from the service.
		return cache != null && path != null && path.length() > 0 && new File(cache.getFilePath(path)).exists();
	}

	/**
	 * Builds the share text: the title with any of album, artist and year in brackets, then the
	 * shareable uri; without a title only the uri. Example: title "T", artist "A", year "Y", no
	 * album gives "T (A, Y)". Returns "" when nothing is found, otherwise wraps it in
	 * listening_to.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		if (item != null)
		{
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				final String album = item.album;
				final String artist = item.artist;
				final String shoutcast = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
				if (hasAlbum || hasArtist || hasShoutcast)
				{
					String tracks = trackTitle + " (";
					if (hasAlbum)
					{
						tracks += album;
						if (hasArtist)
							tracks += ", " + artist;
						if (hasShoutcast)
							tracks += ", " + shoutcast;
					}
					else if (hasArtist)
					{
						tracks += artist;
						if (hasShoutcast)
							tracks += ", " + shoutcast;
					}
					else if (hasShoutcast)
						tracks += shoutcast;
					tracks += ")";
					trackTitle = tracks;
				}
				if (item.hasShareableUri())
				{
					if (trackTitle.length() > 0)
						trackTitle += " ";
					trackTitle += item.uri;
				}
				nowPlayingText = trackTitle;
			}
			else
			{
				final String itemId = item.uri;
				if (itemId != null && itemId.length() > 0)
					nowPlayingText = item.uri;
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	@Override
	public void onItemClick(final int index)
	{
		// Negative indexes from the adapter are ignored.
		if (index < 0)
			return;

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Index requested by the launching intent; -1 means none, and it is cleared after one attempt.
	 */
	int autoPlayTrack = -1;

	int displayRotation = -1;

	boolean autoPlayFirst;

	/**
	 * Decides whether onStop saves the playlist file and onRestart reloads or re-expands it.
	 */
	boolean playlistExpandable = false;

	/**
	 * Each entry's group id says which action it is and its item id holds the track index;
	 * onContextItemSelected reads both back. Group 6 is info, 1 ringtone, 2 notification, 3 alarm
	 * and 4 share.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu contextMenu, final int index)
	{
		if (currentPlaylist == null)
			return;

		if (currentPlaylist.isValidIndex(index))
		{
			AudioItem item = currentPlaylist.getItem(index);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasTelephony())
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int itemId = item.getItemId();
		// Entries with item id -1 carry no track index and go to the base class.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		final int groupId = item.getGroupId();
		switch (groupId)
		{
		// Groups 1 to 3 first check write-settings access; without it the user is sent to the
		// system setting, and onActivityResult continues the request.
		case 1:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
					requestRingtone(1, itemId);
				else
					requestWriteSettings(1, itemId);
			}
			break;
		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
					requestRingtone(2, itemId);
				else
					requestWriteSettings(2, itemId);
			}
			break;
		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
					requestRingtone(3, itemId);
				else
					requestWriteSettings(3, itemId);
			}
			break;
		case 4:
			if (shareEnabled)
			{
				Intent intent = null;
				if (currentPlaylist != null)
				{
					AudioItem selectedItem = currentPlaylist.getItem(itemId);
					if (selectedItem != null)
					{
						String nowPlayingText = nowPlayingText(selectedItem);
						if (nowPlayingText.length() == 0)
							nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
					startActivity(intent);
			}
			break;
		// Setting trackInfoItem before showDialog lets onPrepareDialog start the lookup for this
		// track.
		case 6: // track info
			if (currentPlaylist != null)
			{
				AudioItem infoItem = currentPlaylist.getItem(itemId);
				if (infoItem != null)
				{
					infoItem.type.isStream();
					trackInfoItem = infoItem;
					showDialog(PLEASE_WAIT_DIALOG);
				}
			}
			break;
		// Builds a play intent for this track and list, wrapped in a PendingIntent along with a
		// nested one that reloads the playlist file, and asks the cache service to download the
		// track and then fire it. When the cache service is not bound, the same request goes
		// through a DOWNLOAD intent.
		case 11: // play after caching
			if (currentPlaylist != null)
			{
				AudioItem playItem = currentPlaylist.getItem(itemId);
				if (playItem != null && playItem.isDownloadable() && !playItem.type.isStream())
				{
					int responseId = IdGenerator.next();
					Playlist listToPlay = currentPlaylist;
					String title = playItem.title;

					Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
					if (listToPlay != null)
						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", listToPlay.id);
					playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio197090_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
					final Intent loadIntent = Radio197090_PlaylistManager.createLoadIntent(this, "Radio197090_playlist.json");
					// Each PendingIntent gets a new request code from IdGenerator, so one does not
					// replace another with the same intent.
					playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, responseId, playIntent, 0);

					if (playPendingIntent != null)
					{
						if (audioCacheService != null)
							audioCacheService.download(playItem.uri, false, true, playPendingIntent);
						else
						{
							Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", playItem.uri);
							downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		// Download only, with autoplay off when going through the intent.
		case 12:
			if (currentPlaylist != null)
			{
				AudioItem startItem = currentPlaylist.getItem(itemId);
				if (startItem != null && startItem.isDownloadable() && !startItem.type.isStream())
				{
					if (audioCacheService != null)
						audioCacheService.download(startItem.uri);
					else
					{
						Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", startItem.uri);
						downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
		// Cancelling needs a bound cache service; without one nothing happens.
		case 13:
			if (currentPlaylist != null && audioCacheService != null)
			{
				AudioItem cancelItem = currentPlaylist.getItem(itemId);
				if (cancelItem != null)
					audioCacheService.cancelDownload(cancelItem.uri);
			}
			break;
		case 14:
		case 15: // play now
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only on the service's current track of this same list.
		case 16: // pause
			if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17: // stop
			if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// Playback stops only if this is the current track; the count is reset to 0 whenever the
		// cache service is bound, and the rows redraw after any change.
		case 18:
			if (audioService != null && currentPlaylist != null)
			{
				boolean changed = false;
				if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null)
						audioCacheService.setCount(currentPlaylist.getUri(itemId), 0);
					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setCount(currentPlaylist.getUri(itemId), 0);
					changed = true;
				}
				if (changed)
				{
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// Deletes through the bound cache service, or through a DELETE intent when not bound.
		case 19:
			if (currentPlaylist != null)
			{
				AudioItem deleteItem = currentPlaylist.getItem(itemId);
				if (deleteItem != null)
				{
					if (audioCacheService != null)
						audioCacheService.delete(deleteItem.uri);
					else
					{
						Intent deleteIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", deleteItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every handled group reports the item as consumed.
		return true;
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(final long maxAgeMilliseconds)
	{
		final Intent loadPlaylistIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio197090.PlaylistManager.action.LOAD", null,
			this, Radio197090_PlaylistManager.class);
		String playlistFilename = "Radio197090_playlist.json";
		loadPlaylistIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", playlistFilename);
		loadPlaylistIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		this.startService(loadPlaylistIntent);
	}

	private void expandPlaylist()
	{
		final Intent loadPlaylistIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio197090.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio197090_PlaylistManager.class);
		// The manager's current list is seeded with a list built without the resource arrays; the
		// EXPAND intent passes the array ids so the manager fills it, then saves it to the file.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio197090/radio_playlist_416339_432666_197090";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio197090_PlaylistManager.setCurrentPlaylist(expander.build());
		loadPlaylistIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio197090_track_files);
		loadPlaylistIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio197090_track_titles);
		loadPlaylistIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio197090_track_descriptions);
		loadPlaylistIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio197090_track_types);
		String playlistFilename = "Radio197090_playlist.json";
		loadPlaylistIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", playlistFilename);
		loadPlaylistIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(loadPlaylistIntent);
		// Shows the refresh progress until PLAYLIST_EXPANDED or an expansion error collapses it.
		expandRefresh();
	}

	private void savePlaylistFile()
	{
		final String filename = "Radio197090_playlist.json";
		final Intent savePlaylistIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio197090.PlaylistManager.action.SAVE", null,
				this, Radio197090_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
		// The intent carries only a file name, so the manager is given the list to save through
		// its static setter first.
		Radio197090_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		this.startService(savePlaylistIntent);
	}

	private void showToast(final String message)
	{
		if (message == null || message.length() <= 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	// request types 1, 2 and 3 stand for ringtone, notification sound and alarm sound
	private void requestRingtone(final int requestType, final int position)
	{
		// The request is kept in fields for the dialog and permission callbacks; requestType also
		// serves as the permission request code matched by cases 1 to 3 in
		// onRequestPermissionsResult.
		pendingRingtoneType = requestType;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, OK requests the permission and any other answer or a cancel
			// drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio197090.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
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
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(final DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
		}
		else
		{
			// With the permission already granted the ringtone is set at once and the pending
			// request is cleared.
			switch (requestType)
			{
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettings(final int requestType, final int position)
	{
		// Stored so onActivityResult can resume the request after the settings screen.
		pendingRingtoneType = requestType;
		pendingTrackIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system write-settings page for this package; the result
						// arrives with request code 50.
						intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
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
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(final DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_MANAGE_WRITE_SETTINGS:
			// With access granted the request resumes through requestRingtone, which may still ask
			// for the storage permission.
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					requestRingtone(pendingRingtoneType, pendingTrackIndex);
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			// An empty result array counts as not granted.
			if (grantResults.length > 0)
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0)
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0)
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after every result, whichever code it had.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it counts
		// as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	@Override
	protected void onPause()
	{
		super.onPause();
		// Keeps the scroll position so refreshList can restore it.
		saveListIndex();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// An expanded list is expanded again, a saved one is reloaded with a one-day maximum age,
		// and any other status leaves the list as it is.
		if (playlistExpandable)
		{
			AdManager.reset();
			final PlaylistStatus status = Radio197090_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Each start binds the audio service unless a bind is done or in progress, binds the cache
		// service, and registers each receiver only if it is not already registered.
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to service
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			// The bind intent uses the START action with player type 3.
			final Intent serviceIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// register receivers
		if (audioServiceReceiver == null)
		{
			final IntentFilter audioServiceFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (setRingtoneReceiver == null)
		{
			final IntentFilter setRingtoneFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		if (playlistManagerReceiver == null)
		{
			final IntentFilter playlistManagerFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio197090.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197090.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197090.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}

		// Fills the controls at once if the service is still connected; otherwise
		// onServiceConnected refreshes them.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved only when the manager is not busy.
		if (playlistExpandable && !Radio197090_PlaylistManager.isBusy(this))
			savePlaylistFile();
		if (playlistCacheTask != null)
		{
			// Cancelling stops a running cache pass so it does not outlive the unbound services.
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			// onServiceDisconnected is not called for an unbind made here, so the reference is
			// cleared directly.
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The blink and the progress runnable start again once the service is bound again.
		if (blinkTimer != null)
			blinkTimer.stop();
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressRunnable);
		}
		// Dropped view references are looked up again on the next update, and the refresh progress
		// is collapsed.
		trackTitleView = null;
		seekBar = null;
		collapseRefresh();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running lookup and clears the pending item before the base class tears down.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
