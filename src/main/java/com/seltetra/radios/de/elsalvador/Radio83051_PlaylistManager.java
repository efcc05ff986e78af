/*
 * IntentService that loads, expands and saves a playlist on its worker thread. It is driven by
 * intents whose action is the shared prefix plus action.LOAD, action.EXPAND, action.SAVE or
 * action.CANCEL. Each step writes a PlaylistStatus to a volatile field and, by name, to private
 * SharedPreferences, so the static queries can read progress from any context. Outcomes go out as
 * local broadcasts. A loaded or expanded playlist is passed to AudioService and kept in the static
 * currentPlaylist, which EXPAND and SAVE then read. Cancel runs in onStartCommand on the main
 * thread and sets flags that the worker checks after a load or expansion returns.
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

public class Radio83051_PlaylistManager extends IntentService {

	/**
	 * Starts as UNKNOWN until the first setStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Cached loaded Playlist (only available in memory)
	private static Playlist currentPlaylist = null;
    /**
     * Action and broadcast names are this prefix plus a suffix, and extra keys are EXTRA_PREFIX
     * plus a name, so senders and receivers must build the same strings.
     */
    private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio83051.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";
    private static final String PREFERENCES_NAME = "com.seltetra.radios.de.elsalvador.Radio83051.PlaylistManager";

    
    /**
     * Volatile because the worker thread assigns these, while onStartCommand and onDestroy on the
     * main thread read and cancel them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    
    /**
     * Only CANCEL sets this, and nothing in this class clears it again.
     */
    private volatile boolean cancelled = false;
    
    // send error messages to UI thread via broadcast intents
    private LocalBroadcastManager broadcastManager;
	
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
	
	public Radio83051_PlaylistManager() {
		super("Radio83051_PlaylistManager");
	}
	
    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, which applies only when the
     * limit is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	
    	Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio83051_PlaylistManager.class);
    	loadIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
    	loadIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", (long) 0);
    	return loadIntent;
    }
    
    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the cached copy
     * is young enough. Otherwise it returns null with a status already set. A cancelled load
     * leaves the status unchanged, and onHandleIntent detects the cancel itself.
     */
    private Playlist loadPlaylist(String filename, long cacheMilliseconds) {
    	
    	Playlist playlist = null;
    	
    	playlistLoader = new Playlist.PlaylistLoader();
    	
  		if (playlistLoader != null) {
  		
  			try {
  				// The time is read before load, so how long the load takes does not add to the
  				// computed age.
  				long currentTimeMillis = System.currentTimeMillis();
  				playlistLoader.load(this, filename);
  				
  				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
  					
  					long playlistAgeInCacheMillis = currentTimeMillis - playlistLoader.timestamp;
  					
  					// Example: limit 86,400,000 and a timestamp 90,000,000 ms old gives STALE and
  					// null. A negative age, from a timestamp after the start time, is also treated
  					// as stale.
  					if (cacheMilliseconds > 0 && (playlistAgeInCacheMillis < 0 || playlistAgeInCacheMillis > cacheMilliseconds)) {
  						setStatus(PlaylistStatus.STALE);
  						return null;
  					}
  					
  					playlist = playlistLoader.createPlaylist(this);
  					setStatus(PlaylistStatus.FRESH);

  				} else if (playlistLoader.hasFailed()) {
  					setStatus(PlaylistStatus.ERROR_LOADING);
  				}
  				
  			} catch (FileNotFoundException e) {
  				// This catch must come before the IOException one because FileNotFoundException is
  				// a subclass, so a missing file reports NOT_FOUND instead of ERROR_LOADING.
  				setStatus(PlaylistStatus.NOT_FOUND);

  			} catch (IOException e) {
  				e.printStackTrace();
  				setStatus(PlaylistStatus.ERROR_LOADING);
  			}
		}
  		
  		return playlist;
    }
    
    /**
     * Reads the persisted status and falls back to UNKNOWN when the key is absent. Enum valueOf
     * throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    		
    		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    		
    		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    		
    		if (preferences != null && preferences.contains("STATUS")) {
    			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
   			 
    		return status;
    }
    
    /**
     * Lets other code set the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	/**
	 * A null playlist, a null or empty filename, or an IOException all end with ERROR_SAVING and
	 * an error broadcast carrying the filename. On success the early return skips that error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			
			// While the status is SAVING, onDestroy does not cancel the loader.
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null) {
				return;
			}
			
			try {
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);

	    			Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
	
	    			// Broadcasts the Intent to a BroadcastListener in the UI Thread
	    			broadcastManager.sendBroadcast(broadcastIntent);
	    			return;
	    			
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 

		setStatus(PlaylistStatus.ERROR_SAVING);
  		broadcastError(filename, null);
	}
	/**
	 * The field is set first, then commit writes the preference synchronously, so readStatus in
	 * any component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
    	
    		status = playlistStatus;
    		
    		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    		
    		if (preferences != null) {
    			SharedPreferences.Editor preferencesEditor = preferences.edit();
    			
    			if (preferencesEditor != null) {
    				 preferencesEditor.putString("STATUS", playlistStatus.name());
    				 preferencesEditor.commit();
    			}
     	}
	}
	
	/**
	 * The STATUS extra comes from the current field, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		if (id != null) broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", id);

		// Broadcasts the Intent to a BroadcastListener in the UI Thread
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	// public query the current Playlist
	static Playlist getCurrentPlaylist() {
    		return currentPlaylist;
    }
    
    /**
     * These queries read the persisted status, not the field, so they need no service instance and
     * see the last status written even after the service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
    		return readStatus(context) == PlaylistStatus.EXPANDING;
    }  
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    		PlaylistStatus status = readStatus(context);
    		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    		PlaylistStatus status = readStatus(context);
    		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
	public void onCreate() {
		super.onCreate();

        // Broadcasts from onHandleIntent depend on this manager, which is ready because onCreate
        // runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader that is running or pending is cancelled by setting its state, unless a save is
		// under way.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one queued intent at a time. Each branch sets its
	 * in-progress status first.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		String action = null;
		
		if (intent != null) action = intent.getAction();
	
		if (intent != null && (getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			// The 24-hour default applies only when the extra is missing; createLoadIntent always
			// supplies 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000);	// 24 hours
			
			if (filename != null && "".equals(filename) == false) {
			
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
				
				// A cancel is checked first, so even a successfully loaded playlist is then
				// dropped with CANCELLED_LOADING.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (newPlaylist != null) {
	
					if (newPlaylist != null) {
		
						// AudioService is notified before currentPlaylist is replaced and before
						// the broadcast goes out.
						AudioService.onPlaylistLoaded(newPlaylist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = newPlaylist;
						
						broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newPlaylist.id);
			
						// Broadcasts the Intent to a BroadcastListener in the UI Thread
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
				} else {
					
				   Intent broadcastIntent = new Intent();
				   broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				   // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				   broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());		// might be STALE or NOT_FOUND
				   broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			
				   // Broadcasts the Intent to a BroadcastListener in the UI Thread
				   broadcastManager.sendBroadcast(broadcastIntent);

				}
			
			} else {
				// Reached when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			
		} else if (intent != null && (getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Takes a local copy of the static, so a later setCurrentPlaylist does not change this
			// expansion.
			Playlist expandingPlaylist = currentPlaylist;
			
			if (expandingPlaylist != null) {
				String id = expandingPlaylist.id;
				
				// Each array resource id defaults to 0 if the extra is missing.
				// Resources.getStringArray throws NotFoundException for an id that does not exist.
				int fileResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				int titleResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				int descResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				int typeResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Example: a null filename with SAVE_AFTER_EXPANDING true passes this test, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveExpandedPlaylist = "".equals(filename) == false && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				
				// A cancel that arrived before expansion starts ends the request with no expander
				// created.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandingPlaylist.id);
					return;
					
				} else if (expandingPlaylist != null) {
					Resources resources = getResources();

					if (resources != null) {
						// The expander carries over the current playlist's id, name,
						// ownerClassName and category.
						playlistExpander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);
						playlistExpander.ownerClassName = expandingPlaylist.ownerClassName;
			
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(fileResId);
							String[] titles = resources.getStringArray(titleResId);
							String[] descriptions = resources.getStringArray(descResId);
							String[] trackTypes = resources.getStringArray(typeResId);
							
					   		Playlist.PlaylistExpander expander = playlistExpander;
							expander.category = expandingPlaylist.category;
							
							// The four arrays are read from resources above and passed to expand;
							// build then produces the new playlist.
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during expansion overrides any result that was built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					
				} else {
				
					if (expandedPlaylist != null) {
			
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which currentPlaylist also
						// becomes.
						AudioService.onPlaylistExpanded(expandedPlaylist);
			     			
						if (expandedPlaylist != null) {
			
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expandedPlaylist;
							
							broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
				
							// Broadcasts the Intent to a BroadcastListener in the UI Thread
							broadcastManager.sendBroadcast(broadcastIntent);
								
						}
						
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
			
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			} else {
				// With no current playlist, the error broadcast has neither a filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
				
		} else if (intent != null && (getActionPrefix() + "action.SAVE").equals(action)) {
			// Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING again
			// itself.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			savePlaylist(currentPlaylist, filename);
				
		} else if (intent != null && (getActionPrefix() + "action.CANCEL").equals(action)) {
			
			// Handled in onStartCommand
		}
	}	
	
	/**
	 * Runs on the main thread before the intent is queued. This lets CANCEL set flags and cancel
	 * the loader or expander while the worker is busy with another intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			
            cancelled = true;
			
		    // Stop any running load or expansion
			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
			if (playlistExpander != null) playlistExpander.cancel();
	  
			// Stopping leads to onDestroy, which cancels again anything still running or pending.
			stopSelf();
		}
		// The CANCEL intent is still passed to super and queued, but onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
