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
 * IntentService runs LOAD, EXPAND and SAVE one at a time on its worker thread. Status is mirrored
 * into SharedPreferences so the static queries work from any ContextWrapper without a service
 * instance.
 */
public class Radio197031_PlaylistManager extends IntentService {
    /** Volatile PlaylistStatus value to avoid multi-thread issues */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Local Broadcast Manager */
    private LocalBroadcastManager broadcastManager;

    /** The current Playlist object */
    private static Playlist currentPlaylist;


    /** The PlaylistLoader object (if any) that's currently loading or saving a playlist */
    private volatile Playlist.PlaylistLoader loader;

    /** The PlaylistExpander object (if any) that's currently expanding a playlist */
    private volatile Playlist.PlaylistExpander expander;

    /** Has this IntentService been cancelled? */
    private volatile boolean cancelled;

    /** <p>Create a new PlaylistManager IntentService.</p> */
    public Radio197031_PlaylistManager() {
        // This name is given to the worker thread.
        super("Radio197031_PlaylistManager");
    }

    /**
     * <p>Create an Intent to pass to PlaylistManager's OnHandleIntent() to
     * load a playlist.</p>
     *
     * @param ctx - The Context to associate with the returned Intent.
     * @param fileName - File name for the playlist.
     *
     * @return An Intent to pass to PlaylistManager's OnHandleIntent() to
     * load a playlist.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.action.LOAD", null,
                ctx, Radio197031_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns the age check off, so this intent accepts a playlist file of any
        // age.
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * <p>Load the playlist with the specified file name using a new
     * PlaylistLoader.</p>
     *
     * @param fileName - The file name of the playlist to load.
     * @param maxAgeMillis - The maximum allowable age of the playlist in milliseconds.
     * Ignored if 0 or negative.
     *
     * @return a <code>Playlist</code> object constructed from an input file,
     * or null if something went wrong, loading was cancelled or the playlist is too old.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        /* Construct the PlaylistLoader instance */
        this.loader = new Playlist.PlaylistLoader();

        /* Try to load the playlist */
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // now is taken before the load starts, so time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // When the loader reports cancelled, this method writes no status; a failed load
                // is stored as ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = (now - this.loader.timestamp);
                    // A negative age, meaning lastModified is after now, is stale unless the check
                    // is off. Example: maxAge 86400000 and a file 90000000 ms old gives STALE and
                    // a null result.
                    if (maxAgeMillis <= 0 || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!this.loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        /* Return the playlist, whether it's been loaded or not */
        return playlist;
    }

    /**
     * <p>Get the PlaylistStatus from shared preferences.</p>
     *
     * @param ctx - The Context to get the PlaylistStatus from.
     *
     * @return The PlaylistStatus obtained from shared preferences, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one in setStatus.
        SharedPreferences sp = ctx.getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            // A stored name that no longer matches a PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            if (sp.contains("STATUS"))
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * <p>Get the prefix of this service's action and broadcast names.</p>
     *
     * @return The prefix of this service's action and broadcast names.
     */
    public static String getActionPrefix() {
        // Actions and broadcasts use this prefix; extra keys use a different one.
        return "com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.";
    }

    /**
     * <p>Set the current Playlist</p>
     * @param playlist - The Playlist to set the current Playlist to.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * <p>Save the specified Playlist to the specified filename.</p>
     * @param playlist - The playlist to save.
     * @param fileName - The PlaylistManager file name to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null fileName is broadcast without a FILENAME extra.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING must hold while the loader saves, because onDestroy checks it before cancelling
        // the loader.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) return;
        try {
            this.loader.save(this, fileName);
            // SAVED is stored before the broadcast so receivers reading readStatus see it.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast that playlist was saved successfully
            Intent bcast = new Intent();
            bcast.setAction("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            bcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(bcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * <p>Set the status of the playlist and store it in shared preferences.</p>
     * @param newStatus - The new PlaylistStatus value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first; commit() then writes synchronously, so the stored value is
        // current before any broadcast that follows.
        status = newStatus;
        SharedPreferences sp = getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", newStatus.name());
                e.commit();
            }
        }
    }

    /**
     * <p>Broadcasts a list of error-related parameters</p>
     * @param fileName - The file name (may be null);
     * @param playlistId - The playlist ID (may be null).
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is read from the field, so callers must call setStatus before broadcastError.
        bcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) bcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null) bcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(bcast);
    }

    /**
     * <p>Return the current Playlist</p>
     *
     * @return The current Playlist, or null if there is none.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * <p>Is a playlist currently being expanded?</p>
     *
     * @return If true, the playlist is currently being expanded. Otherwise,
     * it is not being expanded.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // These checks read the persisted status, not the field of a running instance.
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * <p>Is a playlist currently being loaded or expanded?</p>
     *
     * @return If true, the playlist is currently being loaded or expanded.
     * Otherwise, it is not being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * <p>Is a playlist currently being saved or expanded?</p>
     *
     * @return If true, the playlist is currently being saved or expanded.
     * Otherwise, it is not being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

// OVERRIDABLE METHODS

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class depends on broadcastManager being set here.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING so that destroying the service does not
        // abandon a save in progress.
        if (this.status != PlaylistStatus.SAVING &&
            (this.loader != null) &&
            (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((this.expander != null) &&
            (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        // super runs last, after the running loader and expander have been flagged.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            /* Get the action that was requested for this Intent */
            String action = intent.getAction();

            // Now do something... based on the Intent's action
            if ("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename check so isLoading is true for the whole
                // handling.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours. This default applies only when the extra is absent, not
                // to intents from createLoadIntent.
                long maxAgeMillis = intent.getLongExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was read.
                if (this.cancelled ||
                    (this.loader != null && this.loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        AudioService.onPlaylistLoaded(playlist);
                        // Broadcast that playlist was loaded successfully
                        Intent bcast = new Intent();
                        bcast.setAction("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is updated before the broadcast so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        bcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
                        bcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(bcast);
                    }
                } else {
                    // Broadcast that playlist was not loaded successfully
                    Intent bcast = new Intent();
                    bcast.setAction("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    bcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
                    bcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(bcast);
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // EXPAND works on the static currentPlaylist, so a LOAD or setCurrentPlaylist must
                // come first.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // The resource ids default to 0, and getStringArray(0) throws
                // Resources.NotFoundException, so all four extras are required.
                int filesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
                // A null fileName passes this check, and savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAgain = (!"".equals(fileName)
                        && intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            this.expander.title = playlist.title;
                            this.expander.description = playlist.description;
                            this.expander.ownerClassName = playlist.ownerClassName;
                            expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation of the expander takes priority over an expanded result.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        // Broadcast that playlist was expanded successfully
                        Intent bcast = new Intent();
                        bcast.setAction("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist before the broadcast goes
                        // out.
                        currentPlaylist = expanded;
                        bcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(bcast);
                    }
                    // Saving happens after the EXPANDED broadcast, so status moves on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAgain) savePlaylist(expanded, fileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.action.SAVE".equals(action)) {
                // A null currentPlaylist makes savePlaylist report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME"));
            } else if ("com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, on the main thread, because onHandleIntent is busy with the
        // current job and would only see CANCEL after that job ends.
        if (intent != null && "com.seltetra.radios.de.elsalvador.Radio197031.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            // Nothing in this class resets cancelled, so any LOAD or EXPAND this instance handles
            // afterwards reports cancellation.
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (this.expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id stops the service even if other intents are still
            // queued.
            stopSelf();
        }
        // The CANCEL intent is still queued through super, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
