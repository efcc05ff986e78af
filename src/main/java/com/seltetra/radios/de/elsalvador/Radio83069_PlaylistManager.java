/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so other components can poll
 * progress through readStatus and the is… helpers, and error broadcasts carry that status. A
 * loaded or expanded playlist is handed to AudioService and kept in a static reference, which a
 * later EXPAND builds on and a SAVE writes out. Cancellation arrives on the main thread through
 * onStartCommand or onDestroy, and the worker sees it through the cancelled flag and the loader
 * and expander states.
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

public class Radio83069_PlaylistManager extends IntentService
{
    /**
     * Name of the private preferences file that holds the status; getPreferencesPrefix builds on
     * it too.
     */
    public static final String PREFERENCES_FILENAME = "com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager";     
    /**
     * Holds the PlaylistStatus constant name written by writeStatus and parsed back by readStatus.
     */
    private static final String PREFS_KEY_STATUS = 
        "STATUS";

    // Background intent actions
    private static final String ACTION_LOAD = 
        "com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = 
        "com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
        "com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.action.EXPAND";
    /**
     * CANCEL is acted on in onStartCommand; onHandleIntent has no branch for it, so when it later
     * comes off the queue it does nothing.
     */
    private static final String ACTION_CANCEL =
        "com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.action.CANCEL";
    
    // Broadcast intent actions
    public static final String BROADCAST_PLAYLIST_LOADED = 
        "com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.broadcast.PLAYLIST_LOADED";     
    /**
     * Carries EXTRA_STATUS so receivers can tell a stale, missing or unreadable file apart.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries the status, plus the filename and playlist id when the failing path knows them.
     */
    public static final String BROADCAST_ERROR =
        "com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.broadcast.ERROR";
    
    // Extra keys
    public static final String EXTRA_FILENAME = 
        "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";                                        
    public static final String EXTRA_STATUS = 
        "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = 
        "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = 
        "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = 
        "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";    
    /**
     * When absent, LOAD uses one day; a value of 0 or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Set in onCreate, before any intent is handled, so it is ready for every broadcast sent from
     * the worker.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read and
     * mark it from the main thread. It holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Shared across threads like fileLoader; it holds the latest expander, so its cancelled state
     * can still be seen by a later intent handled by the same instance.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last writeStatus call; the status extras of broadcasts are read from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    /**
     * Set by CANCEL on the main thread and checked by the worker before LOAD reports and before
     * EXPAND builds.
     */
    private volatile boolean cancelled; 
    
    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it, SAVE writes it
     * out, and setCurrentPlaylist lets other code set it.
     */
    private static Playlist currentPlaylist;
    
    public static String getPreferencesPrefix()
    {
        // Gives the preferences file name followed by a single dot.
        return PREFERENCES_FILENAME + ".";
    }
    
    public Radio83069_PlaylistManager()
    {
        // The string names the worker thread.
        super("Radio83069_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);   
    }
    
    @Override
    public void onDestroy()
    {
        // A save in progress is left running so its file write is not abandoned. A pending or
        // running load is only marked CANCELLED by setting its state directly.
        if (status != PlaylistStatus.SAVING) 
        {                                   
            if (fileLoader != null)
            {
                if (fileLoader.isPending() || 
                    fileLoader.isRunning())
                {                   
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }  
        }
        // The expander is cancelled whatever the status is.
        if (expander != null)
        {
            if (expander.isPending() ||
                expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // Handle Intent
        if (intent != null) 
        {
            final String action = intent.getAction();                            
            // Runs on the main thread before the intent is queued, so a cancel reaches a job the
            // worker is already running instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) 
            {
                cancelled = true;
                if (fileLoader != null)
                {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which makes its own cancellation pass.
                stopSelf();
            } 
        }                
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	if (intent != null) 
    	{
    		final String action = intent.getAction();
    	                    			   
            if (ACTION_LOAD.equals(action)) 
            {
	        	// Written first, so isLoadingOrExpanding reports true as soon as the request
	        	// starts.
	        	writeStatus(PlaylistStatus.LOADING);
	        		
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// 86400000 ms is 24 × 60 × 60 × 1000, one day.
	        	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
	        	    86400000L);
	    	    
	    	    // A null or empty filename skips loading and reports ERROR_LOADING.
	    	    if (filename != null &&
	    	        !"".equals(filename))
	    	    {	    		
                    Playlist playlist = loadPlaylist(filename, 
                        maxAgeMillisecs);    	    
                                        	                         	    
                    // Three cancellation sources are checked in turn: the CANCEL flag, the loader
                    // state and the expander state. Any of them leads to CANCELLED_LOADING and an
                    // error broadcast instead of a result.
                    if (!cancelled)
                    {     
                        if ((fileLoader == null) ||                             
                                (!fileLoader.isCancelled()))                               
                        {
                            if ((expander == null) ||
                                (!expander.isCancelled()))
                            {
                                // The status sent here is whatever loadPlaylist left: STALE,
                                // NOT_FOUND or ERROR_LOADING.
                                if (playlist == null)
                                {
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);           
                                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());                                                                                 
                                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);  
                                    broadcaster.sendBroadcast(broadcastIntent);  
                                    
                                    return;
                                }
    
                                if (playlist != null) 
                                { 
                                    // AudioService gets the playlist before the static reference
                                    // is replaced and the broadcast goes out. The status stays
                                    // FRESH, as set by loadPlaylist.
                                    AudioService.onPlaylistLoaded(playlist);
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                                                        
                                    currentPlaylist = playlist;                                 
                                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);                                     
                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);  
                                    broadcaster.sendBroadcast(broadcastIntent);                             
                                }                                    
                            }
                            else
                            {
                                writeStatus(PlaylistStatus.CANCELLED_LOADING);                            
                                broadcastError(filename, null);                                                                                           
                            }
                        }
                        else
                        {
                            writeStatus(PlaylistStatus.CANCELLED_LOADING);                            
                            broadcastError(filename, null);                                                                                           
                        }   
                    }
                    else
                    {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);                        
                        broadcastError(filename, null);                                                                                                           
                    }                                                           
	    	    }
	    	    else
	    	    {
                    writeStatus(PlaylistStatus.ERROR_LOADING);                                                        
                    broadcastError(filename, null);                    
	    	    }
            } 
            else if (ACTION_EXPAND.equals(action)) 
            {   
                writeStatus(PlaylistStatus.EXPANDING);
                                                                                
                Playlist playlist = null;      
                // This local shadows the static field of the same name, which is why the static is
                // later assigned through the class name.
                Playlist currentPlaylist = getCurrentPlaylist();                 
                if (currentPlaylist != null)  
                {
                    final String currentPlaylistId = currentPlaylist.id;
    
    	            // Each id defaults to 0. All four must name string arrays, because
    	            // getStringArray throws Resources.NotFoundException for an unknown id.
    	            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 
    	                0);    
    
    	            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 
    	                0);   
    	            
    	            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
                    0);    
    
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
                        0);             
    
        	        String filename = intent.getStringExtra(EXTRA_FILENAME);                            
                    
                    // An empty filename turns saving off. A null filename does not, and if saving
                    // was requested, savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
                    
                    if (!cancelled)
                    {
                        if (currentPlaylist != null)
                        {
                            Resources res = getResources();
                            if (res != null)
                            {                                                                        
                                // The expander takes the current playlist's id, title and other
                                // metadata, so the expanded playlist keeps them.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, 
                                    currentPlaylist.title); 
                                if (expander != null)
                                {
                                    String[] tracks = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    
                                    expander.description = currentPlaylist.description;
                                    expander.imageUrl = currentPlaylist.imageUrl;
                                    expander.author = currentPlaylist.author;
                                    expander.category = currentPlaylist.category;
                                    expander.ownerClassName = currentPlaylist.ownerClassName;
                                    
                                    playlist = expander.expand(tracks, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    else
                    {                        
                        // A CANCEL seen before expansion ends the request without building
                        // anything. The error names the current playlist.
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);                        
                        broadcastError(null, 
                            currentPlaylistId);    
                        return;
                    }                        
                    
                    // An expander cancelled during expand wins over any playlist it returned. A
                    // null result with no cancellation is reported as ERROR_EXPANDING.
                    if ((expander == null) || 
                            (!expander.isCancelled())) 
                    {   
                        if (playlist != null)
                        {
                            writeStatus(PlaylistStatus.EXPANDED);                            
                            // Called with the expanded playlist, ahead of the static reference
                            // being replaced below.
                            AudioService.onPlaylistExpanded(playlist);
                            
                            if (playlist != null) 
                            { 
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);   
                                // Assigns the static field, not the shadowing local.
                                Radio83069_PlaylistManager.currentPlaylist = playlist;  
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                    playlist.id);                                                            
                                broadcaster.sendBroadcast(broadcastIntent);                             
                            }    
                            
                            // Saving runs on the same worker thread right after the broadcast, so
                            // the status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }   
                        else
                        {               
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);                            
                            broadcastError(null, currentPlaylistId);               
                        }
                    }   
                    else
                    {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);                            
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                {           
                    // Expansion needs a playlist already loaded or set. Without one, the error
                    // carries neither a filename nor an id.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);                            
                    broadcastError(null, null);                                                         
                }
            } 
            else if (ACTION_SAVE.equals(action)) 
            {   
                writeStatus(PlaylistStatus.SAVING);
                
                // Saves the static current playlist. If it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));           
            } 
        }
    }  
    
    /**
     * Builds a LOAD intent with a max age of 0, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, 
        String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, 
            Radio83069_PlaylistManager.class);   
        intent.putExtra(EXTRA_FILENAME, filename); 
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
            0L); 
        return intent;
    }    
    
    /**
     * Needs a non-null playlist and a non-empty filename. Every failing path, including an
     * IOException, falls through to ERROR_SAVING with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && 
                filename != null &&
            !"".equals(filename))
        {                       
            writeStatus(PlaylistStatus.SAVING);
            // Replaces fileLoader with one wrapping this playlist, so CANCEL and onDestroy act on
            // the save. onDestroy leaves it alone while the status is SAVING.
            fileLoader = new Playlist.PlaylistLoader(playlist);                         
            if (fileLoader == null)
            {
                return;
            }
            try
            {
                fileLoader.save(this, filename);
                
                writeStatus(PlaylistStatus.SAVED);                        

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);                                                                                            
                intent.putExtra(EXTRA_FILENAME, filename);                                
                broadcaster.sendBroadcast(intent);                             
                
                // Returning here skips the error reporting at the end.
                return;
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }   
        }
                                                                                
        writeStatus(PlaylistStatus.ERROR_SAVING);         
                    
        broadcastError(filename, null);
    }        
    
    /**
     * Returns a playlist only when the file loads and is fresh enough, with status FRESH.
     * Otherwise it returns null and leaves STALE, ERROR_LOADING or NOT_FOUND, or leaves the status
     * unchanged if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {                   
        fileLoader = new Playlist.PlaylistLoader();    
        Playlist playlist = null;
        if (fileLoader != null)
        {           
            try
            { 
                // Taken before load, so the time the load itself takes does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, 
                    filename);
                if ((!fileLoader.isCancelled()) &&
                    (!fileLoader.hasFailed()))
                {
                    long age = now - fileLoader.timestamp;
                    // Example: max 86,400,000 and a timestamp 90,000,000 ms before now give age
                    // 90,000,000 > max, so STALE. A timestamp after now gives a negative age,
                    // which is also STALE unless the max is 0 or less.
                    if ((maxAgeMillisecs <= 0) ||
                            (age >= 0 && 
                             age <= maxAgeMillisecs))
                    {
                        playlist = fileLoader.createPlaylist(this);
                        
                        writeStatus(PlaylistStatus.FRESH); 
                    }
                    else
                    {
                        writeStatus(PlaylistStatus.STALE);                        
                    }
                }    
                else if (fileLoader.hasFailed())
                {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                writeStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) 
            {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);                
            }              
        }
        
        return playlist; 
    }    
    
    /**
     * Returns UNKNOWN when no status was ever written. Enum valueOf throws
     * IllegalArgumentException for a string that names no constant; values written by writeStatus
     * are always constant names.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {          
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        SharedPreferences prefs = context.getSharedPreferences(
            PREFERENCES_FILENAME, Context.MODE_PRIVATE);                    
        if (prefs != null)           
        {                                                                                               
            if (prefs.contains(PREFS_KEY_STATUS))
            {    
            	status = PlaylistStatus.valueOf(prefs.getString(
            	    PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }              
        }    
        
        return status;
    }
    
    private void writeStatus(PlaylistStatus status)
    {
    	// The field is updated before persisting, so a broadcast sent right after reports the new
    	// status.
    	this.status = status;
    	
        SharedPreferences prefs = getSharedPreferences(
            PREFERENCES_FILENAME, Context.MODE_PRIVATE);                    
        if (prefs != null)           
        {                                           
            SharedPreferences.Editor editor = prefs.edit();                                                                                                               
            if (editor != null)
            {                                
                editor.putString(PREFS_KEY_STATUS, status.name());                
                // commit writes synchronously, so a readStatus call from another component right
                // after sees the new value.
                editor.commit();
            }              
        }                
    }             
    
    /**
     * Sends BROADCAST_ERROR with the current status. The filename and playlist id extras are added
     * only when non-null, so receivers must allow for them being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);                                                        
        intent.putExtra(EXTRA_STATUS, status.name());   
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename); 
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
        }
        broadcaster.sendBroadcast(intent);    
    }
        
    /**
     * Returns the static playlist shared by all instances; it may be null before any load, expand
     * or set.
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }            
    
    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Reads the persisted status, so it reflects the last status written by any instance. Only the
     * exact EXPANDING state counts, not EXPANDED or ERROR_EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * True only for the two in-progress states, LOADING and EXPANDING, as last persisted.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context); 
    	return (status == PlaylistStatus.LOADING) || 
    	    (status == PlaylistStatus.EXPANDING);
    }    
    
    /**
     * True while a save or expansion is recorded as in progress; the status SAVING is written both
     * by a SAVE request and by a save after expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context); 
        return (status == PlaylistStatus.SAVING) || 
            (status == PlaylistStatus.EXPANDING);
    }       
}
