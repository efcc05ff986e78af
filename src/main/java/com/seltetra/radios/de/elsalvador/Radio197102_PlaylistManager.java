/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread,
 * while CANCEL is caught earlier in onStartCommand on the main thread. The requests share the
 * static currentPlaylist: LOAD fills it, EXPAND reads it and replaces it with the expanded copy,
 * and SAVE writes it out. EXPAND and SAVE therefore need a prior LOAD or setCurrentPlaylist. Each
 * step records its PlaylistStatus in shared preferences through setStatus, so other components can
 * poll it with the static readStatus helpers. Outcomes go out as local broadcasts whose actions
 * start with the action prefix.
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
 * Loads, expands and saves the current {@link Playlist} in a background thread.
 * <br />
 * The current status is kept in shared preferences, and results are reported through
 * the static {@link Radio197102_PlaylistManager#currentPlaylist} and local broadcasts.
 * A running task is cancelled by starting this service with the CANCEL action.
 */
public class Radio197102_PlaylistManager extends IntentService {
    
    /**
     * Holds reference to the most recently loaded or expanded {@link Playlist}.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads or writes the playlist file.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expands the entries of the current playlist from resource arrays.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Sends the result broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Last status, also stored in shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set to <code>true</code> when a CANCEL action arrives in {@link #onStartCommand(Intent, int, int)}.
     */
    private volatile boolean cancelled;
    
    /**
     * Names the worker thread after this class.
     */
    public Radio197102_PlaylistManager() {
        super(Radio197102_PlaylistManager.class.getSimpleName());
    }

    /**
     * Preferences file holding the single "STATUS" key; setStatus writes it and readStatus reads
     * it, so both must use this name.
     */
    private static final String PREFS_FOR_RADIO197102 = "com.seltetra.radios.de.elsalvador.Radio197102.PlaylistManager";
    /**
     * Broadcast actions are this prefix plus a suffix such as "broadcast.ERROR". Extra keys use
     * the separate prefix below, which lacks the "Radio197102." segment, so action names and extra
     * keys are built differently.
     */
    private static final String ACTION_PREFIX_PLAYLISTMANAGER = "com.seltetra.radios.de.elsalvador.Radio197102.PlaylistManager.";
    private static final String EXTRA_PREFIX_PLAYLISTMANAGER = "com.seltetra.radios.de.elsalvador.PlaylistManager.";

    /**
     * Lets receivers build filters for the broadcasts sent here, e.g. this prefix plus
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX_PLAYLISTMANAGER;
    }

    private static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX_PLAYLISTMANAGER + "action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX_PLAYLISTMANAGER + "action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX_PLAYLISTMANAGER + "action.SAVE";
    private static final String ACTION_PLAYLIST_CANCEL = ACTION_PREFIX_PLAYLISTMANAGER + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX_PLAYLISTMANAGER + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX_PLAYLISTMANAGER + "extra.STATUS";
    /**
     * A value of zero or less turns off the freshness test in loadPlaylist; when the extra is
     * absent, LOAD uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX_PLAYLISTMANAGER + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_PLAYLISTMANAGER + "extra.PLAYLIST_ID";
    /**
     * Honoured by EXPAND only when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX_PLAYLISTMANAGER + "extra.SAVE_AFTER_EXPANDING";
    /**
     * These four extras carry resource ids of string arrays passed to the expander; a missing
     * extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX_PLAYLISTMANAGER + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX_PLAYLISTMANAGER + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX_PLAYLISTMANAGER + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX_PLAYLISTMANAGER + "extra.TRACK_TYPES_RES_ID";

    /**
     * Builds an intent that loads the given playlist file without an age limit.
     * @param context
     * @param filename
     * @return the LOAD intent for this service
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Radio197102_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age test, so any readable file is accepted
        // however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // onHandleIntent()
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                // LOADING is stored before any check, so isLoadingOrExpanding reports true as soon
                // as the worker takes the request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default 86,400,000 ms equals 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;

                // With a null filename, broadcastError omits the filename extra; with "" it sends
                // the empty string. In both cases no loader is created.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation takes precedence over a result: if the service flag, the loader or
                // an existing expander reports cancelled, a playlist that was read is discarded.
                if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        AudioService.onPlaylistLoaded(playlist);
                        Intent onLoadedIntent = new Intent();
                        onLoadedIntent.setAction(ACTION_PREFIX_PLAYLISTMANAGER + "broadcast.PLAYLIST_LOADED");
                        onLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sendBroadcast so a receiver that calls
                        // getCurrentPlaylist() sees this playlist. The status stays FRESH as
                        // loadPlaylist set it.
                        currentPlaylist = playlist;
                        onLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        onLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(onLoadedIntent);
                    }
                } else {
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent onNotLoadedIntent = new Intent();
                    onNotLoadedIntent.setAction(ACTION_PREFIX_PLAYLISTMANAGER + "broadcast.PLAYLIST_NOT_LOADED");
                    onNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    onNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    onNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(onNotLoadedIntent);
                }
            }
            // EXPAND
            else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a playlist from LOAD or setCurrentPlaylist, EXPAND fails at once with
                // ERROR_EXPANDING and a broadcast that has neither filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so that the later error broadcasts carry the source playlist's id.
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: filename "" gives false even when the extra is true. A null filename
                // with the extra true still saves, and savePlaylist then reports ERROR_SAVING
                // after the EXPANDED broadcast.
                boolean shouldSave = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
 
                Playlist expanded = null;

                // A CANCEL handled before this point stops the expansion before any resource array
                // is read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res == null)
                        ;
                    else {
                        // Stored in the volatile field so that onStartCommand or onDestroy can
                        // cancel it from another thread while expand runs here. The id and name
                        // come from the source playlist, and the three fields below are copied so
                        // the expanded playlist keeps them.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.source = playlist.source;
                            expander.ownerClassName = playlist.ownerClassName;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expand returns, so a cancel that arrives mid-expansion discards
                // whatever build() produced.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The order is: EXPANDED stored, AudioService notified, currentPlaylist
                        // replaced, broadcast sent, then the optional save. The save's own status
                        // then overwrites EXPANDED.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent onExpandedIntent = new Intent();
                            onExpandedIntent.setAction(ACTION_PREFIX_PLAYLISTMANAGER + "broadcast.PLAYLIST_EXPANDED");
                            onExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expanded;
                            
                            onExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(onExpandedIntent);
                        }
                        if (shouldSave) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            // SAVE
            else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                // savePlaylist replaces this with ERROR_SAVING or with SAVING then SAVED.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current when this request is processed, which may be the
                // result of an EXPAND queued earlier.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }
            // CANCEL
            else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start passes through here on the main thread before being queued. CANCEL is acted
        // on here because onHandleIntent would only see it after the requests ahead of it finish.
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL
            if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The running load on the worker thread sees this through
                    // loader.isCancelled(), and loadPlaylist then returns null.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopSelf the CANCEL intent is still handed to super below; onHandleIntent
                // ignores it when it comes up.
                stopSelf();
            }
        }
        // Handing the intent to super queues it for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result and error path sends through this manager, so it must exist before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save is not marked cancelled.
        // Otherwise a pending or loading loader is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isLoading())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Returns a playlist only on the FRESH path. Otherwise the status ends as STALE, NOT_FOUND or
     * ERROR_LOADING, or stays LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Replacing the field lets a CANCEL from onStartCommand reach this load.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            ;
        else {
            try {
                // The time is read before load, so the time spent reading the file is not counted
                // in the age.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled open leaves the status unchanged and returns null; a failed one sets
                // ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, elapsed exceeds the max, giving STALE and null. A timestamp in the
                    // future makes elapsed negative, which is also STALE. A max age of 0 skips
                    // both tests.
                    long elapsedMillisecs = nowMillisecs - loader.timestamp;
                    if ((maxAgeMillisecs > 0L) &&
                        ((elapsedMillisecs < 0L) || (elapsedMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist; // null
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The parameter shadows the static field; the argument, not the field, is what gets saved.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Needed on the EXPAND path, where the status was EXPANDED; on the SAVE path it repeats
        // the earlier value.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onDestroy sees this save loader, and the SAVING status
        // keeps it from being marked cancelled.
        loader = new Playlist.PlaylistLoader(currentPlaylist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent onSavedIntent = new Intent();
            onSavedIntent.setAction(ACTION_PREFIX_PLAYLISTMANAGER + "broadcast.PLAYLIST_SAVED");
            onSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            onSavedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(onSavedIntent);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * @return status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FOR_RADIO197102, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = Enum.valueOf(PlaylistStatus.class, prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates both the field and the stored copy. commit() writes synchronously, so readStatus
     * from another thread sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FOR_RADIO197102, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so callers must call setStatus first, as every
     * caller here does. Null filename or id arguments leave those extras out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent onErrorIntent = new Intent();
        onErrorIntent.setAction(ACTION_PREFIX_PLAYLISTMANAGER + "broadcast.ERROR");
        onErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        onErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            onErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            onErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(onErrorIntent);
    }

    /**
     * @return {@link Radio197102_PlaylistManager#currentPlaylist}
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so it is shared by every instance and outlives a destroyed service
        // while the process lives.
        return currentPlaylist;
    }
    
    /**
     * These read the stored status rather than the field, so they work without a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * @param playlist the playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets callers supply the playlist that a later EXPAND or SAVE request works on without a
        // LOAD.
        Radio197102_PlaylistManager.currentPlaylist = playlist;
    }
}
