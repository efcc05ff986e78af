/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent actions that share one prefix. Each step records a PlaylistStatus in the
 * volatile status field and in a private preferences file, so other components can poll progress
 * through readStatus and the is... helpers without binding to the service. Results go out as local
 * broadcasts for loaded, not loaded, expanded, saved and error. The resulting playlist is held in
 * a static field that later expand and save requests work on. Cancel intents are caught in
 * onStartCommand on the main thread, so they can stop a loader or expander that onHandleIntent is
 * still running.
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

public class Radio197101_PlaylistManager extends IntentService
{
	/**
	 * BROADCAST_PREFIX extends this value with "broadcast.", so it is also the leading part of
	 * every broadcast action sent here.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Reads the status last written by saveStatus and returns UNKNOWN if the key was never
	 * written. The stored text goes back through valueOf, so it must be an exact enum constant
	 * name.
	 */
	static PlaylistStatus readStatus (final ContextWrapper context)
	{
		PlaylistStatus res = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(PREFS_STATUS_NAME))
			res = PlaylistStatus.valueOf (prefs.getString(PREFS_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));

		return res;
	}

	/**
	 * The max age is set to 0, which loadPlaylist treats as accepting a playlist of any age. This
	 * overrides the one-day default that applies when the extra is absent.
	 */
	static Intent buildLoadIntent (final Context context, final String filename)
	{
		final Intent i = new Intent (context, Radio197101_PlaylistManager.class);

		i.setAction(ACTION_LOAD);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}

	/** Returns whether or not the playlist is currently being loaded. */
	static boolean isLoadingOrExpanding (final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		// EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand may end
		// with a save.
		return ((status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING));
	}

	/** Returns whether or not the playlist is currently being saved. */
	static boolean isSavingOrExpanding (final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING));
	}

	/** Returns whether or not the playlist is currently being expanded. */
	static boolean isExpanding (final ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/** Return the most recently loaded playlist. */
	static Playlist getLoadedPlaylist ()
	{
		return loadedPlaylist;
	}

	/** Set the currently loaded playlist without loading it. */
	static void setLoadedPlaylist (final Playlist playlist) { loadedPlaylist = playlist; }

	/**
	 * Set in onCreate. Every broadcast goes through it, so results reach only receivers registered
	 * inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Written by a cancel intent on the main thread and read by the worker thread in
	 * onHandleIntent; volatile makes the write visible across threads.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced on each load, save or expand, and also read from onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// This is the status of the current action, or the most recent action
	// if none is currently running.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The most recently loaded or expanded playlist.
	private static Playlist loadedPlaylist;

	public Radio197101_PlaylistManager ()
	{
		super("Radio197101_PlaylistManager");
	}

	// this is called whenever startService is called
	@Override protected void onHandleIntent (final Intent intent)
	{
		// The worker handles one intent at a time, so load, expand and save requests never overlap
		// and run in the order they arrive.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so anyone polling sees the
				// request as started at once.
				saveStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives the one-day default. Intents from buildLoadIntent carry 0,
				// so they accept any age.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// With a null filename the error broadcast carries no filename extra, because
				// broadcastError skips null values. With "" it carries the empty string.
				if ((filename == null) || "".equals(filename))
				{
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Any of the three cancel signals outranks the load result, so a playlist that
					// finished loading after a cancel is dropped and neither stored nor broadcast.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// AudioService receives the playlist, and loadedPlaylist is set before
							// the broadcast is sent, so receivers calling getLoadedPlaylist
							// already get the new one.
							AudioService.onPlaylistLoaded(playlist);
							final Intent i = new Intent();

							i.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast (i);
						}
					}
					else // playlist == null
					{
						// Reached when loadPlaylist found the file stale, missing or unreadable.
						// The status extra says which, for example STALE for a two-day-old file
						// under the one-day default.
						final Intent i = new Intent();

						i.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				saveStatus(PlaylistStatus.EXPANDING);

				// Only the most recently loaded playlist can be expanded.
				final Playlist recentlyLoadedPlaylist = getLoadedPlaylist();

				if (recentlyLoadedPlaylist != null)
				{
					Playlist expandedPlaylist = null;

					final String playlistID = recentlyLoadedPlaylist.id;
					// Each resource ID falls back to 0 when its extra is absent.
					// Resources.getStringArray throws for an unknown ID, so a working expand
					// request needs all four.
					final int filesResID = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra (EXTRA_FILENAME);
					// A save after the expand needs both the flag and a filename other than "".
					final boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrives before the expander is built ends the request here,
					// before any resources are read.
					if (cancelled)
					{
						saveStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, recentlyLoadedPlaylist.id);
						return;
					}
					else if (recentlyLoadedPlaylist != null)
					{
						final Resources res = this.getResources();

						if (res != null)
						{
							// The expander starts from the loaded playlist's id and name. The
							// owner class name is copied below so the expanded playlist keeps the
							// same owner.
							playlistExpander = new Playlist.PlaylistExpander (recentlyLoadedPlaylist.id, recentlyLoadedPlaylist.name);

							if (playlistExpander != null)
							{
								final String[] files_array = res.getStringArray (filesResID);
								final String[] titles_array = res.getStringArray (titlesResID);
								final String[] descriptions_array = res.getStringArray (descriptionsResID);
								final String[] trackTypes_array = res.getStringArray(trackTypesResID);
								playlistExpander.ownerClassName = recentlyLoadedPlaylist.ownerClassName;


								// The four arrays are passed in a fixed order: files, titles,
								// descriptions, track types. build() produces the new playlist.
								expandedPlaylist = playlistExpander.expand (files_array, titles_array, descriptions_array, trackTypes_array).build();
							}
						}
					}

					// A cancel during expand wins over any result the expander returned.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (expandedPlaylist != null)
					{
						saveStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded (expandedPlaylist);

						if (expandedPlaylist != null)
						{
							final Intent i = new Intent();

							i.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces loadedPlaylist, so a later SAVE or
							// EXPAND works on it rather than on the playlist that was loaded.
							loadedPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						
						// savePlaylist moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, so after a save that follows an expand the final status
						// comes from the save.
						if (saveAfterExpanding)
							savePlaylist (expandedPlaylist, filename);
					}
					else // expandedPlaylist == null
					{
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else // recentlyLoadedPlaylist == null
				{
					// Nothing has been loaded or set in this process yet, so there is no playlist
					// to expand and neither a filename nor an id can be reported.
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				saveStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Use whatever's the most recent playlist, loaded or expanded.
				final Playlist recentlyLoadedPlaylist = getLoadedPlaylist();
				
				// Saves whichever playlist is current, loaded or expanded. If there is none,
				// savePlaylist stores ERROR_SAVING and broadcasts an error.
				savePlaylist(recentlyLoadedPlaylist, filename);
		    }
			// Cancelling has been handled by onStartCommand.
			else if (ACTION_CANCEL.equals(action)) { }
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a request still
	 * busy in onHandleIntent. The cancel intent is still handed to super and queued, where
	 * onHandleIntent does nothing with it.
	 */
	@Override public int onStartCommand (final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// Set the cancelled flag and stop any running loader or expander.
				cancelled = true;
				
				// The loader is stopped by setting its state directly, while the expander has its
				// own cancel method.
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override public void onCreate ()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy()
	{
		// Stop a loader that is still busy, unless a save is in progress.
		if ((status != PlaylistStatus.SAVING)
			&& (playlistLoader != null)
			&& (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the file loads without failure or cancel and is within the max
	 * age. Otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist (final String filename, final long maxAgeMilliSecs)
	{
		Playlist res = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// The current time is taken before the load, so the age is measured from when the
				// request started.
				final long now = System.currentTimeMillis();

				playlistLoader.load (this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// A file saved 2 hours earlier has an age of 7,200,000 ms, within the
					// 86,400,000 ms default, and is FRESH. A timestamp later than now gives a
					// negative age, which is STALE unless the max age is below 1.
					final long age = (now - playlistLoader.timestamp);

					// A max age below 1 accepts a playlist of any age.
					if ((maxAgeMilliSecs < 1) || ((age >= 0) && (age <= maxAgeMilliSecs)))
					{
						res = playlistLoader.createPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
					}
					else
					{
						saveStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) { saveStatus(PlaylistStatus.NOT_FOUND); }
			catch (final IOException e)
			{
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return res;
	}

	private void savePlaylist (final Playlist recentlyLoadedPlaylist, final String filename)
	{
		if ((recentlyLoadedPlaylist == null) || (filename == null) || "".equals(filename))
		{
			saveStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
		else
		{
			saveStatus(PlaylistStatus.SAVING);
			// A loader built around an existing playlist performs the write.
			playlistLoader = new Playlist.PlaylistLoader(recentlyLoadedPlaylist);

			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save (this, filename);
					// SAVED is recorded only if save returns without throwing.
					saveStatus (PlaylistStatus.SAVED);

					final Intent i = new Intent();

					i.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					saveStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio197101.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/** Preferences file in which the status of the last action is stored. */
	private static final String PREFS_FILENAME = ACTION_PREFIX.substring(0, (ACTION_PREFIX.length() - 1));
	private static final String PREFS_STATUS_NAME = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extras use their own prefix, distinct from the action prefix, so any other sender must build
	 * extras from these constants.
	 */
	private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// 1000 (ms/sec) * 60 (sec/min) * 60 (min/hr) * 24 (hr/day) * 1 day = 86400000 ms/day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

	private static final String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "ERROR";

	/**
	 * The status extra comes from the status field, so callers store the failure status before
	 * calling this.
	 */
	private void broadcastError (final String filename, final String playlistID)
	{
		final Intent i = new Intent();

		i.setAction(BROADCAST_PREFIX + BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);

		if (playlistID != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The field and the preferences file are updated together. commit writes synchronously, so
	 * readStatus from another component sees the new value once this returns.
	 */
	private void saveStatus (final PlaylistStatus status)
	{
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREFS_STATUS_NAME, status.name());
				editor.commit();
			}
		}
	}
}
