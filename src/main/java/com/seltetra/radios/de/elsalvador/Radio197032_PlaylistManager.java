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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio197032_PlaylistManager extends IntentService {

    /**
     * The previously loaded playlist.
     */
    private static Playlist loadedPlaylist;

    /**
     * The current playlist loader object
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The current playlist expander object
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Flag used to determine if processing of the current intent should be cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Broadcast manager object
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The current status of the last requested action. Initialize it
     * as {@link PlaylistStatus#UNKNOWN}
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService passes this name to its worker thread and handles queued intents one at a
     * time, in the order they arrive.
     */
    public Radio197032_PlaylistManager() {
        super("Radio197032_PlaylistManager");
    }

    /**
     * @param context appropriate context to use for constructing the this service
     * @param filename the filename to use for loading the playlist
     * @return the intent to pass to {@code context.startService()}
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
        // accepted whatever its timestamp.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio197032_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Call this method to load a new playlist by filename
     *
     * @param filename the filename to use for loading the playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // pass along a new loader to be used for loading the playlist
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled from another
        // thread while readFile runs. The result is null when the read is cancelled, fails, is
        // stale or throws.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
            try {
                // Taken before reading, so age is measured from the moment the load began.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled sets no status here, so the stored status stays as
                // the caller left it. One that failed without throwing sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = (currentTime - loader.timestamp);
                    // A max age of 0 or less accepts any timestamp. Otherwise a future timestamp
                    // (negative age) or one older than the limit is stale. For example, a limit of
                    // 86,400,000 ms and an age of 90,000,000 ms gives STALE and a null result.
                    if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        currentStatus = PlaylistStatus.FRESH;
                        setStatus(currentStatus);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other I/O errors.
                currentStatus = PlaylistStatus.NOT_FOUND;
                setStatus(currentStatus);
            } catch (IOException e) {
                e.printStackTrace();
                currentStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(currentStatus);
            }
        }
        return playlist;
    }

    /**
     * Returns the current status of the playlist request
     * @param contextWrapper the {@link ContextWrapper} to use for obtaining shared
     *                       preferences
     * @return the current status of the playlist request
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when nothing has been stored yet. A stored string that matches no constant
        // name makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the value written by setStatus, so other components can query the last status even
        // when the service is not running.
        SharedPreferences shared = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (shared != null) {
            if (shared.contains(STATUS_KEY))
                status = PlaylistStatus.valueOf(shared.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // The static action constants below are built from this during class initialization.
        return "com.seltetra.radios.de.elsalvador.Radio197032.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips writing and leads straight to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field. onDestroy leaves it uncancelled while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);

                // Returns early on success, so the error path below runs only for bad arguments or
                // an IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status and the persisted copy in step. commit() writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences shared = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status last given to setStatus, so callers set the error status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * returns a reference to the previously loaded playlist
     * @return the previously loaded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the service context can only be used after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is not marked cancelled, so a write in progress is left to run.
        // In other states a reading or writing loader is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * static utility method which returns true if the stored status says that this
     * intent service is expanding, or false otherwise
     *
     * @param contextWrapper wrapper to use for obtaining shared prefetences
     * @return true if this intent service is in the middle of expanding
     * or false otherwise
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * static utility method which returns true if the stored status says that this
     * intent service is loading or expanding, or false otherwise.
     *
     * @return true if this intent service is in the middle of loading or expanding
     * or false otherwise
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Expanding also counts as loading.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * @return true if this intent service is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours (86,400,000 ms) when the extra is absent. createLoadIntent
                // always supplies 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 24*60*60*1000);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked after loadPlaylist returns. A cancel overrides whatever status the load
                // set, and receivers get ERROR instead of LOADED or NOT_LOADED.
                if (cancelled || ((loader != null) && loader.isCancelled())
                              || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        AudioService.onPlaylistLoaded(playlist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so receivers that call getLoadedPlaylist see
                        // the new playlist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // when expanding use the previously loaded playlist; stop
                // paying attention to the rest of this incoming intent if it is null.
                boolean save = false;
                // Expands only the playlist held by a previous load, expand or setLoadedPlaylist.
                // With none, ERROR_EXPANDING is broadcast.
                Playlist sourcePlaylist = loadedPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    Resources resources = getResources();
                    // Each id must name a string-array resource; the default 0 names none.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // save after expanding if requested, unless the filename is empty
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before expansion is reported before any expander is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        expanded = null;
                        return;
                    } else if (sourcePlaylist != null) {
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it during
                            // expand. Metadata from the loaded playlist is copied onto it first.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                // The four arrays go to expand side by side, in this order.
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.description = sourcePlaylist.description;
                                expander.source = sourcePlaylist.source;
                                expander.ownerClassName = sourcePlaylist.ownerClassName;
                                Playlist.PlaylistExpander result = expander.expand(files, titles, descriptions, trackTypes);
                                expanded = result.build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A cancel that arrives during expand is caught here and takes precedence over any
                // result.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. The field is replaced with it
                    // below.
                    AudioService.onPlaylistExpanded(expanded);

                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (expanded != null) {
                        // Later EXPAND and SAVE requests work on the expanded playlist.
                        loadedPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first
                    // and then SAVED or ERROR.
                    if (save) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no loaded playlist, savePlaylist moves this on to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist savePlaylist = loadedPlaylist;
                savePlaylist(savePlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand(). Do nothing.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. This lets CANCEL reach
     * work already running on the worker thread, and onHandleIntent later treats CANCEL as a
     * no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // immediately cancel anything previous that's in progress by
                // setting the global cancel flag to true and calling super.
                // Note that the base implementation of onStartCommand() gets called
                // below either way, even when cancelling.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf() without a start id stops the service, and onDestroy then cancels the
                // loader and expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Name of the shared preferences holding the status
     */
    private static final String PREFERENCES_NAME =
            "com.seltetra.radios.de.elsalvador.Radio197032.PlaylistManager";

    /**
     * Shared preferences key of the status
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Broadcast intent: Playlist has been loaded
     */
    static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast intent: Playlist has NOT been loaded.
     */
    static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast intent: Playlist saving has completed successfully
     */
    static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast intent: Playlist expanding has completed
     */
    static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast intent: Error detected while handling intent
     */
    static final String ACTION_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * Primary action: load a playlist by filename. After the playlist is loaded broadcast
     * either a ACTION_PLAYLIST_LOADED or ACTION_PLAYLIST_NOT_LOADED intent depending on result.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    /**
     * Primary action: expand a playlist that was previously loaded, broadcast
     * ACTION_PLAYLIST_EXPANDED after expanding finishes.
     */
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    /**
     * Primary action: save a playlist previously loaded or expanded
     */
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    /**
     * Primary action: cancel pending or in progress loading or expanding operations.
     * Intents with this as their action are handled by
     * {@link #onStartCommand(android.content.Intent, int, int)}, not by
     * {@link #onHandleIntent(android.content.Intent)}
     */
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Extra field: filename
     */
    private final static String EXTRA_FILENAME =
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";

    /**
     * Extra field: id of array holding the file entries
     */
    private final static String EXTRA_FILES_RES_ID =
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra field: id of array holding the title entries
     */
    private final static String EXTRA_TITLES_RES_ID =
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra field: id of array holding the description entries
     */
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra field: id of array holding the track type entries
     */
    private final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra field: suggested maximum age of the file
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra field: the name of the status of the request whose result was broadcast.
     */
    public static final String EXTRA_STATUS =
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";

    /**
     * Extra field: playlist ID.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra field: whether the playlist should be saved after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
