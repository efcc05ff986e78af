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
 * An {@link IntentService} subclass for loading, expanding and saving the playlist.
 * <p>
 * Three operations are supported at present:
 * <ul>
 * <li> "com.seltetra.radios.de.elsalvador.Radio83053.PlaylistManager.action.LOAD"
 * <li> "com.seltetra.radios.de.elsalvador.Radio83053.PlaylistManager.action.SAVE"
 * <li> "com.seltetra.radios.de.elsalvador.Radio83053.PlaylistManager.action.EXPAND"
 * </ul>
 */
public class Radio83053_PlaylistManager extends IntentService {

    /**
     * Broadcast actions share this prefix, and getActionPrefix() exposes it so receivers can match
     * them.
     */
    private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio83053.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // name of the SharedPreferences file holding the status
    private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio83053.PlaylistManager";

    // constants for LOAD Actions
    private static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // constants for EXPAND Actions
    private static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // constants for both LOAD and SAVE Broadcast Receivers
    private static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";

    // constants for the SAVE Broadcast Receiver
    private static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";

    // broadcast message constants
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_SAVE_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // playlist status constants for saving state to SharedPreferences
    static final String PLAYLIST_STATUS_KEY = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. This is used only when a LOAD intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final int DEFAULT_MAX_PLAYLIST_AGE = 1000 * 60 * 60 * 24;    //millisecs * secs * mins * hours

    // members
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    // let's remember this
    /**
     * Static, so the playlist outlives this service instance. Receivers of PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED read it through getLoadedPlaylist().
     */
    private static Playlist loadedPlaylist = null;  // cache in memory

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expansion replaces the
     * cached playlist and may end with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PLAYLIST_STATUS_KEY)) {
                String tmp = settings.getString(PLAYLIST_STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name());
                PlaylistStatus runStatus = PlaylistStatus.valueOf(tmp);
                if (runStatus != null) {
                    status = runStatus;
                }
            }
        }
        return status;
    }

    /**
     * The name given to super is used for the IntentService worker thread.
     */
    public Radio83053_PlaylistManager() {
        super("Radio83053_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates the intent that starts this service to perform action Load with the given parameters. If
     * the service is already performing a task this action will be queued.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent retval = null;
        retval = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio83053_PlaylistManager.class);
        retval.putExtra(EXTRA_FILENAME, filename);
        // always get a fresh copy
        retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return retval;
    }

    /**
     * This is used for load, expand and save failures alike. Receivers tell them apart by
     * EXTRA_STATUS, so callers must set status first. Filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVE_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());  // status is already set when calling this method
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent to receivers in this app.
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist retval = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // only use the result if loading was neither cancelled nor failed
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of 0 or less accepts any timestamp. Otherwise, for example, a file
                    // stamped 2 hours ago (age 7,200,000) passes the one-day default. A negative
                    // age, meaning the timestamp is after now, gives STALE.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        retval = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retval;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        boolean gotError = false;
        // A null playlist (nothing cached yet), or a null or empty filename, ends in ERROR_SAVING
        // plus an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            gotError = true;
        } else {
            // Set before the loader exists, so onDestroy leaves this save running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                // Broadcasts the Intent to receivers in this app.
                broadcaster.sendBroadcast(broadcastIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                gotError = true;
            }
        }
        if (gotError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Status is kept in the field and in SharedPreferences, so the static isLoading, isSaving and
     * isExpanding checks can read it without this instance. commit() writes synchronously, so the
     * value is stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_STATUS_KEY,newStatus.name());
                ed.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return Radio83053_PlaylistManager.loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Radio83053_PlaylistManager.loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled. savePlaylist sets SAVING before it creates its loader,
        // and this check relies on that.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent
     *            the Intent to be processed, ignored if <b>null</b><br>
     * forming Intents:
     * <ul>
     * <li><i>intent with Intent.getAction() ==  ACTION_LOAD_PLAYLIST</i> must contain:
     * <ul>
     * <li> extra with key EXTRA_FILENAME and a valid filename for the playlist
     * <li> extra with key EXTRA_MAX_AGE_MILLISECS indicating the max age of the file in millisecs
     * </ul>
     * <li><i>intent with Intent.getAction() ==  ACTION_SAVE_PLAYLIST</i> must contain
     * <ul>
     * <li> extra with key EXTRA_FILENAME and a valid filename for the playlist
     * </ul>
     * <li><i>intent with Intent.getAction() ==  ACTION_EXPAND_PLAYLIST</i> must contain
     * <ul>
     * <li> extra with key EXTRA_FILES_RES_ID containing a file resource id
     * <li> extra with key EXTRA_TITLES_RES_ID containing a titles resource id
     * <li> extra with key EXTRA_DESCRIPTIONS_RES_ID containing a descriptions resource id
     * <li> extra with key EXTRA_TRACK_TYPES_RES_ID containing a tracktypes resource id
     * <li> extra with key EXTRA_FILENAME and a filename for saving the expanded playlist
     * <li> extra with key EXTRA_SAVE_AFTER_EXPANDING indicating whether or not the expanded playlist should be saved
     * </ul>
     * <li><i>intent with Intent.getAction() ==  ACTION_CANCEL</i> will cancel all pending async tasks ASAP
     * </ul>
     * @see IntentService#onHandleIntent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // load playlist from file
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_AGE);
                Playlist loadedPlaylist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename,maxAgeMilliSecs);
                    // Cancellation is checked only after loadPlaylist returns. Any of the flag,
                    // the loader or an expander being cancelled turns the result into
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                AudioService.onPlaylistLoaded(loadedPlaylist);
                                // The cache is set before the broadcast goes out, so receivers
                                // calling getLoadedPlaylist() get this playlist.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // store the loaded playlist
                                // the subscriber of the PLAYLIST_LOADED
                                // can get it from getLoadedPlaylist()
                                setLoadedPlaylist(loadedPlaylist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist
                                        .id);
                                // Broadcasts the Intent to receivers in this app.
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            // pass the filename that was not loaded
                            // in order to show it in the error message
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // EXTRA_STATUS tells receivers why nothing was loaded: NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on a playlist already in the static cache. With none, the
                // result is ERROR_EXPANDING.
                final Playlist playlistToExpand = getLoadedPlaylist();
                String playlistID = null;
                if (playlistToExpand != null) {
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tracktypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    playlistID = playlistToExpand.id;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null one does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean shouldSaveExpandedPlaylist = !"".equals(filename) ? intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            : false;
                    Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    } else {
                        expandedPlaylist = expandPlaylist(playlistToExpand,
                                files_res_id, titles_res_id, descriptions_res_id, tracktypes_res_id);
                    }
                    // An expander cancelled during expansion takes precedence over any result it
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        // The expanded playlist goes to AudioService, and the static cache is
                        // replaced by it.
                        setStatus(PlaylistStatus.EXPANDED);
                        // hands the expanded playlist over to the audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // notifies its subscribers to get the expanded playlist
                            // from the call to getLoadedPlaylist();
                            setLoadedPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist
                                    .id);
                            // Broadcasts the Intent to receivers in this app.
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers get that first
                        // and then PLAYLIST_SAVED or an error.
                        if (shouldSaveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently cached, whether it was loaded or expanded.
                final Playlist playlistToSave = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }
    
    /**
     * CANCEL is acted on here, on the main thread, because onHandleIntent runs intents one at a
     * time, and a cancel queued there would only run after the work it should stop. The fields set
     * here are volatile, so the worker thread sees them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent still goes to super and is queued; onHandleIntent then does nothing for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * expands a playlist on the worker thread of this service.
     * 
     * @param playlistToExpand
     *            the playlist item expand
     * 
     * @return the expanded playlist, or null if it could not be expanded
     */
    private Playlist expandPlaylist(Playlist playlistToExpand, int files_res_id, int titles_res_id,
            int descriptions_res_id, int tracktypes_res_id) {
        Resources r = null;
        String[] files = null;
        String[] titles = null;
        String[] descriptions = null;
        String[] tracktypes = null;

        final Playlist retval;
        if (playlistToExpand == null) {
            retval = null;
        } else {
            r = this.getResources();
            if (r == null) {
                return null;
            }
            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand
                    .name);
            expander.ownerClassName = playlistToExpand.ownerClassName;
            if (expander == null) {
                return null;
            }
            // A resource id of 0 is the default for a missing extra. It names no resource, so
            // getStringArray throws Resources.NotFoundException.
            files = r.getStringArray(files_res_id);
            titles = r.getStringArray(titles_res_id);
            descriptions = r.getStringArray(descriptions_res_id);
            tracktypes = r.getStringArray(tracktypes_res_id);
            Playlist.PlaylistExpander currentExpander = expander;
            Playlist expandedPlaylist = currentExpander.expand(files, titles, descriptions, tracktypes).build();
            retval = expandedPlaylist;
        }
        return retval;
    }

    
}
