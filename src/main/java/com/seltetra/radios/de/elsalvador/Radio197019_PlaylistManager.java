/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static isLoading, isExpanding and isSaving
 * helpers can read it from other components. The current playlist lives in a static field: LOAD
 * and EXPAND replace it, and SAVE and EXPAND read it. Cancel requests are handled in
 * onStartCommand, not in the worker queue, so they can flag a load or expansion that is already
 * running.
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

public class Radio197019_PlaylistManager extends IntentService
{
	/**
	 * Prefix for the action names and broadcast names; extras use EXTRA_PREFIX instead, so a
	 * receiver must look up extras by that other prefix.
	 */
	public static final String PREFIX = "com.seltetra.radios.de.elsalvador.Radio197019.PlaylistManager.";

    // Extras use a prefix without the "Radio197019." part.
    private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.";

    /**
     * Preferences file holding the single "STATUS" key, written by setStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio197019.PlaylistManager";

   /**
     * Load a playlist.
     *
     * @param filename Filename of playlist to be loaded.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit component intent, so startService delivers it to this service's
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio197019_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Request actions; ACTION_CANCEL takes effect in onStartCommand and is ignored by
     * onHandleIntent.
     */
    private static final String ACTION_LOAD =
        PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND =
        PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
        PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
        PREFIX + "action.CANCEL";

    /**
     * The four *_RES_ID extras name string-array resources that ACTION_EXPAND passes to the
     * expander.
     */
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Broadcasts sent through LocalBroadcastManager, so only receivers in this app process get
     * them; each carries CATEGORY_DEFAULT.
     */
    private static final String BR_PLAYLIST_LOADED =
        PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BR_PLAYLIST_NOT_LOADED =
        PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BR_PLAYLIST_EXPANDED =
        PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BR_ERROR =
        PREFIX + "broadcast.ERROR";
    private static final String BR_PLAYLIST_SAVED =
        PREFIX + "broadcast.PLAYLIST_SAVED";

    // Instance fields
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * changes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader ran last; savePlaylist also replaces it with a loader built from the
     * playlist it writes.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;

    // Static fields.
    private static Playlist loadedPlaylist;

    public Radio197019_PlaylistManager()
    {
        super("Radio197019_PlaylistManager");
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; every other outcome returns
     * null and leaves the reason in status (NOT_FOUND, STALE or ERROR_LOADING). A cancelled loader
     * that has not failed keeps status unchanged, so the caller's cancel check must handle it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {

            try
            {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (loader.hasFailed()) // Loading cancelled or failed.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                	// Age runs from the loader's stored timestamp to the moment loading began; for
                	// example, a max age of 86400000 with a timestamp 90000000 ms before the start
                	// gives 90000000 > 86400000, so the playlist is STALE.
                	long age = startTime - loader.timestamp;

                	// A negative age means the timestamp is later than the start time, and it also
                	// counts as stale; a max age of zero or less skips the check entirely.
                	if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
                    {
                        // Needs to be reloaded
                		setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // The playlist is built only after the age test passes, so stale content is
                    // never handed back.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }

            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Save the given playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // An empty or missing filename, or no playlist, fails at once with ERROR_SAVING and an
        // error broadcast that has no filename extra when filename is null.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field here means a later cancel or onDestroy sees this save
            // loader; onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BR_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    // BR_PLAYLIST_SAVED is sent only after save returns without an IOException.
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /// PUBLIC READ METHODS
    static Playlist getLoadedPlaylist() {
        // Static and shared across the process, so this returns whatever the last successful load
        // or expansion stored, or what setLoadedPlaylist put there.
        return loadedPlaylist;
    }
    
    /**
     * Replaces the shared playlist that the next SAVE or EXPAND request will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;    	
    }

    /**
     * Returns UNKNOWN when no status has been written yet, so callers see UNKNOWN before the first
     * request.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        // Same file and mode that setStatus writes, so any Context in the app reads the latest
        // committed status.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                // Throws IllegalArgumentException if it can't be converted.
                retval = Enum.valueOf(
                    PlaylistStatus.class, prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retval;
    }

    /**
     * EXPANDING counts as loading because the expand step builds a new playlist.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving as well, because an expand request with
     * EXTRA_SAVE_AFTER_EXPANDING ends by calling savePlaylist.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate()
    {
    	super.onCreate();
        // Must be set before any request is handled, since every result path sends through
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Try to cancel any loading in progress
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            // Setting the state directly is the loader's only cancel route used here; isCancelled
            // then reports it to the worker.
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, so an expansion in progress is stopped
        // when the service is destroyed.
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Actions other than the four known ones fall through without changing status or
            // broadcasting.
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a load accepts data up to 86400000 ms old (24 hours);
                // createLoadIntent passes 0 instead, turning the age check off.
                final long maxMilliSecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Intent broadcast;

                if (filename == null || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }
                else
                {
                    playlist = loadPlaylist(filename, maxMilliSecs);

                    // Cancellation is checked before the result is used, so a cancelled load
                    // broadcasts BR_ERROR with CANCELLED_LOADING and never installs a playlist,
                    // even if one was built.
                    if (cancelled || loader != null && loader.isCancelled() ||
                        expander != null && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // AudioService is told first, then the static playlist is replaced before the
                    // broadcast goes out, so receivers calling getLoadedPlaylist get the new one.
                    if (playlist != null) {
                        AudioService.onPlaylistLoaded(playlist);
                        broadcast = new Intent();
                        broadcast.setAction(BR_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcast = new Intent();
                        broadcast.setAction(BR_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is the reason loadPlaylist gave, such as STALE or NOT_FOUND,
                        // letting a receiver decide whether to reload.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last load; with none loaded it ends
                // with ERROR_EXPANDING and an error broadcast that has no ids.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // The id defaults to 0, and 0 is never a valid Android resource id, so
                    // getStringArray below throws Resources.NotFoundException unless the sender
                    // supplies all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // A null filename passes this test, so save-after-expanding can still be
                    // requested, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }


                    // A cancel that arrived before this point stops the work before the expander
                    // is created.
                    if (cancelled) {
                        // Cancelled before expanding started.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = this.getResources();
                        if (r != null) {
                            // The expander keeps the loaded playlist's id and title and, below,
                            // its description, author, category and owner class, so the expanded
                            // playlist inherits them.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.ownerClassName = playlist.ownerClassName;
                                // The four arrays are passed as parallel lists to expand, and
                                // build makes the new playlist from the result.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand takes precedence over any result, so an expanded
                    // playlist is dropped and CANCELLED_EXPANDING is reported with the original
                    // id.
                    if (expander != null && expander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // The expanded playlist replaces the loaded one before the broadcast, so a
                        // following save or expand sees it.
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            Intent broadcast;
                            if (expandedPlaylist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(BR_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // Saving happens after the EXPANDED broadcast, so receivers hear of
                            // the expansion even if the save then fails.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is currently loaded; with none loaded, savePlaylist
                // reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Not handled here but in onStartCommand
            }
        }
    }

    /**
     * Each result path calls this before broadcasting, because broadcastError and
     * BR_PLAYLIST_NOT_LOADED send status.name().
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * for either being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BR_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the field rather than a parameter, so the caller must have set the failure status
        // first.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Sent on the calling thread through the local manager, reaching only this process's
        // receivers.
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Cancel any loading or expanding in progress
                cancelled = true;
                // Runs on the main thread while onHandleIntent may still be inside load or expand
                // on the worker, which is why cancel is handled here instead of being queued.
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }
                // Stops the service once queued work finishes; the cancel intent itself is still
                // queued by super and ignored in onHandleIntent.
                this.stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent and returns its redelivery mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
