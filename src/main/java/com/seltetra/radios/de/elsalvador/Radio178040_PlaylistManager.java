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
 * An IntentService subclass for loading and/or expanding the playlist in a background thread.
 */
public class Radio178040_PlaylistManager extends IntentService {
    // Intents for asynchronously interacting with the playlist manager
    private static final String LOAD = getPrefix() + "action.LOAD";
    private static final String EXPAND = getPrefix() + "action.EXPAND";
    private static final String SAVE = getPrefix() + "action.SAVE";
    private static final String CANCEL = getPrefix() + "action.CANCEL";

    // Parameters used by intents (and/or status broadcasts) for interacting with playlist manager
    /** Status name returned via intent (usually in error case) */
    private static final String STATUS =
        "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
    /** Filename */
    private static final String FILENAME =
        "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
    /** Playlist ID */
    private static final String PLAYLIST_ID =
        "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
    // Parameters used only by intents for interacting with playlist manager
    /** Maximum playlist age */
    private static final String MAX_AGE =
        "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Resource ID of files array in app resources for playlist expansion */
    private static final String FILES_RES_ID =
        "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
    /** Resource ID of titles array in app resources for playlist expansion */
    private static final String TITLES_RES_ID =
        "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
    /** Resource ID of descriptions array in app resources for playlist expansion */
    private static final String DESCRIPTIONS_RES_ID =
        "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Resource ID of track types array in app resources for playlist expansion */
    private static final String TRACK_TYPES_RES_ID =
        "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** True iff playlist should be saved after expansion */
    private static final String SAVE_AFTER_EXPANDING =
        "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts the playlist manager may send.
    private static final String PLAYLIST_LOADED =
        getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED =
        getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =
    	getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =
    	getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String ERROR =
        getPrefix() + "broadcast.ERROR";

    /** Name of the preferences holding the status. */
    private static final String PREFS_NAME =
        "com.seltetra.radios.de.elsalvador.Radio178040.PlaylistManager";
    /** Preference key of the status. */
    private static final String STATUS_KEY = "STATUS";

    /** Status of the playlist manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The current playlist tracked by this service. */
    private static Playlist currentPlaylist;

    /** The playlist loader. */
    private volatile Playlist.PlaylistLoader loader;

    /** The playlist expander. */
    private volatile Playlist.PlaylistExpander expander;

    /** Are we trying to cancel an in-progress load or expansion? */
    private volatile boolean cancelled;

    /** Broadcaster for transmitting status messages. */
    private LocalBroadcastManager broadcaster;

    /**
     * Creates the service with the name of its worker thread.
     */
    public Radio178040_PlaylistManager() {
        // IntentService runs every queued intent one at a time, in arrival order, on a single
        // worker thread with this name.
        super("Radio178040_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
    	Intent intent = new Intent(LOAD, null, ctx, Radio178040_PlaylistManager.class);
    	intent.putExtra(FILENAME, filename);
    	// Note that a max age of zero forces a load
    	intent.putExtra(MAX_AGE, 0L);
    	return intent;
    }

    /**
     * Returns null when the load is cancelled or aborted, when the file is stale, or when reading
     * fails. Each of those except cancel also sets a matching status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        PlaylistStatus newStatus;
        try {
            // Taken before loading, so the age is measured from when the load started.
            long now = System.currentTimeMillis();

            // Load the playlist
            loader.load(this, filename);

            // If loading was aborted, just return; a failed load sets ERROR_LOADING first
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return playlist;

            // If the loaded playlist is older than the max age, throw it away
            long age = now - loader.timestamp;
            // A max age of zero or less skips this check. A negative age means the saved timestamp
            // is in the future, and that counts as stale. Example: a one-day limit of 86400000 ms
            // against a file 25 hours old gives an age of 90000000, which is stale.
            if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // FRESH is set only after the playlist has been read.
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            return playlist;
        } catch (FileNotFoundException fne) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(newStatus);
        return playlist;
    }

    /**
     * Static, so the static action and broadcast constants can call it during class
     * initialisation.
     */
    public static String getPrefix() {
        return "com.seltetra.radios.de.elsalvador.Radio178040.PlaylistManager.";
    }

    /**
     * Static, so the playlist is shared by every instance of this service and outlives a destroyed
     * instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status that setStatus persists, so other components can query it without holding
     * this service. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
            String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING is included because an expansion can end by saving when SAVE_AFTER_EXPANDING is
     * set.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled. Every broadcast below depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// The loader field is reused for saving, so a save in progress is not cancelled here.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) &&
    	   (loader.isRunning() || loader.isPending()))
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	if ((expander != null) && (expander.isRunning() || expander.isPending()))
    		expander.cancel();
        super.onDestroy();
    }

    /**
     * Called in a worker thread to perform the work asynchronously.
     *
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null)
    		return;
        String action = intent.getAction();
        if (LOAD.equals(action)) {
            // LOADING is published before validation, so readers see it even if the request fails
            // at once.
            setStatus(PlaylistStatus.LOADING);
            // Do the load in a worker thread
            String filename = intent.getStringExtra(FILENAME);
            // Default maximum age is one day
            long maxAgeMillis = intent.getLongExtra(MAX_AGE, 86400000L);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            // A CANCEL handled in onStartCommand can land while the load runs, so the flag and the
            // loader and expander states are all checked.
            if (cancelled || ((loader != null) && loader.isCancelled()) ||
            	((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast, so receivers calling
                    // getCurrentPlaylist get the new one.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(FILENAME, filename);
                    broadcastIntent.putExtra(PLAYLIST_ID, loadedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                // Playlist is not loaded, so notify the UI
                Intent errorIntent = new Intent();
                errorIntent.setAction(PLAYLIST_NOT_LOADED);
                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader
                // was cancelled.
                errorIntent.putExtra(STATUS, status.name());
                errorIntent.putExtra(FILENAME, filename);
                broadcaster.sendBroadcast(errorIntent);
            }
        } else if (EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Do the work in a worker thread
            Playlist sourcePlaylist = currentPlaylist;
            String playlistId = null;
            boolean saveAfterExpanding = false;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else
                playlistId = sourcePlaylist.id;
            // All four array IDs must be supplied. The default of 0 is not a valid resource, and
            // getStringArray throws Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(FILENAME);
            // An empty filename disables saving after expansion. A missing filename is left for
            // savePlaylist to reject.
            if (!(("".equals(filename))))
            	saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
            	Resources res = getResources();
            	if (res == null)
            		;
            	else {
                    expander = new Playlist.PlaylistExpander(
                    	sourcePlaylist.id, sourcePlaylist.name);
                    expander.ownerClassName = sourcePlaylist.ownerClassName;
            		if (expander == null)
            			;
            		else {
            			String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander currentExpander = expander;
                        // The expander inherits the base path and defaults from the source
                        // playlist.
                        expandedPlaylist = currentExpander.expand(files, titles, descriptions,
                        	trackTypes).build();
            		}
            	}
            } 

            // If expanding was aborted, just return
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
            	setStatus(PlaylistStatus.EXPANDED);
                // Notify the audio service that expansion produced a new playlist
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers see the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // Saving runs after the EXPANDED broadcast. Status then moves on to SAVING and
                // then SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                	savePlaylist(expandedPlaylist, filename);
            } else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Saves whatever playlist is current when this intent runs. A null playlist ends in
        	// ERROR_SAVING.
        	savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
        } else if (CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    // Save the playlist in a worker thread.
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // Requires a non-null playlist and a non-empty filename. Otherwise it reports ERROR_SAVING
        // with no attempt to write.
        if ((playlistToSave == null) || (filename == null) ||
            ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Notify the UI that the playlist was saved.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Set the application preference for status and store a reference to status
    // in this instance variable as well
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before the preferences, so broadcastError reports the new status even
        // if the preferences are unavailable.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null)
            return;
        edit.putString(STATUS_KEY, newStatus.name());
        // commit writes synchronously, so another component reading the preferences right after
        // sees this status.
        edit.commit();
    }

    /**
     * STATUS is taken from the current field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Gets called each time a client calls startService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. That lets CANCEL act at once
        // while the worker is busy. The CANCEL intent is still queued, and onHandleIntent ignores
        // it.
        if ((intent != null) && (CANCEL.equals(intent.getAction()))) {
        	cancelled = true;
	        if (loader != null)
	        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        if (expander != null)
	        	expander.cancel();
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
