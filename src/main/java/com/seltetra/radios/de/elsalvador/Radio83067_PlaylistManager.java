/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string, and reports each outcome as a local broadcast.
 * A loaded or expanded playlist is not put in the broadcast; it is kept in the static
 * currentPlaylist, which later EXPAND and SAVE requests read, so a load or setCurrentPlaylist must
 * come before them. Each step writes a PlaylistStatus both to a volatile field and to shared
 * preferences, so other components can poll it through readStatus and the is helpers. A CANCEL
 * request is caught in onStartCommand on the main thread, which flags the shared loader and
 * expander and stops the service, and onHandleIntent checks those flags once the work returns.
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

// Service in background to load playlists, save playlists, expand playlists. All the execution takes place
// in the onHandleIntent handler.
// It can be started by indicating the filename you want to load/save/expand/etc. Results are reported using a local broadcast
public class Radio83067_PlaylistManager extends IntentService {
	
	/**
	 * Every action name, broadcast name and the preferences file name are built from this prefix;
	 * the preferences name is the prefix with its trailing dot removed.
	 */
	public static String getActionPrefix() {
		return "com.seltetra.radios.de.elsalvador.Radio83067.PlaylistManager.";
	}
	
	/**
	 * Actions are matched with equals in onHandleIntent and onStartCommand, and an intent with any
	 * other action does nothing.
	 */
	private static final String ACTION_LOAD = Radio83067_PlaylistManager.getActionPrefix() + "action.LOAD";
    // parameter needed: extra FILENAME
    // optional parameter extra MAX_AGE_MILLISECS (0 or less accepts a playlist of any age, else only a younger playlist is accepted)
	private static final String ACTION_EXPAND = Radio83067_PlaylistManager.getActionPrefix() + "action.EXPAND";
    // parameters needed: extras FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID with the resource ids
    // optional parameters: extra FILENAME with extra SAVE_AFTER_EXPANDING
	private static final String ACTION_SAVE = Radio83067_PlaylistManager.getActionPrefix() + "action.SAVE";
    // parameter needed: extra FILENAME
	private static final String ACTION_CANCEL = Radio83067_PlaylistManager.getActionPrefix() + "action.CANCEL";
    // no parameters needed
    
    private static final String BROADCAST_PLAYLIST_LOADED =
    	Radio83067_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    
    // the playlist itself is not sent in an intent extra but stored at class level
    // filename and playlist id are sent in extras
    
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    	Radio83067_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    // sends extra FILENAME and STATUS
   
    private static final String BROADCAST_PLAYLIST_SAVED =
    	Radio83067_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    // sends extra FILENAME
    
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    	Radio83067_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    // sends extra PLAYLIST_ID
    
    private static final String BROADCAST_ERROR =
    	Radio83067_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    // sends extra STATUS and optional extra FILENAME and optional extra PLAYLIST_ID
    
    static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
    
    /**
     * Holds the name() of the status at the moment the broadcast is built.
     */
    static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
    
    static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
    
    static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
    
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Ignored when EXTRA_FILENAME is the empty string; otherwise read with a default of false.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Without this extra a LOAD request uses 86400000 ms, one day; createLoadIntent always sets 0.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Sent with loaded and expanded broadcasts and with expand errors, so receivers can match the
     * result to a playlist.
     */
    static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";

	// current playlist, shared through a static field instead of intent extras
    static private Playlist currentPlaylist;
    
    static final Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
	
	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE request works on.
	 */
	static final void setCurrentPlaylist(Playlist item) {
		currentPlaylist = item;
	}
	
	/**
	 * Obtained in onCreate, so it exists before any onHandleIntent call sends a broadcast.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Keeps the in-memory value used by broadcastError and persists its name so readStatus can see
	 * it from outside this service instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Same file name as readStatus opens, so both sides read and write one STATUS key.
		SharedPreferences prefs = getSharedPreferences(Radio83067_PlaylistManager.getActionPrefix().substring(0, Radio83067_PlaylistManager.getActionPrefix().length()-1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so the new value is stored
				// before the next step runs.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name is turned back into the
	 * enum with valueOf.
	 */
	static final PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Radio83067_PlaylistManager.getActionPrefix().substring(0, Radio83067_PlaylistManager.getActionPrefix().length()-1), MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}
	
	/**
	 * Like the two helpers below, this reads the persisted status, so it reflects the last step
	 * any instance of this service recorded, even after the service has stopped.
	 */
	static final boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio83067_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static final boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio83067_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static final boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio83067_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
		
    /**
     * IntentService needs a no-argument constructor; the name labels its worker thread.
     */
    public Radio83067_PlaylistManager() {
        super("Radio83067_PlaylistManager");
    }
    
    /**
     * Builds an explicit LOAD intent for this service; a max age of 0 means a saved playlist of
     * any age is accepted.
     */
    static final Intent createLoadIntent(Context context, String filename) {
    	Intent retval = new Intent(Radio83067_PlaylistManager.ACTION_LOAD, null, context, Radio83067_PlaylistManager.class);
    	retval.putExtra(Radio83067_PlaylistManager.EXTRA_FILENAME, filename);
    	retval.putExtra(Radio83067_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
    	return retval;
    }
    
    
    // variables to keep tabs on loads and expands
    private volatile boolean cancelled;
    
    /**
     * Held in fields rather than locals so onStartCommand and onDestroy, running on the main
     * thread, can cancel whichever one the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
 
    /**
     * Sends the status as it stands when called, so each caller sets the error status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Radio83067_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Radio83067_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
        	broadcast.putExtra(Radio83067_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra(Radio83067_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
    
	// called only from onHandleIntent
    private void savePlaylist(Playlist playlist, String filename) {
    	// No playlist, or a null or empty filename, fails at once with ERROR_SAVING before SAVING
    	// is set.
    	if ((playlist == null) || (filename == null) || "".equals(filename)) {
        	this.setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    		return;
    	}
    	
        this.setStatus(PlaylistStatus.SAVING);
        // The shared loader field is reused for saving, so it now refers to this save's loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {    			
        	// On success the status becomes SAVED and the filename is broadcast; an IOException
        	// becomes ERROR_SAVING with an error broadcast.
        	loader.save(this, filename);
        	this.setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(Radio83067_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(Radio83067_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
        	this.setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
    }    
    
    // worker thread only, no need to synchronize
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	// Returns null whenever the file is missing, stale, failed or cancelled; the status it
    	// sets tells which.
    	Playlist retval = null; 
    	    	    	
        // Each call replaces the previous loader in the shared field, so a cancel always targets
        // the current load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// The time is taken before loading, so the age is measured against the start of
        		// the load.
        		long timeNow = System.currentTimeMillis();
            	loader.load(this, filename);
            	// On cancel the result stays null and the status is left as the caller set it. On
            	// loader error it is ERROR_LOADING.
            	if (!loader.isCancelled() && !loader.hasFailed()) {
            		// For example, with maxAgeMillisecs 86400000 a playlist stamped 3600000 ms
            		// before the start is FRESH and returned, while one stamped 90000000 ms before
            		// is STALE and null is returned.
            		long playlistAgeMillisecs = timeNow - loader.timestamp;
            		// A negative age, meaning a timestamp later than the start time, counts as
            		// stale unless maxAgeMillisecs is 0 or less.
            		if ((maxAgeMillisecs <= 0) || ((playlistAgeMillisecs <= maxAgeMillisecs) && (playlistAgeMillisecs >= 0))) {
            			retval = loader.createPlaylist(this);
                    	this.setStatus(PlaylistStatus.FRESH);
            		} else {
            			this.setStatus(PlaylistStatus.STALE);
            		}
            	} else if (loader.hasFailed()) {
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
            	}
        	} catch (FileNotFoundException e) {
            	this.setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
            	this.setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return retval;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// mark a running loader or expander as cancelled
    	if ((this.status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}

    	// A pending or running expander is cancelled the same way a CANCEL request does it.
    	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}

    	super.onDestroy();		
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
    	
        final String action = intent.getAction();
        if (Radio83067_PlaylistManager.ACTION_LOAD.equals(action)) {
        	// Persisted first, so isLoadingOrExpanding reports true for the whole load.
        	this.setStatus(PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra(Radio83067_PlaylistManager.EXTRA_FILENAME);
        	final long maxAgeMillisecs = intent.getLongExtra(Radio83067_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000);
        	if ((filename == null) || "".equals(filename)) {
            	this.setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
        		return;
        	}
        	
        	// Runs on the worker thread; a CANCEL during this call can flip the loader or the
        	// cancelled flag from the main thread.
        	Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
        	
        	// a cancel may have arrived while loading
        	if (this.cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
        		return;
        	}
        	
        	if (playlist != null) {
	            // AudioService is told and currentPlaylist is set before the broadcast is sent, so
	            // a receiver calling getCurrentPlaylist sees the new playlist.
	            AudioService.onPlaylistLoaded(playlist);
	            Intent broadcast = new Intent();
	            broadcast.setAction(Radio83067_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            if (playlist != null) {
		            Radio83067_PlaylistManager.currentPlaylist = playlist;
	                broadcast.putExtra(Radio83067_PlaylistManager.EXTRA_FILENAME, filename);
	                broadcast.putExtra(Radio83067_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	            }
	            broadcastManager.sendBroadcast(broadcast);
        	} else {
                // The broadcast carries the status loadPlaylist left, such as STALE or NOT_FOUND,
                // so receivers can tell why nothing was loaded.
                Intent broadcast = new Intent();
	            broadcast.setAction(Radio83067_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Radio83067_PlaylistManager.EXTRA_STATUS, this.status.name());
                broadcast.putExtra(Radio83067_PlaylistManager.EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(broadcast);
        	}
        } else if (Radio83067_PlaylistManager.ACTION_EXPAND.equals(action)) {
        	// we don't really need synchronizing variables because playlist from one task is only referenced in that task!
        	this.setStatus(PlaylistStatus.EXPANDING);        	
        	// Works from whatever playlist a previous load, expand or setCurrentPlaylist left in
        	// the static field.
        	Playlist playlist = Radio83067_PlaylistManager.currentPlaylist;
        	if (playlist == null) {
            	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
        		return;
        	}
        	// Kept in a local so the error broadcasts below still name this playlist.
        	String playlistId = playlist.id;
        	final int filesResId = intent.getIntExtra(Radio83067_PlaylistManager.EXTRA_FILES_RES_ID, 0);
        	final int titlesResId = intent.getIntExtra(Radio83067_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
        	final int descriptionsResId = intent.getIntExtra(Radio83067_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
        	final int trackTypesResId = intent.getIntExtra(Radio83067_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
        	final String savePlaylistFilename = intent.getStringExtra(Radio83067_PlaylistManager.EXTRA_FILENAME);
        	// An empty filename turns the save off whatever SAVE_AFTER_EXPANDING says; otherwise
        	// the extra decides, defaulting to false.
        	final boolean saveAfterExpanding =
        		("".equals(savePlaylistFilename) == false) ? intent.getBooleanExtra(
        			Radio83067_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) : false;

        	Playlist expanded = null;
        	// A cancel that arrived before this point ends the request before any resources are
        	// read.
        	if (this.cancelled == true) {
            	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlist.id);
            	return;
        	} else {
	    		Resources r = this.getResources();
	    		if (r != null) {
	    			// The expander copies the source playlist's id, name, owner, author, image,
	    			// category and description, then expand receives the four string arrays and
	    			// build produces the new playlist.
	    			this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	    			this.expander.ownerClassName = playlist.ownerClassName;
	    			if (this.expander != null) {
			    		String[] filenames = r.getStringArray(filesResId);
			    		String[] titles = r.getStringArray(titlesResId);
			    		String[] descriptions = r.getStringArray(descriptionsResId);
			    		String[] trackTypes = r.getStringArray(trackTypesResId);
			    		Playlist.PlaylistExpander expander = this.expander;
			    		expander.author = playlist.author;
			    		expander.image = playlist.image;
			    		expander.category = playlist.category;
			    		expander.description = playlist.description;
			    		expanded = expander.expand(filenames, titles, descriptions, trackTypes).build();
	    			}
	    		}
        	}
    		   
        	// the expander may have been cancelled from onStartCommand
        	if ((this.expander != null) && this.expander.isCancelled()) {
        		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
        		return;
        	}
    		
            if (expanded == null) {
            	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
        		return;
            }

            this.setStatus(PlaylistStatus.EXPANDED);
            
            // AudioService gets the expanded playlist. currentPlaylist switches to it just below.
            AudioService.onPlaylistExpanded(expanded);

            if (expanded != null) {
	            Intent broadcast = new Intent();
	            broadcast.setAction(Radio83067_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            // currentPlaylist now refers to the expanded playlist instead of the loaded one,
	            // so a later SAVE writes the expanded version.
	            Radio83067_PlaylistManager.currentPlaylist = expanded;
	            broadcast.putExtra(Radio83067_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
	            broadcastManager.sendBroadcast(broadcast);
            }

            if (saveAfterExpanding) {
                // savePlaylist sends its own SAVED or error broadcast, which follows the EXPANDED
                // broadcast already sent.
                this.savePlaylist(expanded, savePlaylistFilename);
            }
        } else if (Radio83067_PlaylistManager.ACTION_SAVE.equals(action)) {        	
            // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist is null or the
            // filename is null or empty.
            this.setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(Radio83067_PlaylistManager.EXTRA_FILENAME);
            this.savePlaylist(Radio83067_PlaylistManager.currentPlaylist, filename);
            // errors are reported by savePlaylist
        } else if (Radio83067_PlaylistManager.ACTION_CANCEL.equals(action)) {
        	// nothing to do here; the cancel is handled in onStartCommand
        }
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (Radio83067_PlaylistManager.ACTION_CANCEL.equals(action)) {
            	// mark the worker as cancelled
            	this.cancelled = true;
            	
            	// 1. loader
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}

            	// 2. expander
            	if (expander != null) {
            		expander.cancel();
            	}
            	
            	// 3. quit service
            	stopSelf();
    		}
    	}
    	
    	// The super call still queues the intent for onHandleIntent, where CANCEL does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
}
