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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * off the main thread.
 *
 * Intents are queued and processed one at a time by the IntentService worker
 * thread.
 *
 * Activities/Fragments communicate with this Service using the LocalBroadcast
 * Manager for receiving broadcasts, and by starting intents for asking it to
 * load, expand, or save playlists.
 */
public class Radio83065_PlaylistManager extends IntentService {

    /**
     * Action prefix used for all broadcast intents and intents queued with the
     * startService() method.
     *
     * For broadcasts, see the descriptions of the following actions:
     * - PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
     *   PLAYLIST_SAVED, ERROR
     *
     * For intent actions, see the following actions:
     * - LOAD, EXPAND, SAVE, CANCEL
     */
    private static final String ACTION_PREFIX =
        "com.seltetra.radios.de.elsalvador.Radio83065.PlaylistManager.";
    /**
     * Asks the Service to load a playlist.
     *
     * The playlist is only loaded up to a maximum age in milliseconds, which
     * can be specified using the MAX_AGE_MILLISECS intent extra (default is
     * 1 day); if the age of the playlist is greater than the given max age,
     * the playlist is stale and won't be loaded. A max age of 0 disables the
     * check.
     *
     * This action must be used with the FILENAME and MAX_AGE_MILLISECS intent
     * extras.
     *
     * Based on the result, the Service will broadcast either the
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR actions.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Asks the Service to expand the current playlist.
     *
     * This action must be used with the FILES_RES_ID, TITLES_RES_ID,
     * DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID, FILENAME and
     * SAVE_AFTER_EXPANDING intent extras.
     *
     * Based on the result, the Service will broadcast either the
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR actions.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Asks the Service to save the current playlist.
     *
     * This action must be used with the FILENAME intent extra, which specifies
     * the filename to which to save.
     *
     * Based on the result, the Service will broadcast the PLAYLIST_SAVED action
     * or the ERROR action.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Asks the Service to cancel loading or expanding the current playlist.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Set to true by the Service's onStartCommand() method when the Service
     * is asked to cancel an ongoing operation.
     */
    private volatile boolean cancelled = false;
    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The loader that's used to load and save playlists. Recreated by
     * loadPlaylist() and savePlaylist().
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /* 私有的播放列表扩展器 */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Local broadcast manager used to send this Service's broadcasts.
     */
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Status of the playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio83065_PlaylistManager() {
        // This string names the IntentService worker thread on which onHandleIntent() runs.
        super("Radio83065_PlaylistManager");
    }
    /**
     * Utility method that creates an intent pointing at the PlaylistManager
     * service, with the LOAD action and the filename to load. The maximum age
     * is set to 0, so the playlist is never considered stale.
     *
     * @param ctx               used for creating the intent
     * @param filename          name of the playlist file to load
     * @return                  the generated intent
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // The explicit component makes the intent reach only this service, and the action selects
        // the LOAD branch in onHandleIntent().
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio83065_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
        // 1000 * 0 = 0, and loadPlaylist() skips the age check when the max age is 0 or less. The
        // file therefore loads however old it is.
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 0L);
        return intent;
    }

    /**
     * Loads the playlist with the given filename, unless loading was
     * cancelled or failed, or the playlist is older than maxAgeMillis.
     * Updates the status accordingly.
     *
     * @param filename      the name of the playlist to load
     * @param maxAgeMillis  the maximum age of the playlist to load, in
     *                      milliseconds; 0 or less disables the check
     * @return the loaded playlist, or null if it weren't loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // The time is taken before reading, so the age is measured from when the load
                // started rather than from when it finished.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // first check if it was cancelled or failed while reading
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // otherwise, if max age is greater than 0 and the age of the
                // playlist is greater than max age, stop here
                long playlistAge = (currentTime - loader.timestamp);
                // A negative age means the file's modification time lies ahead of the clock. It is
                // treated as stale whenever the check is enabled.
                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    pl = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Returns the current status of the playlist. This reads the status from
     * the SharedPreferences, so it's available even when no PlaylistManager
     * instance is running.
     *
     * @param ctx    ContextWrapper (Activity or Service) used for reading the
     *               SharedPreferences instance
     * @return the current status of the playlist, or UNKNOWN if the status
     *         couldn't be read from SharedPreferences
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        // This preferences name and the "STATUS" key must match the ones setStatus() writes, or
        // this returns UNKNOWN.
        SharedPreferences prefs = ctx.getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio83065.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // setStatus() stores status.name(), so valueOf() maps the stored text back to the same
            // constant.
            s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }
    /**
     * Static method to return the action prefix for all APIs in this service.
     * It's used for registering BroadcastReceivers to receive some or all of
     * the broadcasted intents in this APIs.
     *
     * @return the action prefix used by all APIs in this service
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Setter for currentPlaylist.
     * @param p the playlist to set
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Utility method to save the playlist to local storage and broadcast the
     * result.
     *
     * @param pl        the Playlist object to save.
     * @param filename  the name of the file to which to save
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            // The status is set before broadcastError(), because the error intent carries the
            // current status name.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces any loader left by an earlier load. onDestroy() and onStartCommand() then
        // act on this saving loader.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // broadcast that the playlist was saved
                Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
                // broadcastManager is assigned in onCreate(), so this needs the service to have
                // been created first.
                broadcastManager.sendBroadcast(savedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    /**
     * Utility method that sets this object's status value and calls
     * SharedPreferences.Editor.commit() to save it in shared preferences.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        // commit() writes synchronously before returning. Other components calling readStatus()
        // see the new value at once. This call runs on the worker thread.
        SharedPreferences prefs = getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio83065.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edits = prefs.edit();
            if (edits != null) {
                // add status and commit.
                edits.putString("STATUS", status.name());
                edits.commit();
            }
        }
    }
    /**
     * Constructs and broadcasts a local broadcast error intent.
     */
    private void broadcastError(String filename, String playlistId) {
        // Construct the "error" intent.
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers must call setStatus() before calling this
        // method.
        errorIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // and broadcast it.
        broadcastManager.sendBroadcast(errorIntent);
    }


    /**
     * Getter for currentPlaylist.
     * @return the currentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Returns true if status is EXPANDING.
     * @return true if status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    /**
     * Returns true if status is LOADING or EXPANDING.
     * @return true if status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * Returns true if status is SAVING or EXPANDING.
     * @return true if status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * Gets the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast from this service goes through this instance, which is assigned before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    /**
     * Cancels loads and expands that are in progress when destroying this
     * Service.
     */
    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            /*
             * Playlist load action:
             * - Gets playlist filename and max age from intent
             * - Loads the playlist and notifies its listeners
             */
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
                // 从 LOAD intent 中获取 MAX_AGE_MILLISECS, 缺省为一天
                long maxAgeMilliseconds = intent.getLongExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
                Playlist pl = null;
                // A null or empty filename never reaches loadPlaylist(). The caller gets ERROR and
                // no PLAYLIST_NOT_LOADED.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    pl = loadPlaylist(filename, maxAgeMilliseconds);

                    // A cancel can come from the service flag, the loader or the expander. Any one
                    // of them turns the result into CANCELLED_LOADING instead of a loaded or
                    // not-loaded broadcast.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        if (pl != null) {
                            // broadcast that the playlist was loaded
                            if (pl != null) {
                                AudioService.onPlaylistLoaded(pl);
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only when a load succeeds and was not
                                // cancelled.
                                currentPlaylist = pl;
                                loadedIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                                    filename);
                                loadedIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID",
                                    pl.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            // broadcast that the playlist could not be loaded,
                            // along with the status telling why
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells why nothing loaded, for example STALE or NOT_FOUND,
                            // as set by loadPlaylist().
                            errorIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS",
                                status.name());
                            errorIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                                filename);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied once, so a later setCurrentPlaylist() call cannot
                // change which playlist this EXPAND works on.
                Playlist pl = currentPlaylist;
                String playlistId = null;
                Playlist newpl = null;
                if (pl != null) {
                    playlistId = pl.id;
                    // Every resource id defaults to 0. All four extras must name string-array
                    // resources, or getStringArray() throws Resources.NotFoundException.
                    int fileResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a filename that is not empty. A null filename
                    // passes this test but savePlaylist() then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // cancelled is set only by onStartCommand() and never reset. Once a CANCEL
                    // arrives, each later EXPAND handled by this instance stops here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Expand errors carry the playlist id instead of a filename.
                        broadcastError(null, pl.id);
                        return;
                    }
                    else if (pl != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (expander != null) {
                                String[] expandFiles = resources.getStringArray(fileResId);
                                String[] expandTitles = resources.getStringArray(titlesResId);
                                String[] expandDescriptions = resources.getStringArray(descriptionsResId);
                                String[] expandTrackTypes = resources.getStringArray(trackTypesResId);

                                // These fields are copied from the current playlist so the
                                // expanded playlist keeps the same metadata.
                                expander.description = pl.description;
                                expander.source = pl.source;
                                expander.ownerClassName = pl.ownerClassName;

                                newpl = expander.expand(expandFiles, expandTitles, expandDescriptions, expandTrackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newpl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newpl);

                        if (newpl != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist() see the expanded playlist.
                            currentPlaylist = newpl;
                            expandedIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", newpl.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving happens after PLAYLIST_EXPANDED has been sent. The status
                            // then moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(newpl, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is visible through readStatus() before the current playlist is read. An
                // empty current playlist leads to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist pl = currentPlaylist;
                String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand().
            }
        }
    }
    /**
     * Overridden to check if the command is a cancellation operation, in which
     * case it sets the cancelled flag to true, cancels the running loader and
     * expander and stops the Service; in any case it returns the result of
     * calling super.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // This runs on the main thread, while the worker is busy with earlier intents. That is why
        // CANCEL must act here instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is volatile, so the worker thread sees it on its next check.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, but onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
