/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request first writes a PlaylistStatus
 * both to a volatile field and to private SharedPreferences, so the static readStatus and is*
 * helpers can answer from any component. A loaded or expanded playlist is passed to AudioService
 * and stored in the static currentPlaylist, which later EXPAND and SAVE requests read, so a LOAD
 * has to succeed before either has a playlist to work on. CANCEL is acted on in onStartCommand, on
 * the main thread, instead of waiting in the queue.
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

public class Radio197095_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio197095.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The status is kept in this preferences file under PREFS_STATUS as the enum's name(), which
     * readStatus turns back into a PlaylistStatus with valueOf.
     */
    private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio197095.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Set in onCreate, which runs before any onHandleIntent call; LocalBroadcastManager keeps
     * every broadcast inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, which is why this flag and the two job fields below are volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the running job so that onStartCommand and onDestroy can reach it from another thread
     * and cancel it; savePlaylist reuses this field for writing too.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so it outlives each service instance: an IntentService stops itself once its queue is
     * empty, yet a later EXPAND or SAVE still finds the last loaded or expanded playlist here.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last value given to setStatus; broadcastError and the NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //required by Android
    public Radio197095_PlaylistManager() {
        super("Radio197095_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD request for this service. A max age of 0 turns the age check in
     * loadPlaylist off, so a saved playlist of any age is accepted, whereas a LOAD intent without
     * this extra gets a 24-hour limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio197095_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Exposes the prefix that every action and broadcast name in this class starts with.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, or the loader ends done or
     * failed; in that last case a failure sets ERROR_LOADING, otherwise the status is left as the
     * caller set it.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader per call; onStartCommand and onDestroy cancel whichever loader this field
        // holds at that moment.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent loading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is now minus the saved timestamp. Example: now 90,000,000 and timestamp
                    // 10,000,000 give 80,000,000 ms, inside the default 86,400,000 ms, so FRESH; a
                    // timestamp later than now gives a negative age, which is STALE unless
                    // maxAgeMillis is 0 or less.
                    long playlistTime = now - loader.timestamp;
                    if (maxAgeMillis <= 0L
                            || (playlistTime >= 0L && playlistTime <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; setStatus stores enum names, so valueOf
     * gets a known name back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Fails with ERROR_SAVING and an error broadcast when there is no playlist or no file name;
     * otherwise it wraps the playlist in a new loader, writes it, and on success sends
     * PLAYLIST_SAVED carrying the file name.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While the status is SAVING, onDestroy leaves the loader alone, so stopping the
            // service does not cut a write short.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the write so that broadcastError, which callers run right after,
        // sends this new status.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the current status name, so receivers can tell a missing,
     * cancelled or failed request apart; filename and playlist ID are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they give an answer from outside
     * the service even when no instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the status is SAVING the loader is left to finish; otherwise a loader that is still
        // loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            // interrupt loading
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // interrupt expanding
        if (expander != null) {
            // An expander that is running or pending is cancelled regardless of the status.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Each branch sets a status first, so readStatus reflects the job while it runs.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;
                // A missing extra means a 24-hour limit: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A missing or empty name fails at once with ERROR_LOADING and never creates a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel that arrived during the load, through the flag or a job's own
                    // state, takes priority over the result, and any loaded playlist is dropped.
                    if (cancelled || loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // AudioService gets the playlist before currentPlaylist is replaced
                            // and the LOADED broadcast goes out with its ID.
                            AudioService.onPlaylistLoaded(playlist);
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio197095_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // A null result covers stale, not-found and read-error cases; the status
                        // loadPlaylist set goes along as EXTRA_STATUS so receivers can tell which.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever currentPlaylist holds; with none it fails with
                // ERROR_EXPANDING and no IDs in the broadcast.
                Playlist playlist = Radio197095_PlaylistManager.getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // All four array IDs must be supplied: a missing extra becomes 0, which is not
                    // a valid resource ID, so getStringArray would throw
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a non-empty name; a null name passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is created with the current playlist's ID and title and
                            // takes its ownerClassName.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            expander.ownerClassName = playlist.ownerClassName;
                            if (expander != null) {
                                // get arrays
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // copy source settings from the current playlist
                                // Copied so the expanded entries resolve against the same source
                                // and cache as the current playlist.

                                // expand playlist
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions,
                                                trackTypes).build();
                            }

                        }
                    }
                    // A cancel raised while expanding discards the result; the error broadcast
                    // names the original playlist's ID.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        // replace current playlist with expandedPlaylist
                        setStatus(PlaylistStatus.EXPANDED);
                        // Same order as a load: AudioService first, then currentPlaylist and the
                        // EXPANDED broadcast, then the optional save, which therefore writes the
                        // expanded playlist.
                        AudioService
                                .onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio197095_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // A null result without a cancel, including the case where no Resources
                        // object was available, ends as ERROR_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds; savePlaylist repeats the null and
                // empty-name checks and sets the final status.
                final Playlist playlist = Radio197095_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int,
     * int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An IntentService handles intents one by one on its worker, so a CANCEL queued behind a
        // running job would arrive too late; it is acted on here, on the main thread, as soon as
        // it is delivered.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // kill loader
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                // kill expander
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats these interrupts for any job still
            // active.
            stopSelf();
        }
        // super still queues the CANCEL intent, so it also reaches onHandleIntent, where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
