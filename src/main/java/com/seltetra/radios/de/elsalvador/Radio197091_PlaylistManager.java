/*
 * Runs playlist work on the IntentService worker thread, where LOAD, EXPAND and SAVE intents are
 * handled one at a time in onHandleIntent. Each step records a PlaylistStatus both in the instance
 * field and in private SharedPreferences, then reports the outcome through LocalBroadcastManager.
 * A loaded or expanded playlist goes to AudioService and into a static field, and later EXPAND and
 * SAVE intents read that field, so EXPAND depends on an earlier successful LOAD in the same
 * process. CANCEL is caught in onStartCommand on the main thread, which flags the running loader
 * or expander before the intent is queued; other components read progress through the static
 * status helpers.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads and expands playlists in a separate thread and broadcasts
 * the result, including any error conditions. Also saves playlists.
 * @see android.app.IntentService
 */
public class Radio197091_PlaylistManager extends IntentService
{
 /**
  * Shared prefix for the action and broadcast names; the extra keys use a different prefix.
  */
 public static String getPrefix() { return "com.seltetra.radios.de.elsalvador.Radio197091.PlaylistManager."; }
	
	/**
	 * Actions matched in onHandleIntent and onStartCommand; of these, only LOAD has a factory
	 * method here.
	 */
	private static final String LOAD             = getPrefix() + "action.LOAD";
	private static final String EXPAND           = getPrefix() + "action.EXPAND";
	private static final String SAVE             = getPrefix() + "action.SAVE";
	private static final String CANCEL           = getPrefix() + "action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
	 * them.
	 */
	private static final String PLAYLIST_LOADED         = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED     = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED       = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED          = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR                   = getPrefix() + "broadcast.ERROR";
	
	/**
	 * Extra keys, used both on incoming command intents and on outgoing broadcasts.
	 */
	private static final String PLAYLIST_ID             = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS                  = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
	private static final String FILENAME                = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS       = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID            = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID           = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID     = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID      = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING    = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME               = "com.seltetra.radios.de.elsalvador.Radio197091.PlaylistManager";
	/**
	 * Same file as PREFS_NAME, so storeStatus writes exactly what the static readStatus reads.
	 */
	private static final String DEFAULT_SHARED_PREF_NAME = PREFS_NAME;
	private static final String LAST_PLAYLIST_STATUS     = "STATUS";

    /**
     * Static so it outlives each service instance; it is written on the worker thread by
     * onHandleIntent.
     */
    private static Playlist currentPlaylist = null;
		
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last stored status; broadcastError and the not-loaded broadcast send
	 * this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Default constructor.
	 */
	public Radio197091_PlaylistManager()
	{
		super("Radio197091_PlaylistManager");
	}
	
	/**
	 * Store the given playlist as the current playlist.
	 * @param playlist the Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Get the current playlist.
	 * @return the Playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	private SharedPreferences getSharedPref()
	{
		return getSharedPreferences(DEFAULT_SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Sets the field before persisting, and commit writes synchronously, so a readStatus call made
	 * right after returning sees the new value.
	 */
	private void storeStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences shpref = getSharedPref();
		if (shpref != null)
		{
			SharedPreferences.Editor editor = shpref.edit();
			if (editor != null)
			{
				editor.putString(LAST_PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences shpref = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (shpref != null && shpref.contains(LAST_PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(shpref.getString(LAST_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// stop any load or expansion still running, unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			// A loader is stopped only while it is loading or saving, and only when the service
			// status is not SAVING. That lets an in-progress save finish.
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Any pending or running expansion is cancelled whatever the status.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Construct and return a Intent that will load the playlist with
	 * the given filename.
	 * @param context the Context making this call.
	 * @param filename the name of the file to load.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD, null, context, Radio197091_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A max age of 0 turns the age check off, because loadPlaylist tests only for maxAgeMillis
		// > 0. A LOAD intent built without this extra gets the one-day default instead.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when loading succeeds and the data is fresh enough. Otherwise it
	 * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with LOADING unchanged when
	 * the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			// an allowed value of -1 means don't worry about the age of the
			// loaded playlist
			try
			{
				// Taken before loading, so the time spent reading the file does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long loadedDate = loader.timestamp;
					long age = now - loadedDate;
					// Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give
					// age 90000000, which is more than the limit, so the result is STALE. A
					// timestamp later than now gives a negative age and is also STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						storeStatus(PlaylistStatus.STALE);
					}
					else
					{
						newPlaylist = loader.createPlaylist(this);
						storeStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
				{
					storeStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				storeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				storeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
		
	/**
	 * Builds a new playlist with the same id and name, copying description and owner class, from
	 * four parallel string arrays looked up by resource id. Resources.getStringArray throws
	 * NotFoundException for an id that does not exist, such as the 0 default, and nothing here
	 * catches it.
	 */
	private Playlist expandPlaylist(Playlist playlist,
			int filesResId, int titlesResId, 
			int descriptionsResId, 
			int trackTypesResId)
	{
		Playlist newPlaylist = null;
		
		Resources resources = getResources();
		if (resources != null)
		{
			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			if (expander != null)
			{
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);
				expander.description = playlist.description;
				expander.ownerClassName = playlist.ownerClassName;
				newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			}
		}
		
		return newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename skips straight to the error path below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			storeStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					storeStatus(PlaylistStatus.SAVED);
					
					Intent savedIntent = new Intent();
					savedIntent.setAction(PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(FILENAME, filename);
					broadcaster.sendBroadcast(savedIntent);
					// Returning here means the ERROR_SAVING lines after the block run only when
					// saving failed.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		storeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sends the current status field, so callers must call storeStatus first to report the right
	 * error.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (filename != null)
		{
	    	intent.putExtra(FILENAME, filename);
		}
		if (playlist_id != null)
		{
			intent.putExtra(PLAYLIST_ID, playlist_id);
		}
	    broadcaster.sendBroadcast(intent);
	}

	/**
	 * Called on the worker thread with one queued intent at a time, so LOAD, EXPAND and SAVE never
	 * overlap within one service instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		
		String action = intent.getAction();
		if (LOAD.equals(action))
		{
			storeStatus(PlaylistStatus.LOADING);
			// filename is the name of the playlist in the local file system 
			String filename = intent.getStringExtra(FILENAME);
			long max_age_millisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 
					 								     86400000L);
			if (filename == null || "".equals(filename))
			{
				storeStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;				
			}
			Playlist loadedPlaylist = loadPlaylist(filename, max_age_millisecs);
			// Checked after loading because cancelling from the main thread only sets flags.
			// loadPlaylist then returns, and the outcome is reported here as CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled()))
			{
				storeStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (loadedPlaylist != null)
			{
				if (loadedPlaylist != null)
				{
					// AudioService gets the playlist before the static current playlist is set and
					// before listeners are told.
					AudioService.onPlaylistLoaded(loadedPlaylist);
					// broadcast that we successfully loaded the playlist
					
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(loadedPlaylist);
					loadedIntent.putExtra(FILENAME, filename);
					loadedIntent.putExtra(PLAYLIST_ID, loadedPlaylist.id);
					broadcaster.sendBroadcast(loadedIntent);
				}
			}
			else
			{
				// broadcast that we couldn't load the playlist
				
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
				notLoadedIntent.putExtra(STATUS, status.name());
				notLoadedIntent.putExtra(FILENAME, filename);
				broadcaster.sendBroadcast(notLoadedIntent);
			}
		}
		else if (EXPAND.equals(action))
		{
			storeStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			// This local shadows the static field and holds the playlist that is to be expanded.
			Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				String playlist_id = currentPlaylist.id;
				int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(FILENAME);
				// A missing filename extra gives null, which passes the empty-string test. If
				// saving is requested, savePlaylist then rejects the null and reports
				// ERROR_SAVING.
				boolean saveAfter = 
					!"".equals(filename) && 
					intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				
				// Catches a cancel that arrived before expansion started, so no expander is
				// created.
				if (cancelled)
				{
					storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else
				{
					expandedPlaylist = expandPlaylist(currentPlaylist, 
							filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
				
				// The expander may also be cancelled while it runs, and that is checked only after
				// expand returns.
				if (expander != null && expander.isCancelled())
				{
					storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
				}
				else if (expandedPlaylist != null)
				{
					storeStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null)
					{
						// broadcast that we successfully expanded the playlist
						
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_EXPANDED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						loadedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				
					// The save runs after the expanded broadcast, so listeners get
					// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
					if (saveAfter)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					storeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			}
			else
			{
				// There is no current playlist, for example when no LOAD has succeeded yet, so the
				// error goes out without a playlist id.
				storeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (SAVE.equals(action))
		{
			// savePlaylist sets SAVING again itself when its inputs are valid, and ERROR_SAVING
			// otherwise.
			storeStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(FILENAME);
			savePlaylist(getCurrentPlaylist(), filename);
		}
		else if (CANCEL.equals(action))
		{
			// we don't do anything specific because a broadcast will
			// be sent in response to the executing task recognizing
			// this cancel command
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a task still
	 * running on the worker thread. The cancelled flag stays set for the rest of this instance's
	 * life. stopSelf leads to onDestroy, which cancels again, and the CANCEL intent itself is
	 * still queued but does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
