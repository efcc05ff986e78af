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
 * IntentService, so intents are handled one at a time on a single worker thread. Status is
 * persisted in shared preferences so other components can query it through readStatus without a
 * live instance.
 */
public class Radio89275_PlaylistManager extends IntentService {
    /** An action value for using with startService(), {@see LOAD_PLAYLIST_ACTION_NAME}. */
    private static final String LOAD_PLAYLIST_ACTION_NAME = "com.seltetra.radios.de.elsalvador.Radio89275.PlaylistManager.action.LOAD";

    /** An action value for using with startService(), {@see EXPAND_PLAYLIST_ACTION_NAME}. */
    private static final String EXPAND_PLAYLIST_ACTION_NAME = "com.seltetra.radios.de.elsalvador.Radio89275.PlaylistManager.action.EXPAND";

    /** An action value for using with startService(), {@see SAVE_PLAYLIST_ACTION_NAME}. */
    private static final String SAVE_PLAYLIST_ACTION_NAME = "com.seltetra.radios.de.elsalvador.Radio89275.PlaylistManager.action.SAVE";

    /** An action value for using with startService(), {@see CANCEL_PLAYLIST_ACTION_NAME}. */
    private static final String CANCEL_PLAYLIST_ACTION_NAME = "com.seltetra.radios.de.elsalvador.Radio89275.PlaylistManager.action.CANCEL";

    /**
     * The name for this class's preferences, where information for this class is remembered across
     * service instances (invocations).
     */
    private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio89275.PlaylistManager";

    /** The name of the status parameter used in filling the class's preferences. */
    private static final String STATUS_PREF_NAME = "STATUS";

    /** The name of the PlaylistStatus extra parameter when sending notifications on broadcast intents. */
    public static final String STATUS_EXTRA_NAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";

    /** The name of the action parameter used to pass a filename to this service's onHandleIntent method. */
    public static final String FILENAME_EXTRA_NAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";

    /** Name of the extra parameter used to pass a maximum age for the loaded playlist. */
    public static final String MAX_AGE_EXTRA_NAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Name of the extra parameter used to pass a playlist ID. */
    public static final String PLAYLIST_ID_EXTRA_NAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";

    /** Name of the extra parameter used to pass the id of a resource holding filenames for tracks. */
    public static final String FILES_RES_ID_EXTRA_NAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";

    /** Name of the extra parameter used to pass the id of a resource holding titles for tracks. */
    public static final String TITLES_RES_ID_EXTRA_NAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";

    /** Name of the extra parameter used to pass the id of a resource holding descriptions for tracks. */
    public static final String DESCRIPTIONS_RES_ID_EXTRA_NAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Name of the extra parameter used to pass the id of a resource holding track types for tracks. */
    public static final String TRACK_TYPES_RES_ID_EXTRA_NAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Name of the boolean extra parameter telling whether to save the playlist immediately after expanding. */
    public static final String SAVE_AFTER_EXPANDING_EXTRA_NAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** The default maximum playlist age in milliseconds (1 day). */
    public static final long DEFAULT_MAX_PLAYLIST_AGE = 86400000L;

    /** The constant identifying the broadcast fired when the playlist is being loaded and notifying the load failed. */
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_NAME = "com.seltetra.radios.de.elsalvador.Radio89275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** The constant identifying the broadcast fired when the playlist is loaded successfully and ready to be used. */
    public static final String PLAYLIST_LOADED_BROADCAST_NAME = "com.seltetra.radios.de.elsalvador.Radio89275.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** The constant identifying the broadcast fired when the playlist is expanded and ready to be used. */
    public static final String PLAYLIST_EXPANDED_BROADCAST_NAME = "com.seltetra.radios.de.elsalvador.Radio89275.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** The constant identifying the broadcast fired when the playlist is saved and ready to be used. */
    public static final String PLAYLIST_SAVED_BROADCAST_NAME = "com.seltetra.radios.de.elsalvador.Radio89275.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** The constant identifying the broadcast fired when there was an error loading, expanding or saving the playlist. */
    public static final String PLAYLIST_ERROR_BROADCAST_NAME = "com.seltetra.radios.de.elsalvador.Radio89275.PlaylistManager.broadcast.ERROR";

    /**
     * Static so a loaded or expanded playlist outlives this service instance and stays reachable
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last value written by setStatus; broadcasts read this field, not the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset, so it holds for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;

    /** Support lib broadcast manager we FIRE from here. */
    private LocalBroadcastManager broadcastManager;

    public Radio89275_PlaylistManager() {
        super("Radio89275_PlaylistManager");
    }

    /**
     * Shared prefix of the action and broadcast names above.
     */
    public static String getActionPrefix() {
        return "com.seltetra.radios.de.elsalvador.Radio89275.PlaylistManager.";
    }

    /** Convenience method for creating an intent to start a LOAD action. */
    static Intent buildLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(LOAD_PLAYLIST_ACTION_NAME, null, context, Radio89275_PlaylistManager.class);
        i.putExtra(FILENAME_EXTRA_NAME, filename);
        // 0 overrides the one-day default read in onHandleIntent; loadPlaylist treats any maxAge
        // <= 0 as "accept any age".
        i.putExtra(MAX_AGE_EXTRA_NAME, 0L); // 0 -> no age limit
        return i;
    }

    /** Convenience method for getting the currentPlaylist. */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /** Convenience method for setting the currentPlaylist. */
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    /** Convenience method for getting the playlist manager status from the current shared preferences. */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                Radio89275_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_PREF_NAME)) {
                String preference = settings.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant, so renaming a constant breaks reading values stored
                // earlier.
                result = PlaylistStatus.valueOf(preference);
            }
        }
        return result;
    }

    /** Returns true if there is an expand operation in progress. */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status rather than an instance field, so this works from any
        // ContextWrapper.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if there is a load/expand operation in progress.
     * Also returns true if, at this moment, we're expanding a playlist.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as both loading and saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if there is a save/expand operation in progress.
     * Also returns true if, at this moment, we're expanding a playlist.
     */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // start up the broadcast manager we fire messages from
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise an active read or write is marked
        // cancelled so the loader can stop.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called in response to an incoming intent.  We're going to expect extras with a
     * filename to load a playlist from, and expand or save it a playlist.
     * @param intent The intent with filename information we are to process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION_NAME.equals(action)) {
                // LOADING is persisted before reading, so isLoading is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                // get the filename from the intent we were invoked with, and the load params
                final String filename = intent.getStringExtra(FILENAME_EXTRA_NAME);
                // A missing extra means a one-day limit; buildLoadIntent always sends 0, so its
                // loads have no limit.
                final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA_NAME, DEFAULT_MAX_PLAYLIST_AGE);
                // bail if we don't have a file name to use to load the playlist from
                if (filename != null && !"".equals(filename)) {
                    // try and load an existing playlist from storage
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // were we cancelled, or did we get a playlist?
                    if (cancelled || loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        // Cancellation is checked before the result, so a playlist read before the
                        // cancel arrived is discarded and never published.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        // we loaded a playlist, fire an event letting any listeners know it's ready to be used
                        if (loadedPlaylist != null) {
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                            final Intent fireIntent = new Intent();
                            fireIntent.setAction(PLAYLIST_LOADED_BROADCAST_NAME);
                            fireIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // make the playlist available while it is broadcast (here and in listeners)
                            Radio89275_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                            fireIntent.putExtra(FILENAME_EXTRA_NAME, filename);
                            fireIntent.putExtra(PLAYLIST_ID_EXTRA_NAME, loadedPlaylist.id);
                            // The playlist is stored before sending, so receivers fetch it via
                            // getCurrentPlaylist; only its id travels in the intent.
                            this.broadcastManager.sendBroadcast(fireIntent);
                        } // fired the load successful message
                    } else {
                        // we were unable to load a playlist; don't change status since we want it preserved from loadPlaylist
                        final Intent fireIntent = new Intent();
                        fireIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_NAME);
                        fireIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        fireIntent.putExtra(STATUS_EXTRA_NAME, this.status.name());
                        fireIntent.putExtra(FILENAME_EXTRA_NAME, filename);
                        this.broadcastManager.sendBroadcast(fireIntent);
                    } // fired the not-loaded message
                } else {
                    // Reached for a null or empty filename.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } // if there was a filename from which to load the playlist
            } else if (EXPAND_PLAYLIST_ACTION_NAME.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load or setCurrentPlaylist;
                // with none, the error broadcast carries no id.
                Playlist theCurrentPlaylist = Radio89275_PlaylistManager.currentPlaylist;
                // make sure we have a current playlist before we can do any expanding work
                if (theCurrentPlaylist != null) {
                    String playlistId = theCurrentPlaylist.id;
                    // we want to expand the audio array, but that means we need a few bits
                    // check the current playlist, and get arrays of metadata for the audio it will hold
                    // we also check to see if it's supposed to be saved right away
                    final int filesArrayResId = intent.getIntExtra(FILES_RES_ID_EXTRA_NAME, 0);
                    final int titlesArrayResId = intent.getIntExtra(TITLES_RES_ID_EXTRA_NAME, 0);
                    final int descsArrayResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_NAME, 0);
                    final int typesArrayResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_NAME, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA_NAME);
                    // Saving needs both a non-empty filename and the flag. A null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_NAME, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    } else if (theCurrentPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // A fresh expander per intent, so a CANCEL in onStartCommand reaches
                            // the one currently working.
                            this.expander = new Playlist.PlaylistExpander(theCurrentPlaylist.id, theCurrentPlaylist.title);
                            if (this.expander != null) {
                                // get arrays of data that the expander uses to create the audio items
                                String[] files = resources.getStringArray(filesArrayResId);
                                String[] titles = resources.getStringArray(titlesArrayResId);
                                String[] descs = resources.getStringArray(descsArrayResId);
                                String[] types = resources.getStringArray(typesArrayResId);
                                // Metadata not taken by the constructor is copied across before
                                // expanding.
                                this.expander.description = theCurrentPlaylist.description;
                                this.expander.imageUrl = theCurrentPlaylist.imageUrl;
                                this.expander.ownerClassName = theCurrentPlaylist.ownerClassName;
                                expandedPlaylist = this.expander.expand(files, titles, descs, types).build();
                            } // if we had a playlist expander to do our work
                        } // if we got the app resources
                    } // if we have an input playlist
                    // examine the result and fire the right kind of broadcast or state change
                    if (this.expander != null && this.expander.isCancelled()) {
                        // cancelled during expanding
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Cancellation is checked before the result, so an expansion finished just
                        // before the cancel is dropped.
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // we were able to expand the playlist, set the status and broadcast a message with information
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // ready to send the notification that the expanded playlist is ready for use
                        if (expandedPlaylist != null) {
                            final Intent fireIntent = new Intent();
                            fireIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_NAME);
                            fireIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // make the playlist available while it is broadcast (here and in listeners)
                            Radio89275_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            fireIntent.putExtra(PLAYLIST_ID_EXTRA_NAME, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(fireIntent);
                        } // fired the create successful message
                        // if we were asked to, save the expanded playlist right away
                        if (save) {
                            // Runs within this same intent. Status moves EXPANDED, then SAVING,
                            // then SAVED or ERROR_SAVING, and the save broadcast follows the
                            // expanded one.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // we were unable to expand a playlist, set the status accordingly
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST_ACTION_NAME.equals(action)) {
                // The playlist saved is whatever is current when this intent is handled, not when
                // it was queued.
                this.setStatus(PlaylistStatus.SAVING);
                // get the filename argument from the intent
                final String filename = intent.getStringExtra(FILENAME_EXTRA_NAME);
                // try and serialize the current playlist
                savePlaylist(Radio89275_PlaylistManager.currentPlaylist, filename);
            } else if (CANCEL_PLAYLIST_ACTION_NAME.equals(action)) {
                // cancelling is handled in onStartCommand
            } // if it's a load intent or a cancel intent
        } // if a non-null intent
    } // onHandleIntent

    /**
     * Called from onHandleIntent to run a load operation.
     * @param filename -- The name of the file to look for serialized playlist in.
     * @param maxAge -- If the playlist is older than this age (in milliseconds) the playlist will be ignored (load returns null).
     * @return The loaded playlist, or null if it could not be loaded or was too old.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stays null on cancellation, loader failure, a stale file or an exception.
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Age is measured from the start of the read. Example: a file stamped 30 minutes
                // earlier gives 1,800,000 ms, within the 86,400,000 ms default, so it loads.
                final long start = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    // cancelled or problem: do not load it
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // get the age, and if not too old, the playlist
                    long elapsedSinceCreated = start - this.loader.timestamp;
                    // A negative elapsed time (timestamp in the future) is rejected unless maxAge
                    // <= 0, which accepts any age.
                    if (maxAge <= 0L || (elapsedSinceCreated >= 0L && elapsedSinceCreated <= maxAge)) {
                        result = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        // we had a playlist, but it was too old or dated in the future
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfX) {
                // A missing file is reported as NOT_FOUND, kept apart from other read errors.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioX) {
                ioX.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(final Playlist PlaylistToBeSaved, final String filename) {
        // No write is attempted for a null playlist or a null or empty filename.
        if (PlaylistToBeSaved == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing loader with a writer lets a CANCEL intent reach the write; onDestroy
            // leaves it alone while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(PlaylistToBeSaved);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    // SAVED is set only after writeTo returns without throwing.
                    this.setStatus(PlaylistStatus.SAVED);
                    // we saved the playlist, fire an event letting any listeners know it's done
                    final Intent fireIntent = new Intent();
                    fireIntent.setAction(PLAYLIST_SAVED_BROADCAST_NAME);
                    fireIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    fireIntent.putExtra(FILENAME_EXTRA_NAME, filename);
                    this.broadcastManager.sendBroadcast(fireIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    /** Writes the current status to our shared preferences. */
    private void setStatus(final PlaylistStatus value) {
        // The field is set first because broadcastError and the not-loaded broadcast read it.
        this.status = value;
        final Context context = this;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_NAME, this.status.name());
                // commit writes synchronously, so the status is on disk before the next step on
                // the worker thread.
                editor.commit();
            } // if we got the shared prefs editor
        } // if we got the shared prefs reference
    } // setStatus

    /** Notifies clients that an error has occurred. */
    private void broadcastError(final String filename, final String errorPlaylistId) {
        // The status extra is the one just set, so callers must call setStatus before this.
        final Intent fireIntent = new Intent();
        fireIntent.setAction(PLAYLIST_ERROR_BROADCAST_NAME);
        fireIntent.addCategory(Intent.CATEGORY_DEFAULT);
        fireIntent.putExtra(STATUS_EXTRA_NAME, this.status.name());
        // Null values are left out rather than put as null extras.
        if (filename != null) {
            fireIntent.putExtra(FILENAME_EXTRA_NAME, filename);
        }
        if (errorPlaylistId != null) {
            fireIntent.putExtra(PLAYLIST_ID_EXTRA_NAME, errorPlaylistId);
        }
        this.broadcastManager.sendBroadcast(fireIntent);
    } // broadcastError

    /**
     * Runs on the main thread when startService is called, before the intent is queued, so a
     * cancel reaches work already in progress instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_PLAYLIST_ACTION_NAME.equals(action)) { // if we want to cancel the load/cancel operation
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping destroys the service, so intents still waiting in the queue are not
                // handled.
                stopSelf();
            }
        }
        // CANCEL intents are queued too; onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId); // (the superclass queues the intent for onHandleIntent)
    }
} // class Radio89275_PlaylistManager
