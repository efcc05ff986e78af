/*
 * Runs load, save and expand requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A load reads a cached playlist file
 * through a PlaylistLoader and rejects it as stale when it is older than a maximum age. An expand
 * builds a playlist from four string-array resources and can save it afterwards, while a save
 * writes the static current playlist. Every status change goes through setStatus, which keeps it
 * in a field and in shared preferences so the static is-queries can read it from any context.
 * Cancel requests are caught in onStartCommand on the main thread, which marks the volatile fields
 * that the worker checks.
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

public class Radio83064_PlaylistManager extends IntentService {
    /**
     * Set only by a cancel request in onStartCommand. It is volatile because the main thread
     * writes it while the worker thread reads it in onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last status written by setStatus and is sent as EXTRA_STATUS in error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced at each load or save and kept here so that a cancel or onDestroy can set its state
     * to CANCELLED while it runs.
     */
    private volatile Playlist.PlaylistLoader persister;
    /**
     * Holds the expander of the running expand, so that onStartCommand and onDestroy can call
     * cancel() on it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so it outlives each service instance: a successful load or expand sets it, and save
     * and expand read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Every result goes through this in-process broadcaster, so receivers must register with
     * LocalBroadcastManager to hear them.
     */
    private LocalBroadcastManager broadcastManager;

    public static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio83064.PlaylistManager.";        
    /**
     * LOAD, SAVE and EXPAND are handled in onHandleIntent and CANCEL in onStartCommand; the
     * broadcast.* actions below are the replies.
     */
    public static final String ACTION_LOAD = Radio83064_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = Radio83064_PlaylistManager.ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = Radio83064_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = Radio83064_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOADED = Radio83064_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_SAVED = Radio83064_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_NOT_LOADED = Radio83064_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = Radio83064_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_EXPANDED = Radio83064_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int. A load intent
     * without a max-age extra uses this value.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio83064.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public Radio83064_PlaylistManager() {
        super("Radio83064_PlaylistManager");
    }

    /**
     * Builds an explicit intent that targets this service with ACTION_LOAD; the caller still has
     * to start the service with it.
     */
    static Intent createLoadIntent(Context ctx, String xmlFname) {
    	Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio83064_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, xmlFname);
		// Setting Max age to 0 forces exclusive use of cached file
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
    }

    /**
     * Returns the built playlist, or null when the file is missing, stale, failed or the load was
     * cancelled. Missing, stale and failed loads set their status here so that onHandleIntent can
     * report why.
     */
    private Playlist loadPlaylist(String xmlFname, long maxAgeMillisecs) {
    	long checkTime;
    	Playlist playlist = null;
    	this.persister = new Playlist.PlaylistLoader();
    	if (this.persister != null) {
    		try {
    			// The time is taken before the read, so the age is measured from when the request
    			// began.
    			checkTime = System.currentTimeMillis();
    			this.persister.load(this, xmlFname);
    			if (! this.persister.isCancelled() && ! this.persister.hasFailed()) {
    				// For example, with a max age of 86,400,000 and a file stamped 90,000,000 ms
    				// before checkTime, age exceeds the limit and the result is STALE. A negative
    				// age, meaning a timestamp after checkTime, is also stale, and a max age of 0
    				// or less skips the check.
    				long age = checkTime - this.persister.timestamp;
		    		if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
		    			// The playlist is too old.
		        	    this.setStatus(PlaylistStatus.STALE);
		        	    return null;
		    		}
    				// A cancelled load skips this block and returns null without changing the
    				// status.
    				playlist = this.persister.createPlaylist(this);
    				this.setStatus(PlaylistStatus.FRESH);
    			} else if (this.persister.hasFailed()) {
    				this.setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
    		catch(FileNotFoundException fnfe) {
    			this.setStatus(PlaylistStatus.NOT_FOUND);    
    		}
    		catch(IOException e) {
    			e.printStackTrace();
    			this.setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}    	
    	return playlist;    	
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(Radio83064_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(Radio83064_PlaylistManager.PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(Radio83064_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
    public static String getActionPrefix() {
        return Radio83064_PlaylistManager.ACTION_PREFIX;
    }
        
    /**
     * Supplies the playlist that a later ACTION_SAVE writes and ACTION_EXPAND expands.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	Radio83064_PlaylistManager.currentPlaylist = playlist;   
    }

    /**
     * A null playlist, or a null or empty name, falls through to ERROR_SAVING and an error
     * broadcast. An IOException from save does the same after printing the stack trace.
     */
    private void savePlaylist(Playlist playlist, String fname) {
    	if (playlist != null && fname != null && !"".equals(fname)) {
	    	// While the status is SAVING, onDestroy leaves the loader's state untouched, so a save
	    	// in progress is not marked cancelled.
	    	this.setStatus(PlaylistStatus.SAVING);
	    	this.persister = new Playlist.PlaylistLoader(playlist);
	    	if (this.persister != null) {
	    		try {
	    			this.persister.save(this, fname);
	    			this.setStatus(PlaylistStatus.SAVED);
	    			Intent rspIntent = new Intent();
	    		    rspIntent.setAction(Radio83064_PlaylistManager.ACTION_SAVED);
	    		    rspIntent.addCategory(Intent.CATEGORY_DEFAULT);  
	    		    rspIntent.putExtra(Radio83064_PlaylistManager.EXTRA_FILENAME, fname);    		    
	    			this.broadcastManager.sendBroadcast(rspIntent);
	    	    	// Returning here skips the error path below.
	    	    	return;
	    		}
	    		catch(IOException e) {
	    			e.printStackTrace();
	    		}	    		
	    	}    	
    	}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fname, null);	    	
    }
    
    // Save playlist status persistently
	private void setStatus(PlaylistStatus status) {		
		this.status = status;
		// Persisted so that the static status queries can read it from any context.
		SharedPreferences settings = this.getSharedPreferences(Radio83064_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(Radio83064_PlaylistManager.PREF_STATUS, status.name());
    			editor.commit();
			}
		}
	}
	
	// Send standard error broadcast message.
	private void broadcastError(String filename, String playlistId) {
		Intent rspIntent = new Intent();
		rspIntent.setAction(Radio83064_PlaylistManager.ACTION_ERROR);
	    rspIntent.addCategory(Intent.CATEGORY_DEFAULT);  
	    rspIntent.putExtra(Radio83064_PlaylistManager.EXTRA_STATUS, this.status.name());    
	    if (filename != null) {
			rspIntent.putExtra(Radio83064_PlaylistManager.EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
			rspIntent.putExtra(Radio83064_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);	    	
	    }
		this.broadcastManager.sendBroadcast(rspIntent);
	}

	static Playlist getCurrentPlaylist() {
		return Radio83064_PlaylistManager.currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it works from an activity without holding this service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = Radio83064_PlaylistManager.readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper cw) {
		// Expanding counts as loading.
		PlaylistStatus status = Radio83064_PlaylistManager.readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper cw) {
		// Expanding counts as saving.
		PlaylistStatus status = Radio83064_PlaylistManager.readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, so every broadcast path can use it.
		this.broadcastManager = LocalBroadcastManager.getInstance(Radio83064_PlaylistManager.this);	
	}
	
	@Override
	public void onDestroy() {
		// Cancels a running load but not one running while the status is SAVING, then cancels a
		// pending or running expansion.
		if (this.status != PlaylistStatus.SAVING && 
				this.persister != null && (this.persister.isLoading() || this.persister.isSaving())) {
			this.persister.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() 
				|| this.expander.isRunning())) {
			this.expander.cancel();
		}		
	    super.onDestroy();
	}

	/**
     * Handles the Load, Expand and Save actions with the given parameters.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        
        if (intent != null) {
            final String action = intent.getAction();

            if (Radio83064_PlaylistManager.ACTION_LOAD.equals(action)) {
        		this.setStatus(PlaylistStatus.LOADING);
        		final String xmlFname = intent.getStringExtra(Radio83064_PlaylistManager.EXTRA_FILENAME);
        		// When the extra is absent the one-day default applies; createLoadIntent sends 0,
        		// which turns the age check off.
        		final long maxAgeMillisecs = intent.getLongExtra(Radio83064_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
        				Radio83064_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
        		if (xmlFname != null && !"".equals(xmlFname)) {
	        		playlist = this.loadPlaylist(xmlFname, maxAgeMillisecs);
	        		// Checked even after a successful read: any cancel mark wins over the result
	        		// and gives CANCELLED_LOADING.
	        		if (this.cancelled || (this.persister != null && this.persister.isCancelled()) ||
	        				(this.expander != null && this.expander.isCancelled())) {
   	        			// Load process has been cancelled
	        			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(xmlFname, null);
	        			return;
	        		}
	        		if (playlist != null) {
	        			if (playlist != null) {
	        				// AudioService is told before currentPlaylist is set and before the
	        				// broadcast goes out.
	        				AudioService.onPlaylistLoaded(playlist);
	        				Intent rspIntent = new Intent();
	        				rspIntent.setAction(Radio83064_PlaylistManager.ACTION_LOADED);
	        				rspIntent.addCategory(Intent.CATEGORY_DEFAULT);  
	        				// Stored so that later SAVE and EXPAND requests work on this playlist.
	        				Radio83064_PlaylistManager.currentPlaylist = playlist; 
	        				rspIntent.putExtra(Radio83064_PlaylistManager.EXTRA_FILENAME, xmlFname);
	        				rspIntent.putExtra(Radio83064_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	        				this.broadcastManager.sendBroadcast(rspIntent);
	        			}
	        			return;
	        		}
	      			// An error occurred loading the playlist.
	        		Intent rspIntent = new Intent();
		    		// Status here is STALE, NOT_FOUND or ERROR_LOADING.
		    		rspIntent.setAction(Radio83064_PlaylistManager.ACTION_NOT_LOADED);
		    		rspIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Receivers tell stale, missing and failed loads apart by this extra.
		    		rspIntent.putExtra(Radio83064_PlaylistManager.EXTRA_STATUS, this.status.name());
		    		rspIntent.putExtra(Radio83064_PlaylistManager.EXTRA_FILENAME, xmlFname);
	        		this.broadcastManager.sendBroadcast(rspIntent);
	        		return;
        		}
        		// No file name was given.
        		this.setStatus(PlaylistStatus.ERROR_LOADING);
        		// With a null name the filename extra is left out of the error broadcast.
        		broadcastError(xmlFname, null);
        		return;
            } else if (Radio83064_PlaylistManager.ACTION_SAVE.equals(action)) {
            	this.setStatus(PlaylistStatus.SAVING);
            	final String xmlFname = intent.getStringExtra(Radio83064_PlaylistManager.EXTRA_FILENAME);
            	// If nothing has been loaded or expanded yet, the playlist is null and
            	// savePlaylist reports ERROR_SAVING.
            	this.savePlaylist(Radio83064_PlaylistManager.currentPlaylist, xmlFname);
            	
            } else if (Radio83064_PlaylistManager.ACTION_EXPAND.equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	Playlist current = Radio83064_PlaylistManager.currentPlaylist;
            	if (current != null) {   
            		String id = current.id;
         			// All four extras must name string-array resources. An absent extra reads as
         			// 0, which is not a valid id, so getStringArray throws
         			// Resources.NotFoundException.
         			final int filesResId = intent.getIntExtra(Radio83064_PlaylistManager.EXTRA_FILES_RES_ID, 0);
         			final int titlesResId = intent.getIntExtra(Radio83064_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
         			final int descriptionsResId  = intent.getIntExtra(Radio83064_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
         			final int trackTypeResId  = intent.getIntExtra(Radio83064_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
         			String filename = intent.getStringExtra(Radio83064_PlaylistManager.EXTRA_FILENAME);
         			// Only the extra decides whether to save, unless the name is empty. A null
         			// filename passes this test, and savePlaylist then reports ERROR_SAVING after
         			// the expand.
         			boolean doSave = !"".equals(filename) && intent.getBooleanExtra(Radio83064_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
            		playlist = null;
	        		// A cancel that arrived before this request ran stops it before any expansion
	        		// work starts.
	        		if (this.cancelled) {
	        			// Expansion has been cancelled
	        			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, current.id);
	        			return;
	        		} else if (current != null) {
	                   	Resources resources = this.getResources();
	                   	if (resources != null) {
			            	this.expander = new Playlist.PlaylistExpander(
			            			current.id,
			            			current.title);
			            	this.expander.ownerClassName = current.ownerClassName;
			            	if (this.expander != null) {
				        		String[] files = resources.getStringArray(filesResId);
				        		String[] titles = resources.getStringArray(titlesResId);
				        		String[] descriptions = resources.getStringArray(descriptionsResId);
				        		String[] trackTypes = resources.getStringArray(trackTypeResId);
				        		// Author, image URL and description are copied from the current
				        		// playlist onto the expander before expand runs.
				        		expander.author = current.author;
				        		expander.imageUrl = current.imageUrl;
				        		expander.description = current.description;
				        		playlist = this.expander.expand(files, titles, descriptions, trackTypes)
				            			.build()						;
			            	}
		        		}
	        		}
	        		// Checked after expand, because onStartCommand can cancel the expander while
	        		// expand is running.
	        		if (this.expander != null && this.expander.isCancelled()) {
	        			// Expansion was cancelled; abort
	        			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, id);
	        			return;	        			
	        		}
	        		if (playlist != null) {
	        			// After this, a requested save moves the status on to SAVING, then to
	        			// SAVED or ERROR_SAVING.
	        			this.setStatus(PlaylistStatus.EXPANDED);
	        			
	        			AudioService.onPlaylistExpanded(playlist);
	        			
	        			if (playlist != null) {
		        			Intent rspIntent = new Intent();
		                    rspIntent.setAction(Radio83064_PlaylistManager.ACTION_EXPANDED);
		                    rspIntent.addCategory(Intent.CATEGORY_DEFAULT);  
		                    // The expanded playlist replaces the current one for later requests.
		                    Radio83064_PlaylistManager.currentPlaylist = playlist; 
	        				rspIntent.putExtra(Radio83064_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);    				        				
	        				this.broadcastManager.sendBroadcast(rspIntent);
	        			}
	        			if (doSave) {
	        				this.savePlaylist(playlist, filename);
	        			}
	        		} else {
	        			// Reached when expand returned null or no Resources were available.
	        			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, id);	        			
	        		}
         		} else {
        			// Reached when no playlist has been loaded or set yet, so there is nothing to
        			// expand.
        			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
         		}
            	
            } else if (Radio83064_PlaylistManager.ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand.
            }

        }

    }
    
	/** Handles cancel requests as soon as they arrive, before queued work runs. */
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Runs on the main thread as each intent arrives, while onHandleIntent works through its
		// queue one at a time; this is how a cancel reaches a running job. The cancel intent is
		// still passed to super and queued, where onHandleIntent does nothing with it.
		if (intent != null && Radio83064_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
				Radio83064_PlaylistManager.this.cancelled = true;
				if (Radio83064_PlaylistManager.this.persister != null) {
					// This will interrupt the load or save process
					Radio83064_PlaylistManager.this.persister.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (Radio83064_PlaylistManager.this.expander != null) {
					Radio83064_PlaylistManager.this.expander.cancel();
				}
				// Asks the system to stop the service, which leads to onDestroy and its own cancel
				// checks.
				stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
