/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a named file through a
 * PlaylistLoader and rejects data older than an age limit. The result is kept in a static field
 * and passed to AudioService. An expand builds a new playlist from four string-array resources,
 * using the id, title and owner of that stored playlist, replaces it, and can then save it. Each
 * step records a PlaylistStatus both in a volatile field and in shared preferences, which the
 * static helpers read back. Cancel intents take effect in onStartCommand on the main thread by
 * flagging the running loader or expander.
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

public class Radio178042_PlaylistManager extends IntentService {
    /**
     * Extra keys are built by appending names such as FILENAME, MAX_AGE_MILLISECS or FILES_RES_ID
     * to this prefix at each use, so senders must build exactly the same strings.
     */
    private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";
    /**
     * Besides prefixing actions, this string without its trailing dot names the shared preferences
     * file that holds the recorded status.
     */
    private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio178042.PlaylistManager.";

    // Broadcast actions
    static final String BROADCAST_PREFIX = "com.seltetra.radios.de.elsalvador.Radio178042.PlaylistManager.broadcast.";
    static final String PLAYLIST_LOADED_STATUS = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_STATUS = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_STATUS = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_STATUS = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ERROR_STATUS = BROADCAST_PREFIX + "ERROR";

    // Extras
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Intent action
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Static, so the playlist outlives this service instance between intents; expand and save read
     * it through getLoadedPlaylist, and it is replaced by onPlaylistLoaded, onPlaylistExpanded and
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes and reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent; load checks it after loading finishes and expand checks it before
     * reading resources.
     */
    private volatile boolean cancelled;

    /** Creates an intent that loads the playlist from a named file.
     * @return Intent that can be used to start this service and load a playlist. */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent;
        intent = new Intent(ACTION_LOAD, null, context, Radio178042_PlaylistManager.class);
        intent.putExtra(Radio178042_PlaylistManager.EXTRA_PREFIX + "FILENAME", filename);
        // A maximum age of 0 disables the staleness check in loadPlaylist, which only tests age
        // when the limit is above zero; intents without this extra get the one-day default
        // instead.
        intent.putExtra(Radio178042_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Radio178042_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio178042_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so every broadcast helper called from the worker thread has it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Handled here rather than in onHandleIntent because queued intents run one after another,
        // so a cancel queued behind a running load would only be seen after that load ended. The
        // intent is still passed to super and later ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel any pending loads/expansions
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // The loader is left alone while SAVING because savePlaylist reuses the playlistLoader
            // field for the write in progress.
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // The expander is cancelled in every status, including while saving.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Load, expand or save a playlist in the service's worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // Not loading or expanding anything
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Loading playlist
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // The 86400000 ms default (24 hours) applies only when the extra is absent;
            // createLoadIntent always sends 0.
            final long maxAgeInMilliseconds = intent.getLongExtra(
                EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);

            // A null or empty filename skips loading and broadcasts ERROR with status
            // ERROR_LOADING; a null filename adds no FILENAME extra.
            if (filename != null && !"".equals(filename)) {
                // Load the playlist
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
                // Checked after the load returns, so a cancel during loading reports
                // CANCELLED_LOADING even when a playlist was produced. The expander check reads
                // whatever expander an earlier expand request left in the field.
                if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // When null, onPlaylistNotLoaded broadcasts whichever status loadPlaylist
                // recorded, such as STALE, NOT_FOUND or ERROR_LOADING.
                if (loadedPlaylist != null) {
                    // Loaded a playlist ok, tell any receivers about it
                    onPlaylistLoaded(filename, loadedPlaylist);
                }
                else {
                    // Playlist not loaded
                    onPlaylistNotLoaded(filename);
                }
            }
            else {
                // Empty filename
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // Expanding playlist
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist loadedPlaylist = getLoadedPlaylist();
            String playlistId = null;
            Playlist expandedPlaylist = null;
            if (loadedPlaylist != null) {
                playlistId = loadedPlaylist.id;

                // All four ids must be supplied; a missing extra leaves 0, which names no
                // resource, and getStringArray then throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
                    0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
                    0);
                final String expandedFilename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // A null filename still yields true when the flag is set, because "".equals(null)
                // is false; savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(expandedFilename) &&
                    intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));

                // Checked before reading resources, so a cancel that arrived earlier skips the
                // expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else if (loadedPlaylist != null) {
                    // Expand playlist
                    final Resources res = getResources();
                    if (res != null) {
                        // A new expander per request is published in the volatile field so
                        // onStartCommand and onDestroy can cancel it while expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                            loadedPlaylist.title);
                        playlistExpander.ownerClassName = loadedPlaylist.ownerClassName;
                        if (playlistExpander != null) {
                            // Read the string array resources
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Copy settings from the loaded playlist

                            // Expand loaded playlist
                            expandedPlaylist = playlistExpander.expand(files, titles,
                                descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expansion discards any built playlist and reports
                // CANCELLED_EXPANDING with the loaded playlist's id.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // Expand was ok, tell any receivers about it
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist. The static field
                    // is replaced with the expanded one only in the next call.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // This replaces the static loaded playlist, so a later save intent writes the
                    // expanded version.
                    onPlaylistExpanded(expandedPlaylist);
                    // Saving runs on the same worker thread after the EXPANDED broadcast, moving
                    // the status to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, expandedFilename);
                    }
                }
                else {
                    // Expansion failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                // No playlist was loaded
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saving playlist
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // Saves whatever the static field holds, loaded or expanded; when it is null,
            // savePlaylist broadcasts ERROR_SAVING.
            final Playlist loaded = getLoadedPlaylist();
            savePlaylist(loaded, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Loads a playlist from a filename.
     * @param filename Name of playlist file.
     * @param maxAgeInMilliseconds Maximum age of playlist data.
     * @return A playlist or null if playlist could not be retrieved.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        // Load the playlist from disk
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age compares the file's timestamp with
                // the moment the load started.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long elapsed = now - playlistLoader.timestamp;
                    // Example: timestamp 1,000 and now 90,000,000 give elapsed 89,999,000, above a
                    // limit of 86,400,000, so the result is STALE and null. A negative elapsed,
                    // meaning a timestamp in the future, is also stale.
                    if (maxAgeInMilliseconds > 0L && (elapsed < 0 || elapsed > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
                else if (playlistLoader.hasFailed()) {
                    // A load that was cancelled without failing sets no status here and returns
                    // null; onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the playlist to a file.
     * @param playlist Playlist to save.
     * @param filename New playlist filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Requires a playlist and a non-empty filename; otherwise control falls through to the
        // ERROR_SAVING broadcast below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Save the playlist
            setStatus(PlaylistStatus.SAVING);
            // Storing this loader in the shared field while status is SAVING is what keeps
            // onDestroy from cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                onPlaylistSaved(filename);
                // Returning here keeps the success path from reaching the error broadcast below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for invalid arguments or when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Handle playlist loading by sending a broadcast.
     * @param filename Playlist filename.
     * @param playlist Deserialized playlist.
     */
    private void onPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            // AudioService receives the playlist before the static field is updated and before
            // receivers hear about it.
            AudioService.onPlaylistLoaded(playlist);
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_STATUS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Remember loaded playlist
            loadedPlaylist = playlist;

            // Add extras needed by receiver
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            // Receivers get both the filename and the id of the playlist they can fetch through
            // getLoadedPlaylist.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            
            // LocalBroadcastManager delivers only to receivers registered in this process.
            localBroadcastManager.sendBroadcast(intent);
        }
    }

     /**
     * Handle playlist expansion by sending a broadcast.
     * @param playlist Expanded playlist.
     */
    private void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_STATUS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Remember expanded playlist
            loadedPlaylist = playlist;

            // Add extras needed by receiver
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handle playlist not loaded by sending a broadcast.
     * @param filename Playlist filename.
     */
    private void onPlaylistNotLoaded(String filename) {
        // Add extras needed by receiver
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_STATUS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale file from a missing or unreadable one.
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handle playlist being saved by sending a broadcast.
     * @param filename New playlist filename.
     */
    private void onPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_STATUS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handle an error in loading, expanding or saving by sending a broadcast.
     * @param filename Playlist filename or null.
     * @param playlistId Playlist ID or null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR_STATUS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can turn this name back into a constant with PlaylistStatus.valueOf.
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            // This key has the same value as EXTRA_PLAYLIST_ID, so receivers can read either
            // broadcast with one constant.
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Record the current status of this service.
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The preferences name must match the one in readStatus. commit writes synchronously, so
        // readStatus sees the new value as soon as this returns.
        final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * @param context used to get the prefs
     * @return The last recorded status of this service (UNKNOWN when no status is stored).
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException when the stored text matches no constant,
            // for example after a constant is renamed.
            return PlaylistStatus.valueOf(statusString);
        }
        return defaultValue;
    }

    /**
     * The returned prefix keeps its trailing dot, unlike the preferences name derived from it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Replacing this changes the playlist that later expand and save requests use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they report the last recorded step even when the
     * service is not running; a process stopped while LOADING keeps isLoadingOrExpanding true
     * until another status is written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
