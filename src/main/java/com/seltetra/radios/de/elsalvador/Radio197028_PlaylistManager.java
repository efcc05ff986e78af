/*
 * Loads, expands and saves playlists on the IntentService worker thread. It reports each outcome
 * as a local broadcast and records a status in SharedPreferences, so the static helpers can read
 * progress from any context. onHandleIntent picks a branch by action. A load reads a file through
 * PlaylistLoader, checks its age, then hands the result to AudioService and the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist and four string-array
 * resources, and can then save it. Cancel requests are caught in onStartCommand on the main
 * thread. It flags the loader or expander held in the shared volatile fields.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.seltetra.radios.de.elsalvador.Playlist.PlaylistExpander;
import com.seltetra.radios.de.elsalvador.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio197028_PlaylistManager extends IntentService {
    /**
     * Each action and broadcast string works out to ACTION_PREFIX followed by a suffix such as
     * "action.LOAD" or "broadcast.ERROR", so matching on getActionPrefix() catches all of them.
     */
    public final static String ACTION_LOAD_PLAYLIST = ("com.seltetra.radios.de.elsalvador.Radio197028"
    										+ ".PlaylistManager.action.LOAD");
    public final static String ACTION_EXPAND_PLAYLIST = ("com.seltetra.radios.de.elsalvador.Radio197028"
            						+ ".PlaylistManager.action.EXPAND");
    public final static String ACTION_SAVE_PLAYLIST = ("com.seltetra.radios.de.elsalvador.Radio197028"
            							+ ".PlaylistManager.action.SAVE");
    public final static String ACTION_CANCEL_PLAYLIST = ("com.seltetra.radios.de.elsalvador.Radio197028"
            								+ ".PlaylistManager.action.CANCEL");

    /**
     * Broadcasts are sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so they stay
     * within this app's process.
     */
    public final static String ACTION_PLAYLIST_LOADED = ("com.seltetra.radios.de.elsalvador.Radio197028"
    							+ ".PlaylistManager.broadcast.PLAYLIST_LOADED");
    public final static String ACTION_PLAYLIST_EXPANDED = ("com.seltetra.radios.de.elsalvador.Radio197028"
    							+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    public final static String ACTION_PLAYLIST_SAVED = ("com.seltetra.radios.de.elsalvador.Radio197028"
    							+ ".PlaylistManager.broadcast.PLAYLIST_SAVED");
    public final static String ACTION_PLAYLIST_NOT_LOADED = ("com.seltetra.radios.de.elsalvador.Radio197028"
    							+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    public final static String ACTION_PLAYLIST_ERROR = ("com.seltetra.radios.de.elsalvador.Radio197028"
    							+ ".PlaylistManager.broadcast.ERROR");
    
    private final static String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio197028.PlaylistManager.";
    private final static String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.";
    /**
     * SharedPreferences file holding the status as an enum name under PREFS_KEY_STATUS; both
     * setStatus and readStatus use it.
     */
    private final static String PREFS_FILE = "com.seltetra.radios.de.elsalvador.Radio197028.PlaylistManager";
    public static final String PREFS_KEY_STATUS = "STATUS";

    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX.concat("extra.FILES_RES_ID");
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX.concat("extra.TITLES_RES_ID");
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX.concat("extra.DESCRIPTIONS_RES_ID");
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX.concat("extra.TRACK_TYPES_RES_ID");
    public final static String EXTRA_FILENAME = EXTRA_PREFIX.concat("extra.FILENAME");
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX.concat("extra.MAX_AGE_MILLISECS");
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX.concat("extra.PLAYLIST_ID");
    public final static String EXTRA_STATUS = EXTRA_PREFIX.concat("extra.STATUS");
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX.concat("extra.SAVE_AFTER_EXPANDING");

    /**
     * Used only when a load intent carries no EXTRA_MAX_AGE_MILLISECS; a value of 0 or less turns
     * the age check off.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static so the static accessors and AudioService callers reach it without a service instance;
     * it is replaced after a successful load or expand, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistLoader storage;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so any load or expand this same instance
     * handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last setStatus value; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio197028_PlaylistManager() {
        super("Radio197028_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this service; callers pass it to startService.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Radio197028_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        /*
         * Always load the playlist if requested to do so.
         */
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when open was cancelled or
     * failed. After a cancelled open the status is not changed, so it stays LOADING; a failed
     * open sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	
        Playlist playlist = null;
        // Replacing storage before loading lets onStartCommand and onDestroy cancel this
        // particular load.
        storage = new PlaylistLoader();

        if (null != storage) {
            try {
                // The clock is read before loading, so the age is measured from when the request
                // started.
                long currentTimeMillis = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled() || storage.hasFailed()) {
                    if (storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                
                long modifiedTimeMillis = storage.timestamp;
                // Example: with maxAgeMillis 86,400,000 (one day) and a file stamped 90,000,000 ms
                // ago, age exceeds the limit and the result is STALE; a timestamp in the future
                // gives a negative age and is STALE too.
                long age = currentTimeMillis - modifiedTimeMillis; 
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            	
                playlist = storage.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

	/**
	 * Reads the persisted status, so it works from any component, not just a running service. It
	 * returns UNKNOWN when nothing has been stored yet. The stored string always comes from
	 * setStatus as an enum name, which valueOf can parse.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
		SharedPreferences prefs = cw.getSharedPreferences(
        		PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
        	String statusString = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusString);
        }
        
        return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code choose the playlist that the expand and save actions work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast carrying the filename. Only a completed save broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (null != playlist 
    		&& null != filename
    		&& !filename.equals("")) {

            setStatus(PlaylistStatus.SAVING);
    		// The save goes through storage; onDestroy skips cancelling it while the status is
    		// SAVING.
    		storage = new PlaylistLoader(playlist);
    		if (null == storage) return;

    		try {
    			storage.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);

            	Intent completedIntent = new Intent();
            	completedIntent.setAction(ACTION_PLAYLIST_SAVED);
            	completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	completedIntent.putExtra(EXTRA_FILENAME, filename);
            	broadcastManager.sendBroadcast(completedIntent);
            	return;
    		} catch (IOException e) {
    			e.printStackTrace();
    		} 
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
    
    /**
     * commit() writes synchronously on the worker thread, so readStatus elsewhere sees the new
     * value once this returns.
     */
    private void setStatus(PlaylistStatus status) {		
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (null != prefs) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (null != editor) {
        		editor.putString(PREFS_KEY_STATUS, status.name());
        	    editor.commit();
        	}
        }
    }

    /**
     * The status name lets receivers tell which step failed. The filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent errorIntent = new Intent();
    	errorIntent.setAction(ACTION_PLAYLIST_ERROR);
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra(EXTRA_STATUS, status.name());
    	if (null != filename) {
    		errorIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (null != playlistId) {
    		errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(errorIntent);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
	PlaylistStatus status = readStatus(cw);
	return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here, so callers see a busy state during either step.
	 */
	static boolean isLoading(ContextWrapper cw) {
	PlaylistStatus status = readStatus(cw);
	return (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as saving too, since an expand can end by saving the result.
	 */
	static boolean isSaving(ContextWrapper cw) {
	PlaylistStatus status = readStatus(cw);
	return (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
    public void onCreate() {
        super.onCreate();
        
        // Every broadcast goes through this instance; onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {
    	// A save in progress is left running. A pending or running load is marked CANCELLED, and
    	// an active expander is cancelled whatever the status.
    	if (status != PlaylistStatus.SAVING) {
			if (null != storage && (storage.isPending() || storage.isRunning())) {
				storage.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	} /* onDestroy */

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is set before the filename is checked, so isLoading reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (null == filename || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                	// Cancellation can come from the flag, the loader, or any expander this
                	// instance still holds. Any of them wins over a playlist that did load.
                	if (cancelled
                		|| (storage != null && storage.isCancelled())
	                	|| (expander != null && expander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                }
	                else {
	                    if (null != playlist) {
	                		if (null != playlist) {
	    	                	// AudioService receives the playlist before currentPlaylist is
	    	                	// replaced and before receivers hear of it.
	    	                	AudioService.onPlaylistLoaded(playlist);
	    	                	Intent completedIntent = new Intent();
	    	                	completedIntent.setAction(ACTION_PLAYLIST_LOADED);
	    	                	completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	                	currentPlaylist = playlist;                         // make the loaded playlist available as a static member.
	    	                	completedIntent.putExtra(EXTRA_FILENAME, filename);
	    	                	completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	                	broadcastManager.sendBroadcast(completedIntent);
	                		}
	                	}
	                	else {
	    	                // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
	    	                // ERROR_LOADING, or LOADING after a cancelled open.
	    	                Intent completedIntent = new Intent();

	    	            	// Receivers get the filename along with the status that says why
	    	            	// nothing was loaded.
	    	            	completedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    	            	completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	            	completedIntent.putExtra(EXTRA_STATUS, status.name());
	    	            	completedIntent.putExtra(EXTRA_FILENAME, filename);
		                	broadcastManager.sendBroadcast(completedIntent);
	                	}
	                }
            	}
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expanding needs a current playlist from an earlier load or from
                // setCurrentPlaylist; without one it fails with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
            	final Playlist masterPlaylist = currentPlaylist;
            	if (null == masterPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);  
                	broadcastError(null, null);
            	}
            	else {
	            	final String masterPlaylistId = masterPlaylist.id;
	            	Playlist expandedPlaylist = null;

	            	// Each of the four ids must name a string array resource; an absent extra
	            	// gives 0. The arrays are passed to the expander side by side.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Example: a filename of "" never saves. A null filename passes this test when
	            	// the flag is set, and savePlaylist then reports ERROR_SAVING.
	            	boolean saveAfterExpanding = (!"".equals(filename)
	            			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));


	            	// A cancel that arrived before this point ends the request before any
	            	// resources are read.
	            	if (cancelled) {
	            		expandedPlaylist = null;
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, masterPlaylist.id);
	                	return;
		            } 
	            	else {
	            		Resources res = getResources();
	            		if (null != res) {
	            			// The expanded playlist inherits the master's id, title, creator,
	            			// annotation, info, image and owner class.
	            			expander = new PlaylistExpander(masterPlaylist.id, masterPlaylist.title);
	            			if (null != expander) {
	            				final String[] files = res.getStringArray(filesResId);
	            				final String[] titles = res.getStringArray(titlesResId);
	            				final String[] descriptions = res.getStringArray(descriptionsResId);
	            				final String[] trackTypeNames = res.getStringArray(trackTypesResId);
	            				expander.creator = masterPlaylist.creator;
	            				expander.annotation = masterPlaylist.annotation;
	            				expander.info = masterPlaylist.info;
	            				expander.image = masterPlaylist.image;
	            				expander.ownerClassName = masterPlaylist.ownerClassName;
	            				expandedPlaylist = expander.expand(files, titles, 
	            																			descriptions, trackTypeNames).build();
	            			}
	            		}
	            	}
	            	
	            	// A cancel during expansion wins even if a playlist was built, and nothing is
	            	// published.
	            	if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, masterPlaylistId);
	                }
	            	else {
	                    if (null != expandedPlaylist) {
	                        setStatus(PlaylistStatus.EXPANDED);
	                    	// AudioService receives the expanded playlist, before currentPlaylist
	                    	// is replaced by it.
	                    	AudioService.onPlaylistExpanded(expandedPlaylist);
	                    	if (null != expandedPlaylist) {
	        	            	Intent completedIntent = new Intent();
	        	            	completedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	        	            	completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	            	currentPlaylist = expandedPlaylist;                         // make the new playlist available as a static member.
	        	            	completedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        	broadcastManager.sendBroadcast(completedIntent);
	    	            	}
	                        // Saving runs after the expanded broadcast. It moves the status on to
	                        // SAVING, then SAVED or ERROR_SAVING, so EXPANDED is not the final
	                        // status.
	                        if (saveAfterExpanding) {
	                        	savePlaylist(expandedPlaylist, filename);
	                        }
	                    }
	                    else {
	                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    	broadcastError(null, masterPlaylistId);
	                    }
	            	}
            	}
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is set before currentPlaylist is read, so a null playlist still passes
                // through savePlaylist, which reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
            	final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
            	/* cancellation is handled in onStartCommand() */
            }
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (null != intent) {
    		// This runs on the main thread before the intent is queued, so it can flag work
    		// already running on the worker thread. stopSelf then leads to onDestroy, which
    		// cancels again.
    		if (ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
    			cancelled = true;
    			if (null != storage) {
    				storage.state = PlaylistLoader.LoadState.CANCELLED;  
    			}
    			if (null != expander) {
    				expander.cancel();
    			}
    			stopSelf();
    		}
    	}
		// The super call queues every intent, cancel included, for onHandleIntent, where a cancel
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	
}
