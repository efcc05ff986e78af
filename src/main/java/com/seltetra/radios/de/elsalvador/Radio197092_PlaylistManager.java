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
 * IntentService that loads, expands and saves the playlist one intent at a time on a worker
 * thread. Results go out as local broadcasts, and each status is also written to shared
 * preferences so static callers can query it.
 */
public class Radio197092_PlaylistManager extends IntentService
{
	public static String getPackagePrefix() { return "com.seltetra.radios.de.elsalvador.Radio197092.PlaylistManager."; }
	static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	/**
	 * Static, so the current playlist outlives any one service instance. It is replaced only after
	 * a successful load or expansion, before the matching broadcast is sent.
	 */
	private static Playlist playlist = null;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. It
	 * is never reset, so every later intent this instance handles counts as cancelled.
	 */
	private volatile boolean cancelled;

	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio197092_PlaylistManager.class);

		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns the age check off, so this load never reports STALE. An intent
		// without this extra gets 24 hours instead.
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		/*
		 * Prepare to load the playlist from the specified file.
		 */
		loader = new Playlist.PlaylistLoader();

		/*
		 * If we got a loader, load the file. Unless the loader was cancelled or failed, we get
		 * back the playlist if it isn't older than the maximum age, and otherwise null.
		 */
		Playlist playlistFound = null;

		if (loader != null)
		{
			try
			{
				final long startTimeMillisecs = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// A negative age means the file claims a save time after the load started. The
					// check below treats that as stale too. With the 24-hour default, a file saved
					// 25 h ago gives 90,000,000 > 86,400,000 ms, so it is STALE and null is
					// returned.
					final long ageMillisecs = startTimeMillisecs - loader.timestamp;

					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlistFound = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (final FileNotFoundException e)
			{
				// A missing file gets its own status, so callers can tell it apart from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlistFound;
	}

	/**
	 * Reads the persisted status, so it works without a running instance. valueOf throws if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio197092.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	public Radio197092_PlaylistManager()
	{
		super("Radio197092_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		Radio197092_PlaylistManager.playlist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		/*
		 * If we got a playlist to save and a filename to save it under, try to save it. If this
		 * succeeds, let everyone know that the playlist was saved. If this fails, broadcast the
		 * error.
		 */
		if (playlist != null && filename != null && ! "".equals(filename))
		{
			// SAVING keeps onDestroy from cancelling the loader that is about to write the file.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				/*
				 * Declare that the playlist has been saved to this file.
				 */
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);

				broadcastManager.sendBroadcast(broadcastIntent);

				// Success returns here. Every other path falls through to ERROR_SAVING.
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty filename, or an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the persisted status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio197092.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor spEditor = sharedPreferences.edit();

			if (spEditor != null)
			{
				spEditor.putString("STATUS", status.name());
				spEditor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() { return playlist; }
	static boolean isExpanding(final ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status ==PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast uses this, so it must be set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		/*
		 * If there's still a playlist loader running for this service, cancel it, unless we're
		 * saving. If there's an expander still running, cancel it as well.
		 */
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		// The loader is cancelled only when the status is not SAVING, which lets an in-progress
		// save finish. The expander is always cancelled.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(final Intent intent)
	{
        /*
         * If the parameters to the call weren't null...
         */
        if (intent != null)
        {
			/*
			 * Get the action. Requests to load a playlist from a file, save the playlist into a
			 * file or expand the playlist from resources are handled here.
			 */
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
				// The default applies only when the extra is absent; createLoadIntent always sends
				// 0.
				final long maxAgeMillisecs = intent.getLongExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				/*
				 * Load the playlist. If loading was cancelled, report that; otherwise let everyone
				 * know whether the playlist was loaded.
				 */
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation keeps the static playlist unchanged, leaves AudioService untold and
				// replaces the LOADED broadcast with an error.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					/*
					 * Keep the loaded playlist and announce it.
					 */
					if (playlist != null)
					{
						AudioService.onPlaylistLoaded(playlist);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio197092_PlaylistManager.playlist = playlist;
						broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Radio197092_PlaylistManager.playlist;

				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlist.id;
				// Missing extras default to 0. That is not a valid resource ID, so getStringArray
				// would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0),
						titlesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0),
						descriptionsResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
						trackTypesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
				// A null filename passes this check. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = ( ! "".equals(filename) &&
						intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				/*
				 * If the expansion was cancelled before it started, just set the status and
				 * notify anyone that would have wanted to know that it was cancelled.
				 */
				Playlist expandedPlaylist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					/*
					 * Prepare to expand the playlist from the resources specified by the resource
					 * IDs we received. If we weren't able to get the resources, something went
					 * wrong.
					 */
					expandedPlaylist = null;
					final Resources resources = getResources();

					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

						if (expander != null)
						{
							/*
							 * Read the files, titles, descriptions and track types from the
							 * resources, copy the playlist's settings to the expander and let it
							 * build the expanded playlist.
							 */
							final String[] files = resources.getStringArray(filesResId),
										titles = resources.getStringArray(titlesResId),
										descriptions = resources.getStringArray(descriptionsResId),
										trackTypes = resources.getStringArray(trackTypesResId);

							expander.title = playlist.title;
							expander.annotation = playlist.annotation;
							expander.creator = playlist.creator;
							expander.imageUrl = playlist.imageUrl;
							expander.ownerClassName = playlist.ownerClassName;

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				/*
				 * If the expander was cancelled meanwhile, report that. Otherwise announce the
				 * expanded playlist and save it if requested, or report the error.
				 */
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// calling getPlaylist get the expanded one.
							Radio197092_PlaylistManager.playlist = expandedPlaylist;
							broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// This runs after the EXPANDED broadcast, so the final persisted status
						// becomes SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				/*
				 * Save the current playlist into the requested file.
				 */
				final Playlist playlist = Radio197092_PlaylistManager.playlist;
				final String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so cancelling reaches the loader
	 * and expander at once instead of waiting behind queued work. The CANCEL intent itself is
	 * still queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		/*
		 * If we were called with a cancel action, declare that all actions so far have been cancelled
		 * and set up to cancel anything ongoing as well, then tell ourselves to stop when we've
		 * finished with anything we're currently processing.
		 */
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

			if (expander != null)
				expander.cancel();

			// This stops the service after the current work; onDestroy then cancels whatever is
			// still pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
