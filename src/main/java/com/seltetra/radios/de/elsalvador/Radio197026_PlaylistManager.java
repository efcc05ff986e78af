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
 * Background service that loads, expands and saves the current playlist on its worker thread. It
 * records every status change in shared preferences and reports each outcome as a local broadcast.
 */
public class Radio197026_PlaylistManager extends IntentService
{
	/** Broadcast action indicating complete of loading/calculation */
	public static final String PLAYLIST_ACTION_LOADED = "com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/** Broadcast action indicating aborted/failed loading/calculation */
	public static final String PLAYLIST_ACTION_NOT_LOADED = "com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/** Broadcast action indicating complete of expand operation */
	public static final String PLAYLIST_ACTION_EXPANDED = "com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/** Broadcast action indicating complete of save operation */
	public static final String PLAYLIST_ACTION_SAVED = "com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** Broadcast action indicating a failed or cancelled operation */
	public static final String PLAYLIST_ACTION_ERROR = "com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.broadcast.ERROR";
	
	/** Service input intent action indicating load operation */
	public static final String PLAYLIST_ACTION_LOAD = "com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.action.LOAD";
	
	/** Service input intent action indicating expand operation */
	public static final String PLAYLIST_ACTION_EXPAND = "com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.action.EXPAND";
	
	/** Service input intent action indicating cancel operation */
	public static final String PLAYLIST_ACTION_CANCEL = "com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.action.CANCEL";
	
	/** Service input intent action indicating save operation */
	public static final String PLAYLIST_ACTION_SAVE = "com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.action.SAVE";
	
	public static final String PLAYLIST_PARAM_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_PARAM_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
	public static final String PLAYLIST_PARAM_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PLAYLIST_PARAM_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PLAYLIST_PARAM_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_PARAM_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PLAYLIST_PARAM_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_PARAM_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_PARAM_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Name of the shared preferences holding the playlist status */
	private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager";
	
	/** Shared preferences key of the playlist status */
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/** default maximum age of a playlist file */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600000;
	
	/** Current playlist */
	private static Playlist currentPlaylist;
	
	/** Last known playlist status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /** Broadcast manager for the intents broadcast by the service */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /** Loader for loading/saving the playlist */
    private volatile Playlist.PlaylistLoader loader;
    
    /** Expander for expanding the current playlist */
    private volatile Playlist.PlaylistExpander expander;
    
    /** True when cancellation is pending */
    private volatile boolean cancelled;
    
    /**
     * Constructs a {@link Radio197026_PlaylistManager}.
     */
    public Radio197026_PlaylistManager()
    {
        // The name passed to IntentService names its worker thread.
        super(Radio197026_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * Creates an {@link Intent} for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Names this class explicitly, so only this service receives the intent.
        Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, context, Radio197026_PlaylistManager.class);
        intent.putExtra(PLAYLIST_PARAM_FILENAME, filename);
        // no maximum age
        intent.putExtra(PLAYLIST_PARAM_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Creates the broadcast manager used by this service.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
            
        // create broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Cancels any pending loading or calculation.
     */
    @Override
    public void onDestroy()
    {
        // cancel any pending load, unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        
        // cancel any pending expansion
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }
    
    /**
     * Loads, expands or saves the requested playlist, broadcasting changes to it as they occur.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
        	// get action
            String action = intent.getAction();
            
            if (PLAYLIST_ACTION_LOAD.equals(action))
            {
            	// set to LOADING
            	setStatus(PlaylistStatus.LOADING);
            	
            	// get filename
            	String filename = intent.getStringExtra(PLAYLIST_PARAM_FILENAME);
            	
            	// The 24-hour default (24 * 3600000 = 86,400,000 ms) applies only when the extra
            	// is absent. createLoadIntent passes 0, which turns off the age check.
            	long maxAge = intent.getLongExtra(PLAYLIST_PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                
            	Playlist playlist = null;
            	// A null or empty filename skips loading, sets ERROR_LOADING and broadcasts an
            	// error.
            	if (filename != null && !"".equals(filename))
	            {
	                // load playlist
	                playlist = loadPlaylist(filename, maxAge);
	            }
	            else
	            {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	
	            	// broadcast not loaded status
	            	broadcastError(filename, null);
	            	return;
	            }
	            
                // The expander field can still hold the one from an earlier expand intent. A
                // cancelled expansion therefore also reports this load as cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    
                    // broadcast not loaded status
                	broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    // broadcast loaded playlist
                    broadcastLoadedPlaylist(playlist, filename);
                }
                else
                {
                	// broadcast not loaded status
                    broadcastNotLoadedPlaylist(filename);
                }
            }
            else if (PLAYLIST_ACTION_EXPAND.equals(action))
            {
            	// set to EXPANDING
            	setStatus(PlaylistStatus.EXPANDING);
            	
                Playlist result = null;
                // Reads the static field once, because broadcasts and setCurrentPlaylist can
                // replace it while this intent is handled.
                Playlist playlist = currentPlaylist;
                
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    
                    // get args
                    int filesResId = intent.getIntExtra(PLAYLIST_PARAM_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PLAYLIST_PARAM_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PLAYLIST_PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PLAYLIST_PARAM_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PLAYLIST_PARAM_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it, sets
                    // ERROR_SAVING and broadcasts an error.
                    boolean save = !"".equals(filename);
                    if (save)
	                {
	                    save = intent.getBooleanExtra(PLAYLIST_PARAM_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    // The cancelled flag is never reset, so after a cancel every later intent in
                    // this service instance reports as cancelled.
                    if (cancelled)
                    {
                    	// broadcast not loaded status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
	                    Resources resources = this.getResources();
	                    if (resources != null)
	                    {
		                    // Kept in a field so onStartCommand and onDestroy can cancel it from
		                    // another thread.
		                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		                    if (this.expander != null)
		                    {
		                        String[] files = resources.getStringArray(filesResId);
		                        String[] titles = resources.getStringArray(titlesResId);
		                        String[] descriptions = resources.getStringArray(descriptionsResId);
		                        String[] trackTypes = resources.getStringArray(trackTypesResId);
		                        
		                        this.expander.title = playlist.title;
		                        this.expander.author = playlist.author;
		                        this.expander.description = playlist.description;
		                        this.expander.image = playlist.image;
		                        this.expander.ownerClassName = playlist.ownerClassName;
		                        
		                        result = this.expander.expand(files, titles, descriptions, trackTypes).build();
		                    }
	                    }
                    }
                    
                    // Cancellation takes priority over a result produced before the cancel was
                    // seen.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (result != null)
                    {
                    	// expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService receives the expanded result.
                        AudioService.onPlaylistExpanded(result);
                        
                        // broadcast expanded playlist
                	    if (result != null)
                            broadcastExpandedPlaylist(result);
                        
                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save)
                        {
                            // save the expanded playlist
                    	    savePlaylist(result, filename);
                        }
                    }
                    else
                    {
                    	// broadcast not expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                	// no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (PLAYLIST_ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                
                // A null current playlist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(PLAYLIST_PARAM_FILENAME);
                
                savePlaylist(playlist, filename);
            }
            else if (PLAYLIST_ACTION_CANCEL.equals(action))
            {
            	// cancellation is handled in onStartCommand()
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued. A cancel must act here,
        // because onHandleIntent would only see it after the current work finishes.
        if (intent != null && PLAYLIST_ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            
            // kill service
            this.stopSelf();
        }
        
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Loads the playlist from the given file, unless it is older than maxAge (when maxAge is positive).
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        
        // Stored in the field before loading, so a cancel can reach it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            // FileNotFoundException extends IOException, so it must be caught first to map to
            // NOT_FOUND rather than ERROR_LOADING.
            try
            {
                long currentTime = System.currentTimeMillis();
                boolean isStale;
                
                loader.load(this, filename);
                
                // On a cancel the status is left at LOADING, and the caller reports
                // CANCELLED_LOADING. A failed load sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // not loaded
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                	return null;
                }
                
                long savedTime = loader.timestamp;
                
                // The playlist is stale when the saved time is in the future or older than maxAge.
                // For example, with maxAge 86,400,000, a file saved 90,000,000 ms ago is stale. A
                // maxAge of zero or less never marks it stale.
                if (maxAge > 0 && (currentTime - savedTime < 0 || currentTime - savedTime > maxAge))
                    isStale = true;
                else
                    isStale = false;
                
                if (!isStale)
                {
	                // create playlist
                	playlist = loader.createPlaylist(this);
                    // currentPlaylist is not set here. It is set only when broadcastLoadedPlaylist
                    // runs.
                    setStatus(PlaylistStatus.FRESH);

                    // return playlist
                    return playlist;
                }
                else
                {
                	// not loaded - return null
                	setStatus(PlaylistStatus.STALE);
                	return null;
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
        
        // not loaded - return null
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // only save if filename supplied
        if (playlist != null && filename != null && !"".equals(filename))
        {
        	// Set again because the expand path reaches this method with status EXPANDED.
        	setStatus(PlaylistStatus.SAVING);
        	
        	// create playlist loader
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            
            // Success returns early. Every other path, including a null playlist or an empty
            // filename, falls through to ERROR_SAVING.
            try
            {
                // save playlist
                loader.save(this, filename);
                
                // set status
                setStatus(PlaylistStatus.SAVED);
                
                // broadcast that playlist was saved
                broadcastSavedPlaylist(filename);
                
                // completed
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        // broadcast error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
	 * Returns the playlist status.
	 * 
	 * @return playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// Reads the persisted status, so callers outside the service, or with no service running,
		// see the last recorded state. Returns UNKNOWN if nothing was stored.
		SharedPreferences savedPlayerState;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		savedPlayerState = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (savedPlayerState != null && savedPlayerState.contains(PREFS_KEY_STATUS))
		{
			// valueOf throws IllegalArgumentException for a stored name that is no longer a
			// PlaylistStatus constant. Renaming a constant therefore breaks reading a status saved
			// earlier.
			result = PlaylistStatus.valueOf(savedPlayerState.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Updates the volatile field, which onDestroy and the broadcasts read, and the persisted copy,
	 * which readStatus reads.
	 */
	private void setStatus(PlaylistStatus status)
	{
		SharedPreferences savedPlayerState;
		SharedPreferences.Editor editor;
		
		this.status = status;
		
		savedPlayerState = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (savedPlayerState != null)
		{
			editor = savedPlayerState.edit();
			if (editor != null)
			{
				editor.putString(PREFS_KEY_STATUS, status.name());
				// commit() writes synchronously, so readStatus sees the new value once this
				// returns.
				editor.commit();
			}
		}
	}

	public static String getPrefsName()
	{
		return "com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.";
	}
	
	/** 
	 * Broadcasts when a playlist has been loaded.
	 */
	private void broadcastLoadedPlaylist(Playlist playlist, String filename)
	{
        AudioService.onPlaylistLoaded(playlist);
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers calling getCurrentPlaylist get this playlist.
        currentPlaylist = playlist;
        intent.putExtra(PLAYLIST_PARAM_FILENAME, filename);
        intent.putExtra(PLAYLIST_PARAM_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	/** 
	 * Broadcasts when a playlist has been expanded.
	 */
	private void broadcastExpandedPlaylist(Playlist playlist)
	{
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ACTION_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers calling getCurrentPlaylist get the expanded playlist.
        currentPlaylist = playlist;
        intent.putExtra(PLAYLIST_PARAM_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts when a playlist has not been loaded.
	 */
	private void broadcastNotLoadedPlaylist(String filename)
	{
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ACTION_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the latest status, such as NOT_FOUND, STALE or ERROR_LOADING.
        intent.putExtra(PLAYLIST_PARAM_STATUS, status.name());
        intent.putExtra(PLAYLIST_PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/** 
	 * Broadcasts when a playlist has been saved.
	 */
	private void broadcastSavedPlaylist(String filename)
	{
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/** 
	 * Broadcasts when an operation has failed or was cancelled.
	 */
	private void broadcastError(String filename, String playlistId)
	{
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_PARAM_STATUS, status.name());
        // Filename and playlist id are added only when non-null, so receivers must handle either
        // being absent.
        if (filename != null)
        	intent.putExtra(PLAYLIST_PARAM_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(PLAYLIST_PARAM_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * @param playlist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio197026_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns true if playlist status is {@link PlaylistStatus#EXPANDING}; otherwise, false.
	 * 
	 * @return true if playlist status is {@link PlaylistStatus#EXPANDING}; otherwise, false
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return Radio197026_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if playlist status is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}; otherwise, false.
	 * 
	 * @return true if playlist status is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}; otherwise, false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Radio197026_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if playlist status is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}; otherwise, false.
	 * 
	 * @return true if playlist status is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}; otherwise, false
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Radio197026_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
