/*
 * Runs playlist loading, expansion and saving as queued requests on a background worker and
 * reports each outcome through local broadcasts. The intent's action selects the load, expand,
 * save or cancel path, and its extras carry the filename, maximum age, resource ids and save flag.
 * Each path records its progress in a status value that is also persisted to shared preferences,
 * so static helpers can query it from other components. A playlist that loads or expands
 * successfully is kept in a static field that the expand and save paths read, so a load or
 * setCurrentPlaylist must come before them. Cancellation arrives through onStartCommand on the
 * main thread and reaches the running work through volatile fields.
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

public class Radio197097_PlaylistManager extends IntentService {
	protected static final String ACTION_PREFIX ="com.seltetra.radios.de.elsalvador.Radio197097.PlaylistManager."; 
	protected static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.";
    protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Outcomes are sent with these actions plus CATEGORY_DEFAULT; the error and not-loaded
     * broadcasts also carry EXTRA_STATUS, holding the status name at the moment of sending.
     */
    protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
    
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
    
    /**
     * The status is stored under PREF_STATUS as the enum constant's name, so readStatus depends on
     * that name still matching a PlaylistStatus constant.
     */
    protected static final String PREF_NAME = "com.seltetra.radios.de.elsalvador.Radio197097.PlaylistManager";
    protected static final String PREF_STATUS = "STATUS";
    
	/**
	 * Written on the worker thread in onHandleIntent and cancelled from the main thread in
	 * onStartCommand and onDestroy, which is why it is volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives this service instance; the expand and save paths read it, and a
     * successful load or expand replaces it.
     */
    private static Playlist currentPlaylist = null;
 	/**
 	 * Set by a cancel request; the load and expand paths check it around their long-running steps.
 	 */
 	private volatile boolean cancelled;
 
	public Radio197097_PlaylistManager() {
		super("Radio197097_PlaylistManager");
	}
	
	/**
	 * Passes a maximum age of 0, which makes loadPlaylist skip the staleness check, so a saved
	 * copy of any age is accepted.
	 */
	static Intent createLoadIntent (Context context, String playListFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio197097_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playListFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns null when the loader reports done or failed, when the playlist is stale, or when
     * loading throws. Status is set on the failed, stale, fresh and exception paths.
     */
    private Playlist loadPlaylist (String filename, long maxAgeOfPlaylist) {
		// Stored in the field before loading so onStartCommand can switch its state to CANCELLED
		// while load is still running.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
	    PlaylistStatus loadStatus = null;
    	if (loader != null)  {
    		try {
    			long time = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (loader.isCancelled() || loader.hasFailed()) {
    				if (loader.hasFailed())
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				return playlist;
    			}
    			// Age runs from the loader's timestamp to just before load; with a maximum of
    			// 86400000 and a file written 90000000 ms earlier, the age exceeds the limit and
    			// gives STALE, and a future timestamp gives a negative age, also STALE.
    			long age = time - loader.timestamp;
				if (maxAgeOfPlaylist > 0L && (age < 0 || age > maxAgeOfPlaylist)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
    			playlist = loader.createPlaylist(this);
    			setStatus(PlaylistStatus.FRESH);
    		} catch (FileNotFoundException e) {
    			loadStatus = PlaylistStatus.NOT_FOUND;
    		} catch (IOException e) {
    			e.printStackTrace();
    			loadStatus = PlaylistStatus.ERROR_LOADING;
    		}
    		if (loadStatus != null)
    			setStatus(loadStatus);
    	}
    	return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
    		String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}
	
	/**
	 * A null playlist, a missing or empty filename, and an IOException while writing all end in
	 * ERROR_SAVING plus an error broadcast; success sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null) {
    		return;
    	}
    	try {
    		loader.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
    		Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
    	} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
    	}   
	}

    /**
     * Updates the field used in outgoing broadcasts and persists the same value with commit, which
     * writes synchronously, so static readers see it as soon as this returns.
     */
    private void setStatus(PlaylistStatus value) {
    	this.status = value;
    	SharedPreferences prefs = 
				getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
		    	editor.putString(PREF_STATUS, value.name());
		    	editor.commit();
	    	}
    	}
    }
    
    /**
     * Reads the current status field, so callers set the failure status first and then call this.
     */
    private void broadcastError (String filename, String playlistId) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);	
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Reads the persisted value, so it reflects whatever status was last stored, even after the
     * service that stored it has been destroyed.
     */
    static boolean isExpanding(ContextWrapper ctx) {
    	return readStatus(ctx)==PlaylistStatus.EXPANDING;
    }
    
    /**
     * Checks whether the playlist manager is loading or expanding a playlist,
     * based on the status stored in preferences.
     * @param ctx context used to read the stored status
     * @return true if loading or expanding; false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
	    // Must exist before onHandleIntent runs, since every result and error is sent through it;
	    // only receivers registered in this app's process get these broadcasts.
	    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted
		if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isLoading() || loader.isSaving()))
	    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// Cancelling here makes the worker's later isCancelled check report CANCELLED_EXPANDING
		// instead of a result.
		if (expander!=null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();	
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
		    	// LOADING is persisted before any check, so isLoadingOrExpanding returns true for
		    	// the whole request.
		    	setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeOfPlaylist = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A missing or empty filename fails at once, without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeOfPlaylist);
				// Cancellation is checked after loading finishes, so a cancelled request reports
				// CANCELLED_LOADING instead of a loaded or not-loaded broadcast, even if a
				// playlist was built.
				if (cancelled || (loader != null && loader.isCancelled()) ||
				    (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError (filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// AudioService is told before the broadcast, and currentPlaylist is
						// replaced so later expand and save requests act on this playlist.
						AudioService.onPlaylistLoaded(playlist);
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						result.putExtra(EXTRA_FILENAME, filename);
						result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(result);
					}
				}
				else {
					// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_STATUS, status.name());
					result.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(result);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	Playlist playlist = null;
		    	String playlistId = null;
				int filesResId = 0;
				int namesResId = 0;
				int descriptionsResId = 0;
				int typesResId = 0;
				String saveFilename = null;
				boolean saveAfterExpanding = false;
				// Expansion builds on the playlist from the last load; without one it fails right
				// away with ERROR_EXPANDING and an error broadcast that has no id.
				Playlist incompletePlaylist = currentPlaylist;
				if (incompletePlaylist != null) {
					playlistId = incompletePlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFilename = intent.getStringExtra(EXTRA_FILENAME); 
					// Only an empty string turns saving off here; a missing filename with the flag
					// set still reaches savePlaylist, which then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(saveFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				else  {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError (null, null);
			    	return;
				}
				if (cancelled) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError (null, incompletePlaylist.id);
			    	return;
				} 
				else if (incompletePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.name);
						if (expander != null) {
							// Each extra must name a string array resource; getStringArray throws
							// Resources.NotFoundException for an id that does not exist, such as
							// the default 0.
							String[] files = resources.getStringArray(filesResId);
							String[] names = resources.getStringArray(namesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);
							// Image, description and owner come from the loaded playlist, so the
							// expanded one keeps them while its tracks come from the four arrays.
							expander.imageUrl=incompletePlaylist.imageUrl;
							expander.description=incompletePlaylist.description;
							expander.ownerClassName = incompletePlaylist.ownerClassName;
							playlist = expander.expand(files, names, descriptions, types).build();
						
						}
					}
				}	
				// A cancel during expansion marks the expander as cancelled, and that outcome
				// takes precedence over any playlist it built.
				if (expander != null && expander.isCancelled()) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError (null, incompletePlaylist.id);
			    	return;
				}
				else if (playlist != null) {
			    	setStatus(PlaylistStatus.EXPANDED);
			    	AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(result);
						// Saving starts only after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFilename);
						}
					}
				}
				else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded or expanded; with none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist (currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    	    	if (loader != null) 
    	    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	    	if (expander != null)
    	    		expander.cancel();
    	    	// Stopping leads to onDestroy, which cancels active work again; the cancel intent
    	    	// is still handed to super, and onHandleIntent does nothing with it if it runs.
    	    	stopSelf();
    		}
    	}
        return super.onStartCommand(intent, flags, startId);
    }
}
