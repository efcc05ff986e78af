/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Load reads a file through Playlist.PlaylistLoader,
 * can reject data older than a maximum age, and hands the result to AudioService and the static
 * loadedPlaylist. Expand builds a new playlist from four string-array resources plus the loaded
 * playlist's metadata, replaces loadedPlaylist, and can then save it. Every status change is
 * written to private SharedPreferences, so the static helpers can check progress from other
 * components without a service instance. A cancel intent is handled on the main thread in
 * onStartCommand, which flags the loader or expander in use and stops the service.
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
 * An {@link IntentService} subclass for handling various playlist actions.
 */
public class Radio83045_PlaylistManager extends IntentService {
    // actions
    private static final String ACTION_PREFIX_ = "com.seltetra.radios.de.elsalvador.Radio83045.PlaylistManager.";
    /**
     * Action strings are built from the shared prefix and matched exactly in onHandleIntent and
     * onStartCommand; an intent with any other action does nothing.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX_ + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX_ + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX_ + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX_ + "action.CANCEL";

    // broadcast
    private static final String BROADCAST_PREFIX_ = ACTION_PREFIX_ + "broadcast.";
    /**
     * Result broadcasts go only through LocalBroadcastManager, so only receivers registered in
     * this app's process get them, and their filters must accept CATEGORY_DEFAULT as well as the
     * action.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX_ + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX_ + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX_ + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX_ + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX_ + "ERROR";

    // info
    private static final String EXTRA_PREFIX_ = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";
    /**
     * Extra keys use their own prefix, separate from the action prefix; the max age is read as a
     * long and the resource ids as ints.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX_ + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX_ + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX_ + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_ + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX_ + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX_ + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX_ + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX_ + "TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX_ + "SAVE_AFTER_EXPANDING";

    /**
     * Shared by every instance and by the static accessors; each successful load or expand
     * replaces it, and expand and save read it, so an expand or save sent before any load finds
     * null and fails.
     */
    static private Playlist loadedPlaylist = null;

    // only the loadedPlaylist is static
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand and onDestroy; volatile lets the cancel path see the object currently in
     * use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent and never cleared, so once set, every later load or expand handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Lets other components build or match action strings without access to the private constants.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX_;
    }

    /**
     * Returns the playlist, or null when the load was cancelled, invalid, stale, missing or
     * failed. A cancelled load leaves the status as the caller set it. A
     * maxAgeMilliSeconds of zero or less skips the age check.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not add to
                // the computed age.
                long curTime = System.currentTimeMillis();
                loader.load(this, fileName);
                // A load that was cancelled but did not fail sets no status here; onHandleIntent
                // then sees loader.isCancelled and records CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or not valid
                    playlist = null;
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (maxAgeMilliSeconds <= 0) {
                    // don't check age
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    // check data age
                    long ageMillis = curTime - loader.timestamp;
                    // A negative age means the stored timestamp is later than the clock, and it is
                    // treated as stale like data past the limit. Example: with a max of 86400000
                    // and a timestamp 90000000 ms earlier, the age is 90000000, so STALE.
                    if (ageMillis < 0L || ageMillis > maxAgeMilliSeconds) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast;
     * otherwise it wraps the playlist in a new loader, writes it, and on success broadcasts
     * PLAYLIST_SAVED with the name.
     */
    private void savePlaylist(Playlist playlist, String fileOrResName) {
        if (playlist == null || (fileOrResName == null) || "".equals(fileOrResName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileOrResName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the saving loader in the shared field while the status is SAVING makes
            // onDestroy leave it alone instead of marking it cancelled mid-write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileOrResName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileOrResName);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileOrResName, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory status for broadcasts and also stores its name with commit, which writes
     * synchronously, so a readStatus call on another thread sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio83045.PlaylistManager",
                MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the current status name, so callers set the status first; the
     * file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileOrResName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileOrResName != null) {
            intent.putExtra(EXTRA_FILENAME, fileOrResName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as no age check; an intent without this
     * extra gets the one-day default read in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileOrResName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio83045_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileOrResName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. The stored text only comes from setStatus
     * through name(), which valueOf maps back; any other text would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.seltetra.radios.de.elsalvador.Radio83045.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the stored status, not the instance field, so they work from any
     * component that has a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * IntentService takes this name for its worker thread.
     */
    public Radio83045_PlaylistManager() {
        super("Radio83045_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onCreate runs before any intent is delivered, and both
        // onHandleIntent and the broadcast helpers use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left to finish; a pending or running load or expand is
        // cancelled when the service is destroyed, for example after a cancel intent calls
        // stopSelf.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents one at a time on its worker thread, so these branches
        // never overlap each other, only onStartCommand and onDestroy on the main thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the name is checked, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String fileOrResName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age defaults to 86400000 ms, one day.
                long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileOrResName == null || "".equals(fileOrResName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileOrResName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileOrResName, maxAgeMilliSeconds);
                    // The cancel check comes before the null check because a cancelled load also
                    // returns null and must report CANCELLED_LOADING, not PLAYLIST_NOT_LOADED. The
                    // expander field may still hold the one from an earlier expand in this
                    // instance.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileOrResName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            AudioService.onPlaylistLoaded(playlist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is assigned before the broadcast is sent, so
                            // receivers of PLAYLIST_LOADED can read it through getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileOrResName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status sent here is NOT_FOUND, STALE or ERROR_LOADING as set by
                        // loadPlaylist, which lets receivers tell a missing file from old or
                        // unreadable data.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileOrResName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once into a local, so a setLoadedPlaylist call
                // during expansion cannot change the source partway through.
                final Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist playlist = null;
                    final String playlistId = currentPlaylist.id;
                    Resources resources = null;
                    // all resIds default to zero
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a name other than empty; a null name
                    // passes this test and then ends in savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(playlistFileName))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if ((resources = getResources()) != null) {
                        // The expander takes its id and name from the current playlist and copies
                        // its description, category, source, image and owner class, so only the
                        // track lists come from the resource arrays.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] paths = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = currentPlaylist.description;
                            expander.category = currentPlaylist.category;
                            expander.source = currentPlaylist.source;
                            expander.image = currentPlaylist.image;
                            expander.ownerClassName = currentPlaylist.ownerClassName;
                            playlist = expander.expand(paths, titles, descriptions, trackTypes).build();
                        }
                    }
                    // The expander can be cancelled from the main thread while it expands; that
                    // case is checked before the null result so it reports CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // On success the status becomes EXPANDED, AudioService is told,
                        // loadedPlaylist is replaced before the broadcast, and only then does the
                        // optional save run, moving the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, playlistFileName);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before savePlaylist, so even an invalid request reads as saving
                // until savePlaylist replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String fileOrResName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileOrResName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel can
        // reach the loader or expander that onHandleIntent is using on the worker thread. The
        // cancel intent still goes to super and is later handled in onHandleIntent as a no-op.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state field directly, while the
                    // expander is stopped through its cancel method.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which checks the loader and expander again and
                // cancels any still pending or running, except a loader in use while the status is
                // SAVING.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
