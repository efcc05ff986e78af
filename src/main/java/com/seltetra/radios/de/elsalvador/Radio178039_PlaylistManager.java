/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome as a local broadcast. onHandleIntent dispatches on the action.
 * Loading goes through loadPlaylist, expanding builds a new playlist from four string-array
 * resources plus the static loadedPlaylist, and saving, direct or after an expand, goes through
 * savePlaylist. Each step records a PlaylistStatus both in the volatile status field and in
 * private SharedPreferences, so the static isLoading, isExpanding and isSaving helpers can read
 * progress from any context. Cancel intents are caught in onStartCommand, which flags the current
 * loader and expander that the worker checks after each step.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the results
 * through local broadcasts.
 */
public class Radio178039_PlaylistManager extends IntentService
{
	/**
	 * Prefix for the action and broadcast names; EXTRA_PREFIX differs from it, so receivers should
	 * use the constants rather than build names from this prefix.
	 */
	private static final String PACKAGE_PREFIX = "com.seltetra.radios.de.elsalvador.Radio178039.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";

	/**
	 * Private preferences file where setStatus stores the status under the key "STATUS" and
	 * readStatus reads it back.
	 */
	private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio178039.PlaylistManager";

	protected static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	protected static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";

	protected static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";

	protected static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// Playlist
	private static Playlist loadedPlaylist = null;
	
	// Broadcast Manager
	private LocalBroadcastManager broadcastManager;
	
	// Expander
	private volatile Playlist.PlaylistExpander expander;
	
	// Loader
	private volatile Playlist.PlaylistLoader loader;

	// Fields
	private volatile boolean cancelled;

	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

public Radio178039_PlaylistManager()
{
	super("Radio178039_PlaylistManager");
}

static Intent createLoadIntent(Context context, String filename)
{
	// Explicit intent aimed at this service; a max age of 0 turns off the staleness check in
	// loadPlaylist.
	Intent msgIntent = new Intent(ACTION_LOAD, null, context, Radio178039_PlaylistManager.class);
	msgIntent.putExtra(EXTRA_FILENAME, filename);
	msgIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return msgIntent;
}

/**
 * Returns a playlist only on the FRESH path. Cancel, abort, stale, missing file and IO error all
 * return null, and every case except cancel leaves a matching status.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis)
{
	Playlist playlist = null;
	
	// Kept in a field so onStartCommand and onDestroy, on the main thread, can mark the running
	// load cancelled.
	loader = new Playlist.PlaylistLoader();

	if (loader != null)
	{
		try
		{
			// Taken before loading, so the age below is measured from when the request began.
			long time = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			if (loader.isCancelled() || loader.hasFailed())
			{
				// Cancelled or aborted; an aborted load sets ERROR_LOADING
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			else
			{
				// With the default 86,400,000 ms (24 h), a timestamp 25 h old gives age
				// 90,000,000, which is above the limit, so the result is STALE. A negative age,
				// from a timestamp in the future, is also stale, and a maxAgeMillis of 0 skips
				// both checks.
				long age = time - loader.timestamp;
				
				if (maxAgeMillis > 0
					&& (age < 0 || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}
	
	return playlist;
}

/**
 * Returns UNKNOWN when no status has been stored yet. It reads only preferences, so it works from
 * any ContextWrapper while the service is idle or gone.
 */
static PlaylistStatus readStatus(ContextWrapper contextWrapper)
{
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	
	if (prefs != null && prefs.contains("STATUS"))
	{
		String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		// The stored string is always an enum name written by setStatus.
		status = PlaylistStatus.valueOf(statusString);
	}
	
	return status;
}

public static String getPackagePrefix()
{
	return PACKAGE_PREFIX;
}

/**
 * Lets callers seed the playlist that the expand and save actions work on.
 */
static void setLoadedPlaylist(Playlist loadedPlaylist)
{
	Radio178039_PlaylistManager.loadedPlaylist = loadedPlaylist;
}

/**
 * On success sets SAVED and broadcasts the filename. A null playlist, a null or empty filename, or
 * an IOException all fall through to ERROR_SAVING and an error broadcast.
 */
private void savePlaylist(Playlist playlist, String filename)
{
	if (playlist != null && filename != null && !"".equals(filename))
	{
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Radio178039_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);

			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	setStatus(PlaylistStatus.ERROR_SAVING);
	
	broadcastError(filename, null);
}

/**
 * commit writes synchronously on the worker thread, so a readStatus made right after the call sees
 * the new value.
 */
private void setStatus(PlaylistStatus status)
{
	this.status = status;

	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

	if (prefs != null)
	{
		SharedPreferences.Editor editor = prefs.edit();

		if (editor != null)
		{
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}
}

private void broadcastError(String filename, String playlistId)
{
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(BROADCAST_ERROR);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	// Carries the current status, so callers must set the failure status before calling this.
	broadcastIntent.putExtra(Radio178039_PlaylistManager.EXTRA_STATUS, status.name());

	if (filename != null)
	{
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	}
	
	if (playlistId != null)
	{
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	
	broadcastManager.sendBroadcast(broadcastIntent);
}

static Playlist getLoadedPlaylist()
{
	return loadedPlaylist;
}

static boolean isExpanding(ContextWrapper contextWrapper)
{
	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
}

static boolean isLoading(ContextWrapper contextWrapper)
{
	PlaylistStatus status = readStatus(contextWrapper);
	// An expand in progress also counts as loading.
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
}

static boolean isSaving(ContextWrapper contextWrapper)
{
	PlaylistStatus status = readStatus(contextWrapper);
	// An expand in progress also counts as saving, since it may end in a save.
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
}

@Override public void onCreate()
{
	super.onCreate();
	
	// Created before any intent is handled; every broadcast in this class goes through it.
	broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override public void onDestroy()
{
	if (status != PlaylistStatus.SAVING) // A running save is not cancelled
	{
		if (loader != null)
		{
			if (loader.isLoading() || loader.isSaving())
			{
				// loadPlaylist checks isCancelled after load returns, so a load cut short here
				// yields no playlist.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
	}

	if (expander != null)
	{
		if (expander.isRunning() || expander.isPending())
		{
			// Only a running or pending expand is cancelled; a finished one is left as is.
			expander.cancel();
		}
	}

	super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent)
{
	if (intent != null)
	{
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			// Load a playlist into the current playlist
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24 h default applies only when the extra is missing; createLoadIntent always
			// sets it to 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			// LOADING was stored first and is now overwritten, so readers never see LOADING for a
			// request with no filename.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Returns null for stale, missing, failed and cancelled loads, and the branches below
			// tell these apart.
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Cancellation wins over a loaded result. The playlist is then neither kept in
			// loadedPlaylist nor handed to AudioService.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null)
			{
				if (playlist != null)
				{
					AudioService.onPlaylistLoaded(playlist);
					// Broadcast playlistLoaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so a receiver calling getLoadedPlaylist gets
					// the new playlist.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(Radio178039_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(Radio178039_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				// Broadcast playlistNotLoaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
				// or still LOADING when the loader was cancelled.
				broadcastIntent.putExtra(Radio178039_PlaylistManager.EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(Radio178039_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// Expand the current playlist
			setStatus(PlaylistStatus.EXPANDING);

			String playlistId = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			Playlist expandedPlaylist = null;
			String filename = null;

			// The expand works on the playlist held in the static field, not on one named in the
			// intent; if none is held, the result is ERROR_EXPANDING with no playlist id.
			Playlist playlist = loadedPlaylist;

			boolean saveAfterExpand = false;

			if (playlist != null)
			{
				playlistId = playlist.id;

				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off the save. A null filename still passes this check,
				// and savePlaylist then reports ERROR_SAVING.
				saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();

					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

						if (expander != null)
						{
							// The four resource ids come from the extras and default to 0 when
							// absent.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copies playlist metadata that the expander constructor does not
							// take.
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.ownerClassName = playlist.ownerClassName;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Expanding was cancelled
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null)
					{
						// Broadcast playlistExpanded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Same order as the load path: the field is replaced before receivers are
						// told.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(Radio178039_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpand)
					{
						// The save runs after the expanded broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saving writes whatever playlist is currently held, whether it was loaded or
			// expanded.
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Handled in onStartCommand
		}
	}
}

@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
	// onStartCommand runs on the main thread while the worker may be busy, so a cancel acts here
	// at once instead of waiting behind queued intents. The intent still goes to super, and
	// onHandleIntent ignores it.
	if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
	{
		cancelled = true;
		
		if (loader != null)
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expander != null)
		{
			expander.cancel();
		}
		// The cancelled flag set above is checked by the load and expand branches.
		stopSelf();
	}
	return super.onStartCommand(intent, flags, startId);
}
}
