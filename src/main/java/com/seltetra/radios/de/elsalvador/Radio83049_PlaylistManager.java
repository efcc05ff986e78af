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
 * IntentService that handles load, expand, save and cancel intents one at a time on its worker
 * thread. The status is written to a preferences store, so the static status queries work from any
 * component without a reference to this service. Results go out as local broadcasts.
 */
public class Radio83049_PlaylistManager extends IntentService {
	
	// statics
    
    /**
     * Name of the preferences store holding the playlist status.
     */
    private final static String PREFERENCES_NAME = "com.seltetra.radios.de.elsalvador.Radio83049.PlaylistManager";
    
    /**
     * Prefix of the names of the extras.
     */
    private final static String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.";
    
    /**
     * Name of the intent that will cause a new load operation to be started.
     */
    private final static String ACTION_LOAD = Radio83049_PlaylistManager.getActionPrefix() + "action.LOAD";
    
    /**
     * Name of the intent that will cause a new expand operation to be started.<p>
     * Use the associated constants to
     * set additional expander options.
     */
    private final static String ACTION_EXPAND = Radio83049_PlaylistManager.getActionPrefix() + "action.EXPAND";
    
    /**
     * Name of the intent that will cause a new save operation to be started.<p>
     * The playlist specified will be saved in a file with the name specified.
     */
    private final static String ACTION_SAVE = Radio83049_PlaylistManager.getActionPrefix() + "action.SAVE";
    
    /**
     * Name of the intent that will cause an ongoing ACTION_LOAD or ACTION_EXPAND operation to
     * be stopped.
     */
    private final static String ACTION_CANCEL = Radio83049_PlaylistManager.getActionPrefix() + "action.CANCEL";
    
    /**
     * Name of the broadcast emitted while a playlist is loaded successfully.<p>
     * Use the additional constants below to have access to the loadad playlist and some of its properties.
     */
    final static String BROADCAST_PLAYLIST_LOADED = Radio83049_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    
    /**
     * Name of the broadcast emitted while a playlist is not loaded.<p>
     * Use the additional constants below to have access to details about the load error.
     */
    final static String BROADCAST_PLAYLIST_NOT_LOADED = Radio83049_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Name of the broadcast emitted while a playlist is expanded successfully.<p>
     * Use the additional constants below to have access to the expaned playlist and some of its properties.
     */
    final static String BROADCAST_PLAYLIST_EXPANDED = Radio83049_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Name of the broadcast emitted while a playlist is saved successfully.<p>
     * The extra EXTRA_FILENAME holds the name of the file the playlist was saved to.
     */
    final static String BROADCAST_PLAYLIST_SAVED = Radio83049_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
     * Name of the broadcast emitted while there was an error in the manager.<p>
     * Use the additional constants below to have access to details about the error.
     */
    final static String BROADCAST_ERROR = Radio83049_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    /**
     * Resource-id of the files that will be used to construct a playlist expansion.<p>
     * This extra has to be used together with the ACTION_EXPAND.
     */
    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    /**
     * Resource-id of the titles that will be used to construct a playlist expansion.<p>
     * This extra has to be used together with the ACTION_EXPAND.
     */
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    /**
     * Resource-id of the descriptions that will be used to construct a playlist expansion.<p>
     * This extra has to be used together with the ACTION_EXPAND.
     */
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource-id of the track types that will be used to construct a playlist expansion.<p>
     * This extra has to be used together with the ACTION_EXPAND.
     */
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    /**
     * Name of the file the playlist will be loaded from or saved to.<p>
     * This extra has to be used together with the ACTION_LOAD.
     */
    final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * If true the playlist after the expansion will also be saved in a file with the
     * filename specified in the EXTRA_FILENAME.<p>
     * This extra has to be used together with the ACTION_EXPAND.
     */
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Specifies the maximum age of the playlist (in milliseconds) when being loaded from
     * the file.<p>
     * This extra has to be used together with ACTION_LOAD.<p>
     * If the playlist is older than the specified age in milliseconds, it won't be loaded and the playlist status
     * of the manager is set to <code>PlaylistStatus.STALE</code>.
     */
    final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    /**
     * Name of the extra containing the playlist status. Its value is the name of a <code>PlaylistStatus</code>.   
     */
    final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    /**
     * Name of the extra containig the playlist id of playlist loaded or expanded by the manager.
     * This id will match with the one of the playlist retrieved through the <code>getCurrentPlaylist</code> method.
     */
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    
    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty. Both load and expand replace it.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because onStartCommand and onDestroy write these fields on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    
    /**
     * Local broadcast manager used to emit broadcasts.
     */
	private LocalBroadcastManager broadcastManager;
    
    
    /**
     * Constructor of the Class.
     */
	public Radio83049_PlaylistManager() {
		// Name of the worker thread that runs onHandleIntent.
		super("Radio83049_PlaylistManager");
	}

    /**
     * Creates an intent to load the playlist with the filename specified.
     * @param context a context the intent will live in
     * @param filename the filename of the playlist to load
     * @return the concrete intent
     */
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio83049_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts the
		// stored playlist whatever its age. An intent without this extra falls back to one day
		// instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
    }
    
	/**
	 * Returns null when the load is cancelled, has failed, is stale, is not found or hits an I/O
	 * error. If the loader is cancelled, the status is left as the caller set it (LOADING); if it
	 * has failed, the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist (String filename, long maxAge) {
    	Playlist ret = null;
    	
    	// load it
    	playlistLoader = new Playlist.PlaylistLoader();
    	
		if (playlistLoader != null) {
			try {				
				// The time is taken before the load, so the age is measured from the moment the
				// load started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long loadMillis = playlistLoader.timestamp;
					long playlistAge = now - loadMillis;					
					// A negative age means the stored timestamp is later than now, and that also
					// counts as stale. Example: maxAge 86400000 and a timestamp 25 hours old give
					// an age of 90000000, so the status is STALE.
					if (maxAge > 0L && (playlistAge < 0L || playlistAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);							
					} else {
						ret = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException exc) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);					
			} catch (IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return ret;
    }
    
    /**
     * Gets the prefix of the actions of the defined intents.<p>
     * This prefix, together with the action suffixes defined in the declared constants
     * (e.g. ACTION_LOAD, ACTION_EXPAND etc.), is the fully qualified name of an intent
     * that has to be fired in order to access the service functionalities.
     * @return the prefix of the actions
     */
	public static String getActionPrefix () {
    	// A plain method returning a literal, so the static action constants above can call it
    	// safely during class initialisation.
    	return "com.seltetra.radios.de.elsalvador.Radio83049.PlaylistManager.";
    }
    
    static void setCurrentPlaylist (Playlist pl) {
    	currentPlaylist = pl;
    }
    
    /**
     * A null playlist or a null or empty filename skips the save and reports ERROR_SAVING. Success
     * returns early, so the error path below runs only on bad input or an IOException.
     */
    private void savePlaylist (Playlist pl, String filename) {
    	if (pl != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
        	playlistLoader = new Playlist.PlaylistLoader(pl);
        	if (playlistLoader != null) {
    			try {
    				playlistLoader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				
        			Intent intent = new Intent();
        			intent.setAction(Radio83049_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        			intent.addCategory(Intent.CATEGORY_DEFAULT);
        			intent.putExtra(Radio83049_PlaylistManager.EXTRA_FILENAME, filename);
        			broadcastManager.sendBroadcast(intent);
    				
    				return;
    			} catch (IOException exc) {
    				exc.printStackTrace();
    			}    			
        	}
    	}

		// The error broadcast carries the filename, which may be null, and no playlist id.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * Keeps the in-memory status and the stored status in step. commit() writes synchronously, so
     * readStatus sees the new value as soon as this returns. The key must match the one read in
     * readStatus.
     */
    private void setStatus (PlaylistStatus status) {
    	this.status = status;
    	
    	SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
    	}
    }
    
    /**
     * EXTRA_STATUS comes from the current status, so callers must call setStatus before this.
     */
    private void broadcastError (String filename, String pid) {
		Intent intent = new Intent();
		intent.setAction(Radio83049_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio83049_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Radio83049_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (pid != null) {
			intent.putExtra(Radio83049_PlaylistManager.EXTRA_PLAYLIST_ID, pid);
		}
		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Gets the current playlist loaded or expanded by the manager.
     */
    static Playlist getCurrentPlaylist () {
    	return currentPlaylist;
    }
    
    /**
     * Checks if the stored status says that a playlist is being expanded.
     * @param c used only to gain the context to access the preferences store
     */
    static boolean isExpanding (ContextWrapper c) {
    	boolean ret = false;
    	
    	if (readStatus(c) == PlaylistStatus.EXPANDING) {
    		ret = true;
    	}
    	
    	return ret;
    }
    
    static boolean isLoadingOrExpanding (ContextWrapper c) {
    	boolean ret = false;
    	
    	PlaylistStatus status = readStatus(c);
    	if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
    		ret = true;
    	}
    	
    	return ret;
    }
    
    static boolean isSavingOrExpanding (ContextWrapper c) {
    	boolean ret = false;
    	
    	PlaylistStatus status = readStatus(c);
    	if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
    		ret = true;
    	}
    	
    	return ret;
    }
    
    /**
     * Get the system status the service is in.
     * @param cw used only to gain the context to access the preferences store
     * @return the status the service is in.
     */
	static PlaylistStatus readStatus (ContextWrapper cw) {
    	PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    	
    	// A missing key gives UNKNOWN.
    	SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		// valueOf throws on a name that is not a PlaylistStatus constant, so renaming a
    		// constant breaks values that are already stored.
    		ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return ret;
    }
    
    @Override
    public void onCreate () {
    	super.onCreate();
    	
    	// Created here, before any intent is handled, because every broadcast sent from
    	// onHandleIntent relies on it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy () {
    	
    	// cancel any running operation
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistLoader != null) {
    			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // stops the load operation
    			}	
    		}
    	}
    	
    	if (playlistExpander != null) {
    		if (playlistExpander.isPending() || playlistExpander.isRunning()) {
    			playlistExpander.cancel(); // stops the expand operation
    		}
    	}
    	
    	super.onDestroy();
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	
        if (intent != null) {
        	
            final String action = intent.getAction();            
            if (ACTION_LOAD.equals(action)) {
            	// Stored first, so isLoadingOrExpanding reports true while the load runs.
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to 86400000 ms (24 hours) when the extra is absent.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	Playlist pl = null;
            		
            	if (filename != null && !"".equals(filename)) {
            		pl = loadPlaylist(filename, maxAge);
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		
            		return;
            	}

            	// cancelled is set by onStartCommand on the main thread and is never cleared in
            	// this class. A cancel during the load reports CANCELLED_LOADING even if a
            	// playlist was read, and the current playlist is not replaced.
            	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	} else {
            		if (pl != null) {
                		if (pl != null) {
                			AudioService.onPlaylistLoaded(pl);
                			Intent in = new Intent();
                			in.setAction(BROADCAST_PLAYLIST_LOADED);
                			in.addCategory(Intent.CATEGORY_DEFAULT);
                			// Assigned before the broadcast, so a receiver calling
                			// getCurrentPlaylist gets the playlist whose id is in
                			// EXTRA_PLAYLIST_ID.
                			currentPlaylist = pl;
                			in.putExtra(EXTRA_FILENAME, filename);
                			in.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                			broadcastManager.sendBroadcast(in);
                		}
                		
                		return;
                	} else {
                		Intent in = new Intent();
                		in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                		in.addCategory(Intent.CATEGORY_DEFAULT);
                		// Tells the receiver why nothing was loaded: STALE, NOT_FOUND or
                		// ERROR_LOADING.
                		in.putExtra(EXTRA_STATUS, status.name());
                		in.putExtra(EXTRA_FILENAME, filename);
                		broadcastManager.sendBroadcast(in);
                		
                		return;
                	}
            	}
            	
            } else {
                if (ACTION_EXPAND.equals(action)) {
                	// Expansion works on the current playlist, so a load must have succeeded
                	// earlier.
                	setStatus(PlaylistStatus.EXPANDING);
                	
                	// retrieve expansion data and expand
                	Playlist pl = currentPlaylist;
                	if (pl == null) {
                		
                		// nothing to expand
                		
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, null);
                		
                		return;
                		
                	}
                	String pid = pl.id;
                	// All four resource ids are required. The default of 0 is never a valid
                	// resource id.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// An empty filename turns the save off. A null filename with the flag set
                	// still tries the save, and savePlaylist then reports ERROR_SAVING.
                	boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                	Playlist expanded = null;
                	if (cancelled) {
                		
                		// stop
                		
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, pl.id);
                		return;
                		
                	} else if (pl != null) {
                		
                		// go
                		
                    	Resources res = getResources();
                    	if (res != null) {
                        	playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        	playlistExpander.ownerClassName = pl.ownerClassName;
                        	
                			if (playlistExpander != null) {
                				String[] files = null, titles = null, descriptions = null, trackTypes = null;

                				files = res.getStringArray(filesResId);
                				titles = res.getStringArray(titlesResId);
                				descriptions = res.getStringArray(descriptionsResId);
                				trackTypes = res.getStringArray(trackTypesResId);
                				
            					// set correct fields of the base playlist to the expander
                				Playlist.PlaylistExpander expander = playlistExpander;
                				// The expanded playlist takes these fields from the base playlist.
            					// Runs synchronously on the worker thread. Only the cancel sent
            					// through onStartCommand can stop it.
            					expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                			}
                			
                		} else {
                			
                			// detect the error later
                		}
                		
                	}
                	
                	
                	// Cancellation is checked before the result, so a cancelled expansion never
                	// replaces the current playlist.
                	if (playlistExpander != null && playlistExpander.isCancelled()) {
                		
                		// aborted
                		
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, pid);
                		
                	} else if (expanded != null) {
                		
                		// everything ok
                		
                		setStatus(PlaylistStatus.EXPANDED);
                		AudioService.onPlaylistExpanded(expanded);
                		
                		if (expanded != null) {
                			Intent in = new Intent();
                			in.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			in.addCategory(Intent.CATEGORY_DEFAULT);
                			// Assigned before the broadcast, so the id in the broadcast matches
                			// getCurrentPlaylist.
                			currentPlaylist = expanded;
                			in.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                			broadcastManager.sendBroadcast(in);
                		}
                		        		
                		// save it right now if the file name was specified and the save after expanding flag was specified
                		if (saveAfterExpanding) {
                			// Runs after the EXPANDED broadcast. Saving then moves the status on
                			// to SAVING and SAVED (or ERROR_SAVING).
                			savePlaylist(expanded, filename);
                		}

                	} else {
                		
                		// expanded = null
                		
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, pid);
                		
                	}
                	
                	// end of expanding
                	
                } else {
                    if (ACTION_SAVE.equals(action)) {
                    	setStatus(PlaylistStatus.SAVING);
                    	Playlist pl = currentPlaylist;
                    	String filename = intent.getStringExtra(EXTRA_FILENAME);
                    	savePlaylist(pl, filename);

                    } else {
                        // Handled in onStartCommand because intents here run in sequence, so a
                        // cancel would arrive only after the running operation had finished.
                        if (ACTION_CANCEL.equals(action)) {
                        	
                        	// handled in onStartCommand
                        	
                        }
                    }
                }
            }            
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as soon as the intent arrives, so the flags reach the worker
    	// thread while its operation is still running.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (playlistLoader != null) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // stops the load operation
    		}
    		if (playlistExpander != null) {
    			playlistExpander.cancel(); // stops the expand operation
    		}
    		stopSelf();
    	}
    	
    	// The cancel intent is still queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }    
}
