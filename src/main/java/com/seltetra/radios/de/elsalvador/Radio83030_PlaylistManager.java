/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome with a local broadcast. Every status change goes through
 * setStatus, which keeps it in a field and in private shared preferences, so other components can
 * poll it with readStatus, isLoading, isExpanding and isSaving. The loaded or expanded playlist is
 * kept in a static field; EXPAND and SAVE work on that field, so they need a current playlist from
 * a successful LOAD or from setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main
 * thread, and onHandleIntent checks the resulting flags after the work returns.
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

public class Radio83030_PlaylistManager extends IntentService {
	protected static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio83030.PlaylistManager.";
	protected static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.";

	/**
	 * Preferences file that holds only the last status, under PREF_STATUS.
	 */
	protected static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio83030.PlaylistManager";

	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Every result broadcast uses this prefix and carries CATEGORY_DEFAULT, so receivers must
	 * filter on these exact action strings.
	 */
	protected static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	protected static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives this service instance and stays readable from callers through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and never cleared, so it stays set for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Also replaced by savePlaylist, which is why onDestroy checks for SAVING before cancelling
	 * it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio83030_PlaylistManager() {
		// The string names the worker thread that runs onHandleIntent.
		super("Radio83030_PlaylistManager");
	}

	/**
	 * Builds an intent that makes this service load a playlist from the given file,
	 * whatever the file's age.
	 */
	static Intent buildLoadIntent(Context context, String loadFromFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio83030_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, loadFromFilename);
		// loadPlaylist compares ages only when maxAgeMillisecs > 0, so zero turns the check off.
		// An intent without this extra gets the one-day default in onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // ignore max age
		return intent;
	}

	/**
	 * Returns null after a cancel, failure, stale file or I/O error. Each case except a plain
	 * cancel sets its own status; after a cancel the status stays LOADING from the caller.
	 */
	private Playlist loadPlaylist(String loadFromFilename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// Create a new PlaylistLoader and load it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Time is taken before loading, so the load's own duration does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, loadFromFilename);

				if (loader.isCancelled() || loader.hasFailed())
				{
					// nothing to return if loading was cancelled or failed
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
	
				long age = now - loader.timestamp;
				// Example: now 100,000,000, timestamp 10,000,000, one-day limit 86,400,000 gives
				// age 90,000,000, which is STALE. A timestamp later than now gives a negative age
				// and is also STALE.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
	
				// The playlist is built only after the cancel, failure and age checks pass.
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets the status of the most recent PlaylistManager operation.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// With no stored value yet, the result is UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS))
		{
			// Stored strings come from status.name() in setStatus, so they map back to an enum
			// constant here.
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String saveToFilename)
	{
		// A null playlist or a null or empty filename is reported as ERROR_SAVING with no playlist
		// id.
		if (playlist == null || saveToFilename == null || "".equals(saveToFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveToFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, saveToFilename);
			// SAVED is committed before the broadcast, so a receiver that calls readStatus sees
			// the final state.
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, saveToFilename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveToFilename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns already
	 * sees the new value. The field copy is what broadcastError sends.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error, telling our receiver the name of the file and/or playlist ID and our
	 * current status.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the field as it stands, so callers set the error status first. For example, an
		// empty save filename sends ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading, since an expansion can run in place of a load.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, because EXPAND can end with savePlaylist.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Called when the service is created. */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast relies on this; the service lifecycle runs onCreate before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Called when the service is destroyed. */
	@Override
	public void onDestroy()
	{
		// This is so cancellation signalling takes effect while PlaylistLoader is loading,
		// but never during saving.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// The expander is cancelled whatever the status, unlike the loader.
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	// Listen for LOAD, EXPAND, and SAVE intents, and service them.
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is committed before the filename is checked, so pollers see the load at
				// once.
				setStatus(PlaylistStatus.LOADING);

				final String loadFromFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day (24 × 60 × 60 × 1000 = 86,400,000 ms).
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (loadFromFilename == null || "".equals(loadFromFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFromFilename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(loadFromFilename, maxAgeMillisecs);
	
					// A cancel wins even if a playlist came back, and that playlist is dropped.
					// The expander check covers an expander left from an earlier EXPAND in this
					// instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFromFilename, null);
					}
					else if (playlist != null)
					{
						// AudioService is told first, then the static playlist is set, then
						// receivers hear of it.
						AudioService.onPlaylistLoaded(playlist);
						setCurrentPlaylist(playlist);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, loadFromFilename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						// The status sent here is whichever one loadPlaylist set, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, loadFromFilename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept here for the error broadcasts that follow.
				final String playlistId = sourcePlaylist.id;

				// A missing id defaults to 0, which is not a valid resource id, so callers must
				// supply all four ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when the flag is set and the filename is not empty. A null
				// filename still reaches savePlaylist, which reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(saveToFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
				Playlist expandedPlaylist = null;
	
				// An earlier CANCEL stops the work before any resources are read.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// The expander takes the source id and title, and its metadata fields are
						// copied from the source below.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null)
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.creator = sourcePlaylist.creator;
							expander.info = sourcePlaylist.info;
							expander.annotation = sourcePlaylist.annotation;
							expander.image = sourcePlaylist.image;
							expander.ownerClassName = sourcePlaylist.ownerClassName;

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// This is checked before the null test, so a cancelled expansion reports
				// CANCELLED_EXPANDING, not ERROR_EXPANDING.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, not the source one.
					AudioService.onPlaylistExpanded(expandedPlaylist);
				}

				if (expandedPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast, so a receiver calling
					// getCurrentPlaylist gets the expanded one.
					setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				if (saveAfterExpanding)
				{
					// savePlaylist moves the status on to SAVING, then SAVED or ERROR_SAVING, and
					// sends a second broadcast after EXPANDED.
					savePlaylist(expandedPlaylist, saveToFilename);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// With no current playlist, savePlaylist turns this into ERROR_SAVING and sends an
				// error broadcast.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, saveToFilename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * A CANCEL intent cancels the running load or expansion and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while the
		// worker is still busy with an earlier intent.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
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
				// Stopping the service runs onDestroy, which cancels any loader or expander that
				// is still running or pending.
				stopSelf();
			}
		}
		// continue with the superclass's method
		return super.onStartCommand(intent, flags, startId);
	}
}
