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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio197024_PlaylistManager extends IntentService {

    /**
     * The name passed to super names the worker thread; intents are handled on it one at a time,
     * in arrival order.
     */
    public Radio197024_PlaylistManager() {
        super("Radio197024_PlaylistManager");
    }
    
    // actions the service can perform
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    // Broadcast actions
    // informs that the playlist is successfully loaded
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * All broadcasts in this class go through LocalBroadcastManager, so receivers must register
     * with it, not with a Context.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    // Parameters
    public static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
    /**
     * This extra is read with getLongExtra, so a value put as an int is ignored and the one-day
     * default applies.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";  // millisecs
    public static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This is ignored when the filename is empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * This holds the PlaylistStatus name that the status field has at broadcast time.
     */
    public static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
    
    // name of the SharedPreferences holding the status
    private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio197024.PlaylistManager";
    
    /**
     * Creates an intent to load the file name and return a broadcast (PLAYLIST_LOADED)
     * 
     * Note that a max age of 0 is passed, which disables the check for a stale playlist
     *
     */
    static Intent createLoadIntent(Context context, String playlist_file) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio197024_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, playlist_file);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
    }
    
    /**
     * @param filename
     * @param update_interval should contain the max age in millisecs 
     */
    private Playlist loadPlaylist(String filename, long update_interval) {
    	// Returns null when the file is stale, missing, unreadable, cancelled or failed; only a
    	// fresh file yields a playlist.
    	Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
    	if (playlistFile == null) 
    		return null;
    	
    	try {  
    		
			// The time is taken before load, so age is measured from the start of loading.
			long now = System.currentTimeMillis();
			// On cancel this returns null without changing the status; the caller's cancel
			// check sets the final status. A failure sets ERROR_LOADING.
			playlistFile.load(this, filename);
			// abort if the loading was cancelled or failed in the meantime
			if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) return null;
			
			// Example: with a max age of 86400000 and a timestamp 90000000 ms before now, age
			// exceeds the max age and the file is STALE.
			long age = now - playlistFile.timestamp;
			
			// the saved version is stale if it is older than the max age or dated in the future
			if ((update_interval > 0L) && ((age < 0) || (age > update_interval))) {
				
				// A stale file still returns null, so the caller broadcasts PLAYLIST_NOT_LOADED
				// with status STALE.
				setStatus(PlaylistStatus.STALE);
				
			}
			else {

				playlist = playlistFile.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			// there is no playlist file yet
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			// Any other read error also leaves the playlist null.
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
    	return playlist;
    }
    
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is set by ACTION_CANCEL and never cleared, so it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
    
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private static Playlist currentPlaylist;  // static so it outlives the service instance
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /* package */ static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	// This reads what setStatus committed, so it works without a running service instance.
    	if (prefs != null && prefs.contains("STATUS")) {
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			String resultString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(resultString);
    	}
    	return result;
    }
    
    public static String getActionPrefix() {
    	return "com.seltetra.radios.de.elsalvador.Radio197024.PlaylistManager.";
    }   

	/**
	 * This replaces the playlist that EXPAND expands and SAVE writes.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// save the given playlist and send a broadcast event that the playlist was saved
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
	        playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			
			try {
            	
            	playlistFile.save(this, filename);
            	
            	// SAVED is set and the broadcast sent only after save returns without an
            	// exception.
            	setStatus(PlaylistStatus.SAVED);
            	Intent playlistSaved = new Intent();
                playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSaved);
                // Returning here leaves the error path below for rejected input and IOException
                // only.
                return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		// EXPANDING also counts as loading.
		return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		// EXPANDING counts as saving too, since an expand may end in an autosave.
		return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
	}
	
	// remember the new status and store it in the SharedPreferences so that it
	// can be read by readStatus as well
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds EXTRA_STATUS, so setStatus must run before broadcastError.
		status = newStatus;
		
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus sees the new value once this returns.
				editor.commit();
			}
		}
	}
	
	// send broadcast that something has gone wrong
	private void broadcastError(String filename, String playlistId) {
		Intent playlistNotLoadedErrorEvent = new Intent();
		playlistNotLoadedErrorEvent.setAction(BROADCAST_ERROR);
		playlistNotLoadedErrorEvent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status current at this moment; callers set the error status first.
		playlistNotLoadedErrorEvent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			playlistNotLoadedErrorEvent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			playlistNotLoadedErrorEvent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(playlistNotLoadedErrorEvent);
	}
    
    // Lifecycle methods =========================================================================================
    @Override
    public void onCreate() {
    	 super.onCreate();
    	 // This must exist before onHandleIntent runs, since every broadcast uses it.
    	 broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	
    	// don't cancel the playlistFile while the playlist is being saved
    	if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
    		// Marking the loader CANCELLED lets loadPlaylist and the load branch see the cancel
    		// once load returns.
    		playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
    		playlistBuilder.cancel();
    	}
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Cancel is acted on here, on the main thread, because a queued intent would wait until
    	// the running one finished.
    	if (intent!= null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (playlistFile != null) {
    			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
        	if (playlistBuilder != null) {
        		playlistBuilder.cancel();
        	}
    		// stopSelf leads to onDestroy, which also cancels pending or running work.
    		stopSelf();
    	}
    	// The cancel intent is still queued, and onHandleIntent does nothing for it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String playlist_file = intent.getStringExtra(EXTRA_FILENAME);
            	
                // default max age: one day
                final long update_interval = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            	
            	// An empty filename ends in ERROR_LOADING without touching any file.
            	if (playlist_file == null || "".equals(playlist_file)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(playlist_file, null);
            		return;
            	}

            	final Playlist playlist = loadPlaylist(playlist_file, update_interval);
            	
            	// abort if the loading was cancelled
            	if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
            		// Cancellation wins over a result: a loaded playlist is dropped and not made
            		// current.
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(playlist_file, null);
            		return;
            	}
                
                if (playlist != null) {
                	AudioService.onPlaylistLoaded(playlist);
                	// send broadcast that the Playlist was loaded
                	Intent playlistLoadedEvent = new Intent();
                    playlistLoadedEvent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedEvent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    playlistLoadedEvent.putExtra(EXTRA_FILENAME, playlist_file);
                    playlistLoadedEvent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedEvent);
                }
                else {
                	Intent playlistNotLoadedErrorEvent = new Intent();
                    playlistNotLoadedErrorEvent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedErrorEvent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or the status
                    // left in place after a cancelled load.
                    playlistNotLoadedErrorEvent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedErrorEvent.putExtra(EXTRA_FILENAME, playlist_file);
                    broadcastManager.sendBroadcast(playlistNotLoadedErrorEvent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// The playlist is copied to a local so a later setCurrentPlaylist cannot swap it
            	// mid-expansion.
            	final Playlist playlist = currentPlaylist;
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            		return;
            	}
            	// The id is captured up front so every error broadcast below names the source
            	// playlist.
            	String playlistId = playlist.id;
            	
            	Playlist newPlaylist = null;
            	
            	// Each must be an array resource id; an absent extra defaults to 0, and
            	// getStringArray then throws Resources.NotFoundException.
            	final int files_resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titles_resId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptions_resId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int track_types_resId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	
            	// A null filename passes the autosave check, and savePlaylist then reports
            	// ERROR_SAVING.
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// do not save if the filename is empty 
            	final boolean autosave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            	
                // check if the operation was cancelled while the playlist was being loaded
            	if (cancelled) {
            		// we abort the operation without creating a playlist
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	// No builder is created on this path, so the cancel check below does not
                	// broadcast a second time.
                	broadcastError(null, playlist.id);
                	return;
                	
                } else if (playlist != null) {
                	
                	final Resources res = getResources();
                	if (res != null) {
                		playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                		if (playlistBuilder != null) {
							// read the track data arrays from the resources
			                String[] files = res.getStringArray(files_resId);
			                String[] titles = res.getStringArray(titles_resId);
			                String[] descriptions = res.getStringArray(descriptions_resId);
			                String[] track_types = res.getStringArray(track_types_resId);
			                
			                // The expanded playlist keeps the source's flags, source, settings and
			                // encoding.
			                playlistBuilder.source = playlist.source;
			                playlistBuilder.ownerClassName = playlist.ownerClassName;
			                newPlaylist = playlistBuilder.expand(files, titles, descriptions, track_types).build();
                		}
                	}
                } 
                
                // check if the operation was cancelled while the playlist was being expanded
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                	// A cancel during build discards newPlaylist even if build returned one.
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
            		return;
                }

            	if (newPlaylist != null) {
            		
            		setStatus(PlaylistStatus.EXPANDED);
            		
                	// pass the playlist on to the audio service
                	AudioService.onPlaylistExpanded(newPlaylist);
                    
                	Intent playlistLoadedEvent = new Intent();
                    playlistLoadedEvent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistLoadedEvent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so receivers read the
                    // expanded one.
                    currentPlaylist = newPlaylist;
                    playlistLoadedEvent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(playlistLoadedEvent);
                    
                    if (autosave) {
                    	// Saving runs after the EXPANDED broadcast, so the status moves on to
                    	// SAVING and then to SAVED or ERROR_SAVING.
                    	savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                	// This is reached when no Resources were available or build returned null.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }
}
