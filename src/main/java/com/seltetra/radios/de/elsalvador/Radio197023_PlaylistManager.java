/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeping one static playlist that each successful load or expand replaces and that save writes
 * out. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can query progress through the static readStatus helpers
 * without a running service. Results go out as local broadcasts: loaded, not loaded, expanded,
 * saved, or an error carrying the status name. A cancel request is acted on in onStartCommand on
 * the main thread, which flags the current loader or expander so the worker sees it after its
 * running step.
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

public class Radio197023_PlaylistManager extends IntentService
{
	/***************************************************************************/
	
	private static final String PREFIX = "com.seltetra.radios.de.elsalvador.Radio197023.PlaylistManager.";
	/**
	 * Receivers can build the broadcast action names from this prefix, since every broadcast
	 * action below starts with PREFIX plus "broadcast.".
	 */
	public static String getActionPrefix() { return PREFIX; }
	
	/* Name of the preferences holding the last status */
	private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio197023.PlaylistManager";
	
	/***************************************************************************/
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	/**
	 * Extra keys use their own prefix, without the "Radio197023." segment of PREFIX, so senders
	 * must build them from these constants.
	 */
	private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/* Extra on ACTION EXPAND */
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/***************************************************************************/
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue drains; load and expand replace it, save reads it, and package code uses the accessors
	 * below.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Only ever set to true, so for the rest of this instance later load and expand requests end
	 * as cancelled.
	 */
	private volatile boolean cancelled;
	
	/***************************************************************************/
	
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
	
	/**
	 * commit writes synchronously, so readStatus from any context sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		Radio197023_PlaylistManager.this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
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
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static  PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/***************************************************************************/
	
	static boolean isExpanding(ContextWrapper context) { return (readStatus(context) == PlaylistStatus.EXPANDING); }
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/***************************************************************************/
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// Explicit intent, so it is delivered only to this service.
		Intent intent = new Intent(ACTION_LOAD, null /* Uri */, context, Radio197023_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, which only tests age when maxAgeMilliSecs
		// > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
		
		return intent;
	}
	
	/***************************************************************************/
	
	public Radio197023_PlaylistManager()
	{
		super("Radio197023_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader is left alone while SAVING so the write can finish; the expander is cancelled
	 * whenever it is pending or running.
	 */
	@Override
	public void onDestroy()
	{
		/* Cancel pending loader work unless the playlist is being saved */
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			if (playlistLoader.isLoading() || playlistLoader.isSaving())
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (playlistExpander != null)
		if (playlistExpander.isPending() || playlistExpander.isRunning())
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static final String ACTION_BROADCAST_PREFIX = PREFIX + "broadcast.";
	static final String PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	static final String PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	static final String PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Needs a non-null playlist and non-empty filename, else it goes straight to ERROR_SAVING; an
	 * IOException from save falls through to that same error path after SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any previous loader, so a later cancel or onDestroy acts on this saving
			// loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null != playlistLoader)
			{
				try
				{
					playlistLoader.save(Radio197023_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				catch (IOException e) { e.printStackTrace(); }
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time, so the branches never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null == intent)
			return;

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 24 * 3600 * 1000 = 86,400,000 ms, one day, applies only when the
			// extra is absent.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
			
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// The loaded result is dropped if the cancel flag is set or the loader, or an expander
			// left from an earlier request, reports cancellation.
			if (!cancelled &&
				(playlistLoader == null || !playlistLoader.isCancelled()) &&
				(playlistExpander == null || !playlistExpander.isCancelled()))
			{
				if (playlist != null)
				{
					if (playlist != null)
					{
						AudioService.onPlaylistLoaded(playlist);
						Intent done = new Intent();
						done.setAction(PLAYLIST_LOADED);
						done.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The shared playlist is replaced only after AudioService has been told of
						// the new one.
						loadedPlaylist = playlist;
						
						done.putExtra(EXTRA_FILENAME, filename);
						done.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
						broadcastManager.sendBroadcast(done);
					}
					return;
				}
				
				// EXTRA_STATUS holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
				// the last also when the loader reported an error without throwing.
				Intent fail = new Intent();
				fail.setAction(PLAYLIST_NOT_LOADED);
				fail.addCategory(Intent.CATEGORY_DEFAULT);
				
				fail.putExtra(EXTRA_STATUS, status.name());
				fail.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(fail);
				return;
			}
			else
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
		}
		if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist original = loadedPlaylist;
			if (original == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Captured now so the cancellation and error broadcasts below can name the playlist.
			String playlistId = original.id; /* Not the Resource-ID ... */
			
			/* Extras of ACTION EXPAND */
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			Playlist playlist = null;
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			}
			else
			{
				if (original != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Stored in the field so a cancel in onStartCommand or onDestroy can reach
						// it while expand runs.
						playlistExpander = new Playlist.PlaylistExpander(original.id, original.name);
						if (playlistExpander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
	
							// Metadata not taken by the constructor is copied so the expanded
							// playlist keeps it.
							playlistExpander.description = original.description;
							playlistExpander.category = original.category;
							playlistExpander.ownerClassName = original.ownerClassName;
	
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}

			// A cancel arriving during expand is checked before the result is published, so a
			// cancelled expansion is never reported as EXPANDED.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is passed the expanded playlist, before loadedPlaylist is replaced
				// by it.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null)
				{
					Intent done = new Intent();
					done.setAction(PLAYLIST_EXPANDED);
					done.addCategory(Intent.CATEGORY_DEFAULT);
					
					loadedPlaylist = playlist;
					
					done.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(done);
				}
				
				// Saving runs after the expanded broadcast, so the stored status then ends as
				// SAVED or ERROR_SAVING instead of EXPANDED.
				if (save && playlist != null)
				{
					savePlaylist(playlist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever the last load or expand stored; with nothing stored, savePlaylist
			// reports ERROR_SAVING.
			Playlist playlistToSave = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlistToSave, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			/* Cancelling is handled in onStartCommand */
		}
	}
	
	/**
	 * Runs on the main thread while the worker may be busy, so cancelling here takes effect at
	 * once; stopSelf then leads to onDestroy, and the cancel intent is still passed on to the
	 * queue, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

				if (playlistExpander != null)
				playlistExpander.cancel();

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*
	 * Loads the playlist from the given file; returns null if it is stale,
	 * missing, could not be read or loading was stopped
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		// A new loader per call, kept in the field so a cancel can mark it.
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (null != playlistLoader)
		{
			try
			{
				// The time is read before loading, so a slow read does not add to the file's
				// measured age.
				long curSystemTime = System.currentTimeMillis();
				playlistLoader.load(Radio197023_PlaylistManager.this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Example: with maxAgeMilliSecs 86,400,000 and a timestamp 90,000,000 ms old,
					// the age exceeds the limit and the result is STALE; a timestamp in the future
					// gives a negative age, also STALE.
					long ageMilliSecs = curSystemTime -  playlistLoader.timestamp;
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.createPlaylist(Radio197023_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
					
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file gets its own NOT_FOUND status, distinct from other read errors.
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
}
