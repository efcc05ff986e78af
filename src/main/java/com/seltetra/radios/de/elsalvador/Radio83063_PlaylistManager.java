/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome to AudioService and through in-app broadcasts. Every step records
 * a PlaylistStatus both in memory and in private shared preferences, and the static readStatus
 * helpers let other components query it without binding to the service. A load stores its result
 * in the static loadedPlaylist. Expand and save both work on that stored playlist, so a load or a
 * setLoadedPlaylist call must come before them. A cancel intent is handled on the main thread
 * while the worker may still be busy, so the fields it touches are volatile.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists in the background
 * and reports the results through local broadcasts.
 */
public class Radio83063_PlaylistManager extends IntentService {

    /**
     * onHandleIntent routes on these action strings; ACTION_CANCEL is acted on in onStartCommand
     * before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.action.CANCEL";

    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * app's process get them; each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ERROR =
            "com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_LOADED =
            "com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED =
            "com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED =
            "com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED =
            "com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extras are read with typed getters, so EXTRA_MAX_AGE_MILLIS must be put as a long and the
     * resource-ID extras as ints.
     */
    private static final String EXTRA_FILENAME =
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RESID =
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID =
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID =
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID =
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLIS =
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() as it is at the moment the broadcast is built.
     */
    private static final String EXTRA_PLAYLIST_STATUS =
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";

    /**
     * setStatus and readStatus share this preferences file and the single KEY_STATUS entry, so
     * only the latest status is kept.
     */
    private static final String PREFS_NAME =
            "com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager";
    /**
     * The preferences name followed by a dot, exposed to other classes through getKeyPrefix.
     */
    private static final String KEY_PREFIX =
            "com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager" + '.';
    private static final String KEY_STATUS = "STATUS";
    public static String getKeyPrefix() { return KEY_PREFIX; }

    /**
     * Set in onCreate; every broadcast below depends on it, so none can be sent before onCreate
     * has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The fields below are volatile because onStartCommand and onDestroy run on the main thread
     * and change or cancel them while the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last persisted status so the broadcast extras can read it without touching
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared by later LOAD, EXPAND and
     * SAVE intents.
     */
    private static Playlist loadedPlaylist;
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    public Radio83063_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Radio83063_PlaylistManager");
    }

    /**
     * Creates an intent that loads the given playlist file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent targets this class explicitly. A max age of 0 makes loadPlaylist accept the
        // file whatever its age; without the extra, onHandleIntent falls back to 24 hours.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio83063_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null when the file is cancelled, failed, stale, missing or unreadable. A cancel
        // returns without setting a status, so LOADING stays persisted; a failure sets
        // ERROR_LOADING.
        boolean fileLoaded;
        // Kept in a field so that a cancel from onStartCommand or onDestroy can reach the loader
        // while load runs.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return null;
        }
        PlaylistStatus fileStatus = null;
        try {
            // The clock is read before the file is read, so time spent loading does not count
            // toward the age. For example, timestamp 1000, now 5000 and max age 3000 give age
            // 4000, which is stale.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            Playlist playlist;
            // A failed load is routed down the same early-return path as a cancel.
            boolean loadCancelled = playlistFile.isCancelled() || playlistFile.hasFailed();
            if (!loadCancelled) {
                // A negative age, from a timestamp later than now, fails the age >= 0 test and
                // counts as STALE when the max age is positive.
                long age = now - playlistFile.timestamp;
                // a max age of zero or less accepts the file whatever its age
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    fileLoaded = true;
                }
                else {
                    fileStatus = PlaylistStatus.STALE;
                    fileLoaded = false;
                }
            } else {
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            if (fileLoaded) {
                // FRESH is persisted here. The caller stores the result in loadedPlaylist and
                // tells AudioService.
                playlist = playlistFile.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            } else {
                setStatus(fileStatus);
                return null;
            }
        } catch (FileNotFoundException e) {
            fileStatus = PlaylistStatus.NOT_FOUND;
            fileLoaded = false;
        } catch (IOException e) {
            e.printStackTrace();
            fileStatus = PlaylistStatus.ERROR_LOADING;
            fileLoaded = false;
        }
        // Reached only from the catch blocks, so fileStatus here is NOT_FOUND or ERROR_LOADING.
        if (!fileLoaded) {
            setStatus(fileStatus);
        }
        return null;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise SAVING is persisted before the loader exists, so onDestroy leaves this
     * save alone.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the shared field means a later cancel targets this save rather than an earlier
        // load.
        playlistFile = new Playlist.PlaylistLoader(pl);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            // SAVED is persisted before the broadcast, and the broadcast carries the filename so
            // receivers can tell saves apart.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Gives UNKNOWN when the preferences object is null or no status was ever written. A stored
     * name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences p = contextWrapper.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (p != null) {
            if (p.contains(KEY_STATUS)) {
                result = PlaylistStatus.valueOf(
                        p.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * These helpers read the persisted value, so they show the last setStatus from any service
     * instance. A cancelled load leaves LOADING stored, and isLoadingOrExpanding then keeps
     * returning true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the playlist file's work unless a save is in progress,
        // and stop any running expansion.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isLoading() || playlistFile.isSaving()) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // An expander that is neither pending nor running is left alone.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so an empty filename moves
                // the status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filefilename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 hours in milliseconds
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24L * 60L * 60L * 1000L);
                if (filefilename == null || "".equals(filefilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filefilename, null);
                    return;
                }
                Playlist loadedPl = loadPlaylist(filefilename, maxAge);
                // This check runs after loadPlaylist and overrides whatever status it stored. The
                // service cancel flag, a cancelled loader or a cancelled expander each give
                // CANCELLED_LOADING.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                || (expander != null && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filefilename, null);
                    return;
                }
                if (loadedPl != null) {
                    if (loadedPl != null) {
                        // AudioService is told first, then the static field is updated, then the
                        // broadcast goes out with both filename and playlist id.
                        AudioService.onPlaylistLoaded(loadedPl);
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(loadedPl);
                        msg.putExtra(EXTRA_FILENAME, filefilename);
                        msg.putExtra(EXTRA_PLAYLIST_ID, loadedPl.id);
                        broadcastManager.sendBroadcast(msg);
                    }
                    return;
                }
                // A null result that was not a cancel ends here. The status extra, for example
                // STALE, NOT_FOUND or ERROR_LOADING, tells receivers why the load failed.
                Intent msg = new Intent();
                msg.setAction(BROADCAST_NOT_LOADED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                msg.putExtra(EXTRA_FILENAME, filefilename);
                broadcastManager.sendBroadcast(msg);
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist pl = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works only on the statically stored playlist. Without an earlier load
                // or setLoadedPlaylist it ends with ERROR_EXPANDING.
                pl = loadedPlaylist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // the playlist being expanded; pl later holds the expanded result
                Playlist playlistAtEntry = pl;
                String playlistIdAtEntry = pl.id;

                // Missing resource-ID extras default to 0, which is not a valid resource, so
                // getStringArray would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                String filefilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Save-after-expanding is ignored only for an empty filename. A null filename
                // still reads the flag, and savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(filefilename)) {
                    saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                }
                else if (pl != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander gets the id and name of the loaded playlist, so the
                        // expanded playlist keeps its identity.
                        expander = new Playlist.PlaylistExpander(pl.id,
                                                                   pl.name);
                        if (expander == null) {
                            pl = null;
                        } else {
                            // The four arrays are passed to expand in this order: files, titles,
                            // descriptions, track types.
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // copy the current playlist's settings to the expander
                            expander.repeatMode = pl.repeatMode;
                            expander.shuffleMode = pl.shuffleMode;
                            expander.ownerClassName = pl.ownerClassName;
                            // pl now holds the built expanded playlist instead of the loaded one.
                            pl = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                    else {
                        pl = null;
                    }
                }
                else {
                    pl = null;
                }

                // A cancel during expansion discards the result. The error broadcast uses the id
                // captured at entry.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdAtEntry);
                    return;
                }

                // EXPANDED is persisted before AudioService and receivers hear of the result.
                if (pl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded result, not the playlist as it was at entry.
                    AudioService.onPlaylistExpanded(pl);
                    if (pl != null) {
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_EXPANDED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the static playlist means a later ACTION_SAVE writes the
                        // expanded version.
                        setLoadedPlaylist(pl);
                        msg.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(msg);
                    }

                    // The save runs in the same intent and overwrites EXPANDED with SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(pl, filefilename);
                    }
                    return;                    
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdAtEntry);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is written here and again in savePlaylist. With no loaded playlist,
                // savePlaylist replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filefilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getLoadedPlaylist(), filefilename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Updates the in-memory field first, then writes with commit, which is synchronous, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences p = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(KEY_STATUS, newStatus.name());
                e.commit();
            }
        }
        return;
    }

    /**
     * The status extra is read when the error is sent, so each caller sets the status before
     * calling this. A null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so this flag and the cancel calls reach work
            // the worker thread is busy with.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels any loader or expander
                // that is still active.
                stopSelf();
            }
        }

        // The cancel intent is still queued by IntentService, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static setter used after successful loads and expansions; other classes can also call it to
     * seed a playlist for EXPAND or SAVE.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

}
