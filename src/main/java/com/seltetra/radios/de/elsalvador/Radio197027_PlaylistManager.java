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
 * IntentService that loads, expands and saves the playlist one intent at a time on its worker
 * thread. Results go out as local broadcasts, and each status change is written to shared
 * preferences so readStatus can see it from outside the service.
 */
public class Radio197027_PlaylistManager extends IntentService  {
	
	/** Intent action for the intent used to load a playlist from a file. */
    public static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";

    /** Intent action for the intent used to expand the current playlist. */
	public static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";

    /** Intent action for the intent used to save the current playlist. */
    public static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";

    /** Intent action for the intent used to cancel an in-progress loading/expanding/saving step. */
    public static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
	
	/** Intent broadcast action for the broadcast intent sent after a playlist is successfully loaded. */
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";

	/** Intent broadcast action for the broadcast intent sent after a new playlist could not be
	 * loaded. */
	public static final String ACTION_PLAYLIST_MISSING_OR_INVALID = getActionPrefix()+
			"broadcast.PLAYLIST_NOT_LOADED";

	/** Intent broadcast action for the broadcast intent sent after a playlist is successfully
	 * saved. */
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix()+
			"broadcast.PLAYLIST_SAVED";

	/** Intent broadcast action for the broadcast intent sent after a playlist is successfully
	 * expanded. */
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix()+
			"broadcast.PLAYLIST_EXPANDED";
	
	/** Intent broadcast action for broadcast intents sent after an error. */
	public static final String ACTION_ERROR = getActionPrefix()+"broadcast.ERROR";

    /** Name of the string extra used to specify the name of the file containing a user playlist. */
    public static final String EXTRA_FILENAME =
    		"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
	
	/** Name of the string extra used to specify the id of the playlist. */
	public static final String EXTRA_PLAYLIST_ID =
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Name of the long extra used to specify the maximum number of milliseconds since the last
	 * update of the local copy of the playlist that may have elapsed before deciding that
	 * the local copy of a playlist is too old. This extra only applies to the LOAD action.
	 * If this extra is 0, then local copies of playlists will always be accepted, no matter
	 * how long ago they were last used. If it is missing, a maximum age of one day is used. */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Names of the integer extras giving the ids of the string array resources used to
     * expand a playlist. */
    public static final String EXTRA_FILES_RES_ID =
    		"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
    		"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Name of the boolean extra used to specify whether the expanded playlist is saved
     * to the given file after expanding. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    /**
     * String extra holding the PlaylistStatus name on error and missing-playlist broadcasts.
     * Receivers can turn it back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS =
    		"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";

    /** Name of the preference specifying the current status of the playlist-loading process. */
    private static final String PREF_STATUS = "STATUS";

    /** The current playlist. It is kept in memory only, not in the shared preferences. */
	private static Playlist currentPlaylist = null;

	/** Task loading or saving the playlist file. */
	private volatile Playlist.PlaylistLoader loadTask = null;
	
	/** Task expanding the current playlist. Can be stopped if the user chooses. */
	private volatile Playlist.PlaylistExpander expandTask = null;
	
	/** Whether this service was explicitly cancelled. */
	private volatile boolean cancelled = false;
	
	/** Current status of the playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Local broadcast manager used to send the broadcasts of the PlaylistManager. */
	private LocalBroadcastManager broadcastManager;
	
	/** Constructs a new PlaylistManager. */
	public Radio197027_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio197027_PlaylistManager");
	}
	
	/** Creates an intent to load a playlist, accepting the local copy of the playlist
	 * however old it is.
	 * @param filename							The name of the filename to load.
	 * @return the load intent.
	 */
	static Intent createLoadIntent(final Context context,  final String filename) {
		Intent loadIntent = new Intent
				(ACTION_LOAD, null, context, Radio197027_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 accepts any age; without this extra onHandleIntent would apply its one-day
		// default.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Loads the playlist stored locally in the given file.
	 * @param filename							Name of the playlist file stored locally on the device.	 
	 * @param maxAgeInMilliseconds              Maximum number of milliseconds for which the
	 * 											local copy of the playlist is considered fresh
	 * 											enough.                                   					
	 * @return the loaded playlist, or null if it could not be loaded or is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		// Returns null in four cases: cancelled (status stays LOADING), stale (STALE), no file
		// (NOT_FOUND) or failed or read error (ERROR_LOADING). Only a fresh copy returns a
		// playlist.
		Playlist loadedPlaylist = null;
		try {
			loadTask = new Playlist.PlaylistLoader();
			if (loadTask != null) {
				// Taken before loading so that the time spent loading does not count towards the
				// age. With a one-day limit of 86,400,000 ms, a copy that is 86,399,000 ms old
				// stays fresh even if the load takes two seconds.
				long timeBeforeLoading = System.currentTimeMillis();
				// Try to load the local copy of the previously saved playlist.
				loadTask.load(this, filename);
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					// The loading was cancelled or failed.
					if (loadTask.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long previousPlaylistUpdateTimeStamp = loadTask.timestamp;
				long timeElapsedSinceLastUpdateInMillisecs =
				     timeBeforeLoading - previousPlaylistUpdateTimeStamp;
				// A negative age, meaning a timestamp later than now, also counts as stale. A
				// limit of 0 or less turns both checks off. Example: limit 3,600,000 and age
				// 3,600,001 gives STALE.
				if (maxAgeInMilliseconds > 0 && (timeElapsedSinceLastUpdateInMillisecs < 0 || 
					timeElapsedSinceLastUpdateInMillisecs > maxAgeInMilliseconds)) {
				    // The local copy is too old.				
					setStatus(PlaylistStatus.STALE);
				} else {
					// The previously saved playlist is used. Load its parsed data.
	                loadedPlaylist = loadTask.createPlaylist(this);
	                setStatus(PlaylistStatus.FRESH);
				}             
			}
		} catch(FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND and is not logged.
			setStatus(PlaylistStatus.NOT_FOUND); 
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 
		return loadedPlaylist;
	}
	
	/** Reads the current playlist status from the shared preferences.
	 * @param context The context containing the shared preference file.
	 * @return the current PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing has been written yet. A stored name that is not a
		// PlaylistStatus constant makes valueOf throw.
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;		
		// This file name must match the one used in setStatus.
		SharedPreferences sharedPreferences = context.getSharedPreferences
    			("com.seltetra.radios.de.elsalvador.Radio197027.PlaylistManager", Context.MODE_PRIVATE);
    	if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
    		currentStatus = PlaylistStatus.valueOf
    				(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return currentStatus;
	}
	
	/** 
	 * Get the common prefix for the actions and broadcasts of the PlaylistManager.
	 * @return the common prefix for the actions and broadcasts of the PlaylistManager.
	 */
    public static String getActionPrefix() {
    	// The prefix ends with a dot, so ACTION_LOAD becomes the prefix followed by "action.LOAD".
    	return "com.seltetra.radios.de.elsalvador.Radio197027.PlaylistManager.";
    }

    /** Sets the current playlist.
     * @param newPlaylist The new playlist.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
    	// Static, so the playlist is shared by every instance of the service for the life of the
    	// process.
    	currentPlaylist = newPlaylist;
    }

	/** 
	 * Saves a given playlist to a given filename.
	 * @param playlist the Playlist to save.
	 * @param filename the name of the file to save the playlist to.
	 * Sends a broadcast ACTION_PLAYLIST_SAVED if the playlist is successfully saved,
	 * or a broadcast ACTION_ERROR if an error occurs.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty filename counts as missing. broadcastError leaves the filename extra out when
		// it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			// There is no playlist or no file to save it to.
    	    setStatus(PlaylistStatus.ERROR_SAVING);
    	    broadcastError(filename, null);
		} else {
		    // While the status is SAVING, onDestroy leaves loadTask running.
		    setStatus(PlaylistStatus.SAVING);
		    // The save reuses the loadTask field so that ACTION_CANCEL in onStartCommand can reach
		    // it.
		    loadTask = new Playlist.PlaylistLoader(playlist);
		    if (loadTask == null) {
		    	return;
		    }
		    try {
       		    loadTask.save(this, filename);
       		    // The status is written before the broadcast so that receivers calling readStatus
       		    // see SAVED.
       		    setStatus(PlaylistStatus.SAVED);
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    broadcastManager.sendBroadcast(broadcastIntent);
		    } catch(IOException e) {
			    e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_SAVING); 
			    broadcastError(filename, null);
		    }
		}
	}

	/** Writes the playlist status to the shared preferences.
	 * @param newStatus the current status of the Playlist manager.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it. commit writes synchronously, so
		// readStatus sees the new value once this returns.
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences
    			("com.seltetra.radios.de.elsalvador.Radio197027.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
		    SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		    if (sharedPreferencesEditor != null) {
		        sharedPreferencesEditor.putString(PREF_STATUS, newStatus.name());
   		        sharedPreferencesEditor.commit();
		    }
		}
	}
	
	/** Sends a broadcast with an error intent when an error has occurred.
	 * @param filename The file concerned, or null.
	 * @param playlistId The id of the playlist concerned, or null. */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers call setStatus before this method so that the extra names the failure.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**Returns the current playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** Returns true if the playlist is currently being expanded. */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the stored status, not whether the service is running, so it reports the last
		// value written.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/** Returns true if one of the following tasks is currently in progress: loading, or expanding. */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Returns true if one of the following tasks is currently in progress:
	 * saving, or expanding. */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	// Intent management callbacks.

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is left to finish. Loading and expanding are stopped.
	 */
	@Override
	public void onDestroy() {
	    // Stop the loadTask if it's going and it isn't saving.
	    if (status != PlaylistStatus.SAVING) {
	   	    if (loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
	   	        loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
	    }
		// Stop the expandTask if it's going.
	    if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()) ) {
	    	expandTask.cancel();
	    }
	    super.onDestroy();
	}

	/** 
	 * Launches background processing of the intent:
	 * load, expand and save playlists.
	 * @param intent action Intent specifying the operation as well as the filename
	 * where the playlist is to be saved.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if (intent != null) {
			final String action = intent.getAction();			
			if (ACTION_LOAD.equals(action)) {
			    // LOADING is written before the extras are checked, so a bad request also shows
			    // LOADING until ERROR_LOADING replaces it.
			    setStatus(PlaylistStatus.LOADING);
			    // The default below, 86,400,000 ms, is 24 × 60 × 60 × 1000, one day.
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // Defaults to one day.
			    final long maxAgeInMilliseconds = intent.getLongExtra
			    	(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                     setStatus(PlaylistStatus.ERROR_LOADING);
                     broadcastError(filename, null);
                } else { // Load the playlist for the specified filename.
                	
			        Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
			        // A cancel that arrived during the load wins: CANCELLED_LOADING is reported
			        // even if a playlist was returned.
			        if (cancelled || (loadTask != null && loadTask.isCancelled()) ||
			        	(expandTask != null && expandTask.isCancelled())) {
   		                setStatus(PlaylistStatus.CANCELLED_LOADING);
   		                broadcastError(filename, null);
   		                return;
			        }				       
                
			        // The status extra tells apart NOT_FOUND, STALE and ERROR_LOADING.
			        if (loadedPlaylist == null) {
					    Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(ACTION_PLAYLIST_MISSING_OR_INVALID);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    		        broadcastManager.sendBroadcast(broadcastIntent);
	    		        return;
				    }
				         
					// The playlist is loaded: send a broadcast intent with
					// the playlist id to activities.
			        if (loadedPlaylist != null) {
			    	    final String playlistId = loadedPlaylist.id;
				        AudioService.onPlaylistLoaded(loadedPlaylist);
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The playlist is made current before the broadcast so that receivers
				        // calling getCurrentPlaylist get the new one.
				        currentPlaylist = loadedPlaylist;
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
				        broadcastManager.sendBroadcast(broadcastIntent);
			        }  
                } // End else trying to load the playlist for the specified filename.
			} else if (ACTION_EXPAND.equals(action)) {			   	
				// With no current playlist, the error broadcast carries neither a filename nor an
				// id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylistToExpand = currentPlaylist;
				if (currentPlaylistToExpand == null) {					
					// The current playlist is null so it cannot be expanded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, null);
				    return;
				}
				final String currentPlaylistId = currentPlaylistToExpand.id;
				// All four extras must name string array resources. The default 0 is not a
				// resource id, and getStringArray throws for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the empty string is excluded here. A null filename reaches savePlaylist,
				// which reports ERROR_SAVING.
				final boolean shouldSave = !"".equals(filename) &&
	    			    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// A cancel received before expansion starts skips the work entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistToExpand.id);
					// The playlist was cancelled, so it is not expanded.
					return;
				} else {
					final Resources resources = getResources();
				    if (resources != null) {					
					    // Expand the playlist.
	    			    expandTask = new Playlist.PlaylistExpander
						(currentPlaylistToExpand.id, currentPlaylistToExpand.name);
				        if (expandTask != null) {
					        final String[] files = resources.getStringArray(filesResId);
					        final String[] titles = resources.getStringArray(titlesResId);
					        final String[] descriptions =
					        		resources.getStringArray(descriptionsResId);
					        final String[] trackTypes =
					        		resources.getStringArray(trackTypesResId);
					        // The id and name go to the Expander constructor; the remaining
					        // metadata is copied across here.
					        expandTask.author = currentPlaylistToExpand.author;
					        expandTask.description = currentPlaylistToExpand.description;
					        expandTask.imageUrl = currentPlaylistToExpand.imageUrl;
					        expandTask.ownerClassName = currentPlaylistToExpand.ownerClassName;
					        // Blocks this worker thread; onStartCommand can stop it through
					        // expandTask.cancel().
					        expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
				        }
				    } 
				}	
				// Cancellation is checked first, so a cancelled expansion is reported as cancelled
				// even if build returned a playlist.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    broadcastError(null, currentPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
				    // Update the audio service with the playlist that was expanded.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
					    final Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // The expanded playlist becomes the current one; its id goes to the extra.
					    Playlist expandedCurrentPlaylist = expandedPlaylist;
					    final String playlistId = expandedCurrentPlaylist.id;
					    // Made current before the broadcast so that receivers see the expanded
					    // playlist.
					    currentPlaylist = expandedCurrentPlaylist;
					    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
					    broadcastManager.sendBroadcast(broadcastIntent);					
				    }
					// The save runs after the EXPANDED broadcast, so that broadcast always comes
					// before SAVED or the save error.
					if (shouldSave) {
					    savePlaylist(expandedPlaylist, filename);
		            }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, currentPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
    		    // A null current playlist or a missing filename ends in ERROR_SAVING and an error
    		    // broadcast.
    		    setStatus(PlaylistStatus.SAVING);
    		    savePlaylist(currentPlaylist,
    			    intent.getStringExtra(EXTRA_FILENAME));
        	} else if (ACTION_CANCEL.equals(action)) {    
        		// Do nothing. The cancel action is handled by onStartCommand.
        	}
		}
	}
	
    /**
     * Runs on the main thread when the intent arrives. Handling cancel here lets it reach the task
     * that onHandleIntent is running now, which a queued intent would reach only after that task
     * ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		// Cancel the load or save task.
        		if (loadTask != null) {
    	   	        loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		}
        		// Cancel the expand task.
        		if (expandTask != null) {
        			expandTask.cancel();
        		}
        		// Since the user explicitly requested the cancellation, 
        		// we can just stop the service altogether.
        		stopSelf();
        	}
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
