/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, driven by
 * intents whose action names start with getActionPrefix(). Each step records a PlaylistStatus in
 * the status field and in shared preferences under "STATUS", so other components can poll progress
 * through readStatus and the is… helpers without binding. Outcomes go out as local broadcasts. A
 * successful LOAD or EXPAND stores its playlist in the static loadedPlaylist, which EXPAND and
 * SAVE then read, so a load has to come before them. CANCEL is caught in onStartCommand on the
 * caller's thread, so it can interrupt work that is already running on the worker.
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
 * Asynchronous background service for managing playlists.
 */
public class Radio197099_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance. It is written by a successful LOAD or
     * EXPAND and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    /**
     * In-memory copy of the last persisted status. It is volatile because onDestroy and
     * onStartCommand read it on the main thread while onHandleIntent writes it on the worker;
     * broadcastError also copies it into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so onStartCommand and onDestroy always act on the most
     * recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset here, so once it is set, later LOAD and EXPAND
     * requests handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates the Playlist Manager service.
     */
    public Radio197099_PlaylistManager() {
        super("Radio197099_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this service. MAX_AGE_MILLISECS is 0, and loadPlaylist
     * treats any value <= 0 as "accept any age", so a stored playlist loaded this way is never
     * reported as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio197099_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Null until a load or expansion has succeeded or setCurrentPlaylist has been called.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns a playlist only when the load succeeds and is fresh enough, and sets FRESH in that
     * case. Otherwise it returns null with the status left as STALE, NOT_FOUND or ERROR_LOADING,
     * or still LOADING if the load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading started.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load leaves the status as LOADING; onHandleIntent reports it. A
                // failed load sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: currentTime 90,000,000 and timestamp 3,600,000 give an age of
                    // 86,400,000, which the one-day default accepts because the bound is
                    // inclusive; one millisecond older is STALE. A timestamp in the future gives a
                    // negative age, which counts as stale unless the maximum age is <= 0.
                    long age = currentTime - loader.timestamp;

                    if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
                        playlist = loader.createPlaylist(this);

                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);

                        // Returns early so no playlist is built and STALE stays as the final
                        // status.
                        return null;
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be told apart from other read failures.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();

                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Determines if the playlist is currently being expanded.
     *
     * @param context Context of the app.
     * @return True if the playlist is currently being expanded, false
     * otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value, so the answer reflects the last updateStatus from any service
        // instance, not only one that is still running.
        return readStatus(context).equals(PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if the playlist is currently being loaded or expanded.
     *
     * @param context Context of the app.
     * @return True if the playlist is currently being loaded or expanded, false
     * otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING));
    }

    /**
     * Determines if the playlist is currently being saved or expanded.
     *
     * @param context Context of the app.
     * @return True if the playlist is currently being saved or expanded, false
     * otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING));
    }

    /**
     * Reads the last persisted status from the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name is the action prefix without its trailing dot, the same name
        // that updateStatus writes to.
        SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * On success it ends in SAVED and a PLAYLIST_SAVED broadcast. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        try {
            if (playlist != null && filename != null && !"".equals(filename)) {
                updateStatus(PlaylistStatus.SAVING);

                // Replacing the loader means a later CANCEL or onDestroy sees this save loader
                // rather than the earlier load loader.
                loader = new Playlist.PlaylistLoader(playlist);

                if (loader == null) {
                    return;
                }

                loader.save(this, filename);

                updateStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();

                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(intent);

                // Returning here keeps the success path from reaching the error reporting below.
                return;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the prefix used by all the actions for the Playlist Manager for
     * this station.
     *
     * @return Prefix used by all actions for this station's Playlist Manager.
     */
    public static String getActionPrefix() {
        // Action names are built by appending "action.LOAD", "action.EXPAND", "action.SAVE" or
        // "action.CANCEL", and broadcast names by appending "broadcast.…", so senders and
        // receivers must use this same prefix.
        return "com.seltetra.radios.de.elsalvador.Radio197099.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Uses commit() rather than apply(), so the value is on disk before the worker moves on and a
     * readStatus call made right afterwards sees it.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers run updateStatus before this, and every
     * caller does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here so it exists before the first onHandleIntent runs, since every result path
        // broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked CANCELLED, but nothing is changed while the status
        // is SAVING. An active expander is cancelled too.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the default is one day (86,400,000 ms);
                // createLoadIntent always supplies 0 instead.
                long maxAgeMilliSecs = intent.getLongExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) (1000 /* 1 second */ * 60 /* 1 minute */ * 60 /* 1 hour */ * 24 /* 1 day */));

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Cancellation can come from the flag or from loader or expander states that
                // onStartCommand sets on the main thread while this load was running.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            // AudioService is told about the playlist before the static field is
                            // replaced and before listeners get the broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                            Intent broadcast = new Intent();

                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            loadedPlaylist = playlist;

                            broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    }

                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcast = new Intent();

                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Passes on the status that loadPlaylist left, so receivers can tell a stale
                    // file from a missing or unreadable one.
                    broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcast);

                    return;
                }

                // Reached only when the load was cancelled, whatever loadPlaylist returned.
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a concurrent setCurrentPlaylist cannot change which playlist is
                // expanded partway through.
                Playlist loadedCopy = loadedPlaylist;

                if (loadedCopy != null) {
                    final String playlistId = loadedCopy.id;
                    Playlist expandedPlaylist = null;
                    int filesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0x0);
                    int titlesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0x0);
                    int descsResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0x0);
                    int trackTypesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0x0);
                    boolean shouldSave = false;
                    String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");

                    // A null filename passes this check, so SAVE_AFTER_EXPANDING can still be
                    // honoured; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        shouldSave = intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedCopy.id);

                        return;
                    } else if (loadedCopy != null) {
                        String[] files = null;
                        String[] titles = null;
                        String[] descs = null;
                        String[] trackTypes = null;
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the loaded id and title, copies the
                            // remaining metadata fields, then combines the four resource arrays
                            // into the expanded playlist.
                            expander = new Playlist.PlaylistExpander(loadedCopy.id, loadedCopy.title);

                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descs = resources.getStringArray(descsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                expander.creator = loadedCopy.creator;
                                expander.image = loadedCopy.image;
                                expander.annotation = loadedCopy.annotation;
                                expander.info = loadedCopy.info;
                                expander.ownerClassName = loadedCopy.ownerClassName;

                                expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, because a CANCEL can arrive while expansion is
                    // running.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }

                    if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; loadedPlaylist is replaced only
                        // afterwards.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static field is replaced only after AudioService has received
                            // the expanded playlist.
                            loadedPlaylist = expandedPlaylist;

                            broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs after the PLAYLIST_EXPANDED broadcast, so a failed save
                        // reports ERROR_SAVING on its own without undoing the expansion.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                        return;
                    }

                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                // No playlist had been loaded, so the error carries neither a filename nor a
                // playlist id.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                // Saves whatever is currently in the static field; if nothing has been loaded,
                // savePlaylist gets null and reports ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so cancellation reaches a load
        // or expansion that is already running. The intent is still passed to super, so the worker
        // later handles it as a no-op.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop; the resulting onDestroy repeats the loader and expander
            // cancellation.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
