/*
 * An IntentService that loads, expands and saves one playlist held in memory, and reports each
 * step through a stored status and local broadcasts. Requests arrive as intents and onHandleIntent
 * runs LOAD, EXPAND and SAVE one after another on a worker thread, while CANCEL is also caught in
 * onStartCommand so it can flag work already running. setStatus writes each status to private
 * SharedPreferences, so the static query methods can read it from other components. A loaded or
 * expanded playlist becomes the static current playlist, which EXPAND and SAVE then work on, so
 * one must be loaded or set first.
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
 * onStartCommand runs on the main thread, while onHandleIntent runs queued intents one at a time
 * on the worker thread, so the volatile fields below are shared between the two threads.
 */
public class Radio83036_PlaylistManager extends IntentService {

    // prefix shared by the actions and broadcasts of this service
    private static final String PREFIX = "com.seltetra.radios.de.elsalvador.Radio83036.PlaylistManager.";

    // actions this IntentService can perform, e.g. ACTION_LOAD
    private static final String ACTION_BASE = PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    /**
     * Unlike the other actions, this one takes effect in onStartCommand before it is queued, so it
     * can reach a load or expand already in progress.
     */
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
    // parameters sent with request to service for loading/saving playlists
    private static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
    /**
     * Read with a default of 86400000 (24 * 60 * 60 * 1000, one day) when absent, while
     * createLoadIntent sends 0, which turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three hold ids of string array resources, read with a default of 0 when
     * absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";

    // actions broadcast by service for clients to receive
    private static final String ACTION_BROADCAST_BASE = PREFIX + "broadcast.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS and EXTRA_FILENAME so clients can tell why the load gave no playlist.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
    /**
     * Carries the current status, plus the filename and playlist id only when they are not null.
     */
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_BASE + "ERROR";
    // parameter sent in broadcast to clients
    private static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";

    // location where status of service is stored
    private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio83036.PlaylistManager";
    /**
     * The value is the enum constant's name, which readStatus turns back with valueOf.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it and onDestroy on the main thread reads it;
     * broadcastError also sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never reset, so it affects every later LOAD and
     * EXPAND handled by this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced on each load or save, so a cancel marks the loader of the current request.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    // currently, the service only allows one playlist at a time
    private static Playlist currentPlaylist;

    // clients can ask for the current playlist rather than reloading it or expanding it again
    static Playlist getCurrentPlaylist() {
        // Static, so it outlives a single service instance and is shared with clients without any
        // locking.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio83036_PlaylistManager.currentPlaylist = playlist;
    }

    // some functions asked for by clients:

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // These checks read the stored status rather than the instance field, so they need no
        // running service but only show the last status written.
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus detectedStatus = PlaylistStatus.UNKNOWN;

        // A key that was never written gives UNKNOWN; stored values come from setStatus, so they
        // match enum constant names.
        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREFS_KEY_STATUS)) {
                detectedStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return detectedStatus;
    }

    public Radio83036_PlaylistManager() {
        // The name given to the worker thread.
        super("Radio83036_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed straight to super.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag catches a cancel that arrives before the loader or expander exists,
                // since onHandleIntent checks it after loading and before expanding.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // super.onStartCommand still queues this intent afterwards, which reaches the
                // empty CANCEL branch of onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // prefix shared by all our action and broadcast constants
    public static String getActionPrefix() {
        return PREFIX;
    }

    // clients can create an intent to load a playlist
    static Intent createLoadIntent(Context context, String filename) {
        // The returned intent still has to be started by the caller, for example with
        // startService.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio83036_PlaylistManager.class);

        // playlist to load
        intent.putExtra(EXTRA_FILENAME, filename);

        // maximum age, 0 or less means it never expires
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // load the playlist from a local file
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in the field so onStartCommand and onDestroy can mark this loader cancelled while
        // it works.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Taken before loading, so the age is measured from when the request began rather than
            // from when reading ended.
            final long startTimestamp = System.currentTimeMillis();
            loader.load(this, filename);
            // On cancel the status is left as LOADING, and onHandleIntent then sets
            // CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist; // null
            }
            final long fileTimestamp = loader.timestamp;
            // Example: start at 1,000,000 ms and file at 400,000 ms give an age of 600,000 ms,
            // which with a max age of 500,000 ms is STALE, while a max age of 0 skips the check.
            long age = startTimestamp - fileTimestamp;
            // a file dated in the future counts as stale too
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist; // null
            }
            // read the playlist file
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // save the playlist to a local file
    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input sends the error broadcast with the filename even when it is null or empty;
        // broadcastError then leaves out a null one.
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING stops onDestroy from cancelling the loader while the file is written.
        setStatus(PlaylistStatus.SAVING);
        // A loader built around the playlist does the writing, and it replaces the loader kept
        // from any earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            final Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            // The saved broadcast carries only the filename, not the playlist id.
            broadcastManager.sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {

        // The field copy is what onDestroy and broadcastError read.
        this.status = status;

        // save status also to prefs so that clients can know about it
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(PREFS_KEY_STATUS, status.name());

        // commit writes at once and blocks, which is fine on the worker thread and means a client
        // reading right after sees the new value.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current field, so callers run setStatus before this to send the matching
        // reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // cancel unfinished work, unless a save is in progress
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending()
                || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled whatever the status, including during a save that follows an
        // expand.
        if (expander != null
                && (expander.isPending()
                || expander.isRunning())) {

            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so even a bad request passes through LOADING to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // cancelled while loading
                if (cancelled
                        || (loader != null
                        && loader.isCancelled()
                        || (expander != null
                        && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // tell clients whether the playlist was loaded
                if (playlist != null) {
                    if (playlist != null) {
                        // AudioService hears of the playlist first, and currentPlaylist is set
                        // before the broadcast goes out, so a receiver calling getCurrentPlaylist
                        // sees the new one.
                        AudioService.onPlaylistLoaded(playlist);
                        final Intent bcIntent = new Intent();
                        bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                } else {
                    final Intent bcIntent = new Intent();
                    bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING.
                    bcIntent.putExtra(EXTRA_STATUS, status.name());
                    bcIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcIntent);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // The source is the static current playlist, so a LOAD or setCurrentPlaylist must
                // come first.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // the playlist currently held in memory is expanded
                final Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the error broadcasts after expanding can still name the playlist.
                final String playlistId = source.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename is ruled out here; a null one reaches savePlaylist, which
                // reports ERROR_SAVING.
                final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                        && !"".equals(filename);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {
                    // we need the resources for the arrays of track information!
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(source.id, source.name);
                        if (expander != null) {
                            // The four arrays are parallel track data passed together to expand.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] track_types = resources.getStringArray(trackTypesResId);

                            // expand the stored playlist into its tracks
                            expander.source = source.source;
                            expander.image = source.image;
                            expander.description = source.description;
                            expander.category = source.category;
                            expander.ownerClassName = source.ownerClassName;

                            // expand takes the arrays and build gives the finished playlist.
                            playlist = expander.expand(files, titles, descriptions, track_types).build();
                        }
                    }
                }
                if (expander != null) {
                    // A cancel during expansion drops the result, even if a playlist was built.
                    if (expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                if (playlist != null) {
                        // EXPANDED is set before notifying; a later save moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                    // notify clients about expanded playlist
                    if (playlist != null) {
                        final Intent bcIntent = new Intent();
                        bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source as the current one, so a later
                        // SAVE writes the expanded form.
                        currentPlaylist = playlist;
                        bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or turns it into ERROR_SAVING when there is no
                // current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel handled in onStartCommand()
                return;
            }
        }
    }
}
