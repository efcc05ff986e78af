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
 * IntentService for managing Playlists. It can load a Playlist from a saved file,
 * save the current Playlist to a file, and expand the current Playlist from
 * resource arrays, optionally saving it afterwards.
 * <p/>
 * Commands sent to the IntentService are performed in order, one at a time
 * in the worker thread. The current status of the PlaylistManager
 * is stored as a "STATUS" String value in a Shared Preferences file
 * com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager. The status string
 * is one of the enum names in PlaylistStatus.
 * <p/>
 * For each intent received, one of the following actions
 * is taken and status is updated appropriately:
 * - Load a Playlist from a file
 * - Save the current Playlist to a file
 * - Expand the current Playlist and optionally save it
 * <p/>
 * A CANCEL_ACTION intent is handled in onStartCommand(): it sets the cancelled
 * flag, cancels any running loader or expander and stops the service.
 * <p/>
 * In the case of loading or expanding the Playlist, if the operation
 * is not canceled during processing, the Playlist will be the current Playlist.
 */
public class Radio83039_PlaylistManager extends IntentService {
    /**
     * The intent action prefix for this class.
     */
    public static String getActionPrefix() {
        // Receivers must match this prefix plus "broadcast.PLAYLIST_LOADED",
        // "broadcast.PLAYLIST_NOT_LOADED", "broadcast.PLAYLIST_EXPANDED",
        // "broadcast.PLAYLIST_SAVED" or "broadcast.ERROR".
        return "com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager.";
    }  // getActionPrefix()

    /**
     * Intent action for loading the playlist.
     * Extras:
     * - EXTRA_FILENAME: the filename from which to load the saved playlist. (required)
     * - EXTRA_MAX_AGE_MILLISECS (long): the maximum age of a file in order
     * for it to be considered fresh and used. If the file timestamp is older
     * than this number of milliseconds ago, the file will not be used.
     * (optional, defaults to 86400000 milliseconds (24 hours)).
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager.action.LOAD";

    /**
     * Intent action for saving the playlist to a file.
     * Extras:
     * - EXTRA_FILENAME: the filename to save the playlist contents
     * and metadata (required)
     */
    private static final String ACTION_SAVE_PLAYLIST = "com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager.action.SAVE";

    /**
     * Intent action for expanding any audio items in the playlist.
     * Extras:
     * - EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID,
     * EXTRA_TRACK_TYPES_RES_ID: the string array resources to expand from.
     * - EXTRA_FILENAME: the filename to save the expanded playlist to.
     * - EXTRA_SAVE_AFTER_EXPANDING: whether to save the expanded playlist.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager.action.EXPAND";

    /**
     * Intent action for canceling the current operation.
     */
    private static final String ACTION_CANCEL = "com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager.action.CANCEL";

    /**
     * Playlist filename to be used by load and save actions.
     */
    private static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";

    /**
     * Current playlist status code sent with errors/warnings.
     */
    private static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";

    /**
     * Res id of the String[] to use for the audio item filenames
     * when expanding.
     */
    private static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Res id of the String[] with the titles to use for the audio item titles
     * when expanding.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Res id of the String[] with the descriptions to use for the audio item descriptions
     * when expanding.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Res id of the String[] with the track types to use for the audio item types
     * when expanding.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Whether or not to save the playlist after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The playlist id that was processed at the time of
     * an error or a successful load/expand.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Maximum age of a file when loading from a file.
     * If an existing file is older than this number of milliseconds,
     * it will be considered stale.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The current Playlist, containing a list of AudioItems.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Current status of the PlaylistManager.
     */
    private volatile PlaylistStatus status;

    /**
     * The current Playlist file loader/saver.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The current Playlist expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * True to not continue processing loads/expands/save, exit immediately.
     */
    private volatile boolean cancelled;

    /** Broadcasts events to the app by sending intents with actions */
    private LocalBroadcastManager broadcaster;

    /** Creates the service with the name of its worker thread. */
    public Radio83039_PlaylistManager() {
        super("Radio83039_PlaylistManager");
        // Only the field is set here; the preferences keep whatever an earlier run wrote until the
        // first setStatus call, so readStatus can return an older value.
        status = PlaylistStatus.UNKNOWN;
    }  // Radio83039_PlaylistManager()

    /**
     * Intent used to load the Playlist from a file without an age limit:
     * response will be PLAYLIST_LOADED if successfully loaded,
     * PLAYLIST_NOT_LOADED otherwise.
     *
     * @param context context to use.
     * @param filename filename to load.
     * @return the load intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio83039_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maxAge of 0 turns off the freshness check, because loadPlaylist only tests age when
        // maxAge > 0. Without this extra the load action would default to 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }  // createLoadIntent()

    /**
     * Loads a previously saved Playlist from a file.
     *
     * @param filename filename to load the playlist from.
     * @param maxAge maximum file age in milliseconds, or 0 for no limit.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistStatus newStatus;
        Playlist result = null;

        // Kept in a field so onStartCommand and onDestroy can cancel it from the main thread while
        // this runs on the worker thread.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The current time is taken before open, so elapsed becomes now minus the file
                // timestamp. For example, now 1,000,000,000 and lastModified 999,000,000 give
                // 1,000,000 ms, which is fresh under the 86,400,000 default.
                long elapsed = System.currentTimeMillis();
                loader.load(this, filename);
                // If open was cancelled, null is returned without touching status, so the caller
                // still sees LOADING unless it detects the cancel itself. A failed open sets
                // ERROR_LOADING.
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    elapsed = elapsed - loader.timestamp;
                    // A negative elapsed value (file timestamp in the future) also counts as stale
                    // when a limit is set.
                    if(maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = loader.createPlaylist(this);
                    // The status becomes FRESH here, but
                    // currentPlaylist is only assigned afterwards by onHandleIntent.
                    setStatus(PlaylistStatus.FRESH);
                } else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;

            } catch(FileNotFoundException err) {
                // A missing file and other IO errors both return null; only the stored status
                // tells them apart.
                newStatus = PlaylistStatus.NOT_FOUND;

            } catch(IOException err) {
                err.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }

        return result;
    }
    
    /**
     * Returns the most recent playlist status from storage.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preferences name and the "STATUS" key must match setStatus.
        SharedPreferences prefs = c.getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            // A missing key gives UNKNOWN. A stored string that is not a current enum name makes
            // valueOf throw IllegalArgumentException.
            if(prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }  // readStatus

    /**
     * Gets the currently loaded/expanded Playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it outlives the service instance. It is written on the worker thread by load
        // and expand, and by callers of setCurrentPlaylist.
        return currentPlaylist;
    }  // getCurrentPlaylist()

    /**
     * Static setter for current playlist, for activity to be able to set
     * or re-assign the current playlist.
     */
    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }  // setCurrentPlaylist()

    /**
     * Returns true if the PlaylistManager is currently expanding a Playlist.
     */
    static boolean isExpanding(ContextWrapper c) {
        // Reads the stored status rather than the field, so any component with a ContextWrapper
        // can ask without binding to the service.
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }  // isExpanding()

    /**
     * Returns true if the PlaylistManager is currently loading or
     * expanding a Playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }  // isLoadingOrExpanding()

    /**
     * Returns true if the PlaylistManager is currently saving or
     * expanding a Playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }  // isSavingOrExpanding()

    /**
     * Saves the given Playlist to a file.
     *
     * @param filename filename to save the playlist contents to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus newStatus;
        boolean saved = false;

        // A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING plus
        // an error broadcast.
        if(playlist != null && filename != null && !"".equals(filename)) {
            newStatus = PlaylistStatus.SAVING;
            setStatus(newStatus);
            // Replaces the loader field with a saver; onDestroy leaves it running while status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if(loader == null)
                return;

            try {
                loader.save(this, filename);
                newStatus = PlaylistStatus.SAVED;
                setStatus(newStatus);

                Intent result = new Intent();
                result.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(result);

                saved = true;

            } catch (IOException err) {
                err.printStackTrace();
            }
        }

        // Reached both on invalid input and on IOException; the ERROR broadcast carries the
        // filename, which may be null.
        if(!saved) {
            newStatus = PlaylistStatus.ERROR_SAVING;
            setStatus(newStatus);

            broadcastError(filename, null);
        }

    }  // savePlaylist()

    /**
     * Opens the shared Preferences and stores the status string
     * so that it can be retrieved at any time.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first because broadcastError reads it for EXTRA_STATUS.
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio83039.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }  // setStatus()

    /**
     * Obtains the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }  // onCreate()

    /**
     * Cancels a running loader (unless saving) and a running expander.
     */
    @Override
    public void onDestroy() {
        // A running save is not cancelled, so the file write can complete.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }  // onDestroy()

    /**
     * When sent an intent to load the Playlist from a file, expand it,
     * or save it to a file, will do so and broadcast the result of the operation.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time.
        String filename, playlistId;
        long maxAge;
        PlaylistStatus newStatus;

        if(intent != null) {
            String action = intent.getAction();

            if(ACTION_LOAD_PLAYLIST.equals(action)) {
                newStatus = PlaylistStatus.LOADING;
                setStatus(newStatus);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours, used only when the extra is absent.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any one of three marks counts as a cancel: the service flag, this loader, or
                    // an expander still held from an earlier expand.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        newStatus = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(newStatus);
                        broadcastError(filename, null);

                    } else {
                        // Null covers STALE, NOT_FOUND, ERROR_LOADING and a failed open;
                        // EXTRA_STATUS carries the status that was set.
                        if(playlist == null) {
                            Intent result = new Intent();
                            result.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(result);

                        } else {
                            if(playlist != null) {
                                AudioService.onPlaylistLoaded(playlist);
                                Intent result = new Intent();
                                result.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                result.addCategory(Intent.CATEGORY_DEFAULT);

                                // Assigned before the broadcast, so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                result.putExtra(EXTRA_FILENAME, filename);
                                result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(result);
                            }
                        }
                    }
                    return;
                }

                // Reached only when the filename extra is missing or empty.
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
                broadcastError(filename, null);
                return;
            }

            if(ACTION_EXPAND_PLAYLIST.equals(action)) {
                newStatus = PlaylistStatus.EXPANDING;
                setStatus(newStatus);

                Resources rsrcs;
                // Expands whatever playlist is current; if there is none, ERROR_EXPANDING is
                // broadcast with no filename or id.
                Playlist expanded, playlist = currentPlaylist;
                boolean saveExpanded = false;

                if(playlist != null) {
                    playlistId = playlist.id;

                    // All four ids default to 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; the caller must
                    // supply each one.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, so saving is still attempted and
                    // savePlaylist reports ERROR_SAVING.
                    if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                        saveExpanded = true;

                    expanded = null;

                    if(cancelled) {
                        newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(newStatus);
                        broadcastError(null, playlist.id);
                        return;

                    } else if(playlist != null) {
                        rsrcs = getResources();

                        if(rsrcs != null) {
                            // Kept in a field so a cancel arriving in onStartCommand can reach it
                            // during expand().
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if(expander != null) {
                                String[] filenames = rsrcs.getStringArray(filesResId);
                                String[] titles = rsrcs.getStringArray(titlesResId);
                                String[] descs = rsrcs.getStringArray(descsResId);
                                String[] types = rsrcs.getStringArray(typesResId);
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.ownerClassName = playlist.ownerClassName;
                                // expand() runs synchronously on this thread and yields null when
                                // nothing was produced.
                                expanded = expander.expand(filenames, titles, descs, types).build();
                            }
                        }
                    }

                    // Checked before the null test, so a cancelled expand is reported as
                    // CANCELLED_EXPANDING, not as an error.
                    if(expander != null && expander.isCancelled()) {
                        newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(newStatus);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if(expanded != null) {
                        newStatus = PlaylistStatus.EXPANDED;
                        setStatus(newStatus);
                        // AudioService is notified before currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(expanded);

                    } else {
                        newStatus = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(newStatus);

                        broadcastError(null, playlistId);
                        return;
                    }

                    if(expanded != null) {
                        Intent result = new Intent();
                        result.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expanded;
                        result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(result);
                    }

                    // The save runs on the same thread, so status moves from EXPANDED to SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveExpanded) {
                        savePlaylist(expanded, filename);
                    }

                } else {
                    newStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(newStatus);

                    broadcastError(null, null);
                    return;
                }
                return;
            }

            if(ACTION_SAVE_PLAYLIST.equals(action)) {
                newStatus = PlaylistStatus.SAVING;
                setStatus(newStatus);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }

            // Cancel intents still reach this queue after onStartCommand has acted on them;
            // nothing more is done here.
            if(ACTION_CANCEL.equals(action)) {
                // specifics of canceling are handled in onStartCommand()
            }
        }
    }  // onHandleIntent()

    /**
     * Broadcasts an error so the activites and UI can display output
     * and stop all operations that depend upon the playlist data.
     * @param filename filename that was being loaded, can be null
     * @param playlistId if a playlist was active, can be null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(getActionPrefix() + "broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);

        // Callers set status before calling, so EXTRA_STATUS names the failure.
        result.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            result.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(result);
    }  // broadcastError()

    /**
     * Check if this is a cancel command, and if so
     * set the cancelled flag, stop the current loader or expander
     * immediately and stop the service.
     * @param intent intent for the class to process.
     * @param flags passed to the superclass.
     * @param startId passed to the superclass.
     * @return the result of the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Stopping the service ends the worker, so intents that are queued but not yet
                // handled are dropped.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }  // onStartCommand()

}  // class Radio83039_PlaylistManager
