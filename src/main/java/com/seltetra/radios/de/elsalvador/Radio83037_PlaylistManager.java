/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. LOAD reads a
 * file through a PlaylistLoader and checks its age, EXPAND builds a new playlist from four
 * string-array resources plus the current playlist's id, name and modes, and SAVE writes the
 * current playlist. Progress is kept in a volatile field and also committed to private shared
 * preferences, so the static status helpers can query it from other components. A CANCEL intent is
 * acted on in onStartCommand, which flips flags the worker checks after loading or expanding, and
 * the resulting playlist is held in a static field shared with callers.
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

public class Radio83037_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio83037.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Written by setStatus on the worker thread and read in onDestroy on the main thread, hence
     * volatile; broadcastError sends its name so receivers can tell which step failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
     * can cancel the job the worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by onStartCommand and read by the worker in onHandleIntent.
     */
    private volatile boolean cancelRequested;
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static, so it is shared by every instance and by callers of getCurrentPlaylist; it is
     * replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String MY_PREFS_KEY = "com.seltetra.radios.de.elsalvador.Radio83037.PlaylistManager";
    private static final String BROADCAST_PREFIX = "com.seltetra.radios.de.elsalvador.Radio83037.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist. An intent
     * without this extra gets the one-day default of 86400000 ms instead.
     */
    static Intent buildLoadIntent(Context context, String filenameToLoad) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio83037_PlaylistManager.class);
        intent.putExtra(Radio83037_PlaylistManager.EXTRA_FILENAME, filenameToLoad);
        intent.putExtra(Radio83037_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent. The stored string is written
     * only by setStatus via name(), so valueOf can map it back; any other text would make valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_PREFS_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Updates the field first, then commits synchronously. Once this returns, readStatus in
     * another component sees the new value.
     */
    private void setStatus(PlaylistStatus int_status) {
        status = int_status;
        SharedPreferences sharedPreferences = getSharedPreferences(MY_PREFS_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, int_status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Radio83037_PlaylistManager() {
        super("Radio83037_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts in this class all go through this instance, so it must exist before any
        // intent is handled; the framework calls onCreate before onStartCommand.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Filename and id are added only when non-null, so receivers must tolerate either extra being
     * absent.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, used only when the caller sets no
                // age.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && (! "".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked after loading, whatever the result, so a cancel that arrives
                    // mid-load wins over both the success and the not-loaded broadcasts.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // loadPlaylist has already set the status; the broadcast below reads it
                        // from the field.
                        if (playlist == null) {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        } else if (playlist != null) {
                            // AudioService is told first. currentPlaylist is then set before the
                            // broadcast, so receivers calling getCurrentPlaylist get this
                            // playlist. The status stays FRESH, as set in loadPlaylist.
                            AudioService.onPlaylistLoaded(playlist);
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(loadIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String id = null;
                Playlist playlist = null;
                // This local shadows the static field and holds the playlist before expansion; the
                // static field is only replaced once a new playlist has been built.
                Playlist currentPlaylist = getCurrentPlaylist();
                boolean saveRequested = false;
                if (currentPlaylist != null) {
                    id = currentPlaylist.id;
                    // Missing extras default to 0. getStringArray then throws
                    // Resources.NotFoundException, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    String emptystring = "";
                    // Example: filename null gives !"".equals(null) true, so the flag alone
                    // decides; savePlaylist then rejects the null name and broadcasts
                    // ERROR_SAVING.
                    saveRequested = (! emptystring.equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrives before building returns early, so no resources are
                    // read and no save happens.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else {
                        if (currentPlaylist == null)
                            playlist = null;
                        else {
                            Resources res = getResources();
                            if (res == null)
                                playlist = null;
                            else {
                                // Stored in the field before expand runs, so a CANCEL handled in
                                // onStartCommand can stop this expansion while it is in progress.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (expander == null)
                                    playlist = null;
                                else {
                                    String[] fileNames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] types = res.getStringArray(trackTypesResId);
                                    // Copies shuffle, repeat and owner settings so the expanded
                                    // playlist keeps the behaviour of the one it replaces.
                                    expander.shuffleMode = currentPlaylist.shuffleMode;
                                    expander.repeatMode = currentPlaylist.repeatMode;
                                    expander.ownerClassName = currentPlaylist.ownerClassName;
                                    playlist = expander.expand(fileNames, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // Cancellation is tested before the result, so a cancelled expansion is
                    // reported as an error even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, not the one it was built from (the
                        // local).
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio83037_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast; savePlaylist then moves the status on
                        // to SAVED or ERROR_SAVING, so the last stored status reflects the save.
                        if (saveRequested) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, or a null or empty filename, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the loader finished without cancel or failure and the data is
     * within the allowed age. Otherwise it returns null, and the status records why, except on
     * cancel.
     */
    private Playlist loadPlaylist(String filenameToLoad, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before load, so time spent loading does not count toward the cache age.
                long currentWallClockMilliseconds = System.currentTimeMillis();
                loader.load(this, filenameToLoad);
                // A cancelled but not failed loader falls through both branches. The status stays
                // LOADING until onHandleIntent sees the cancel.
                if ((! loader.isCancelled()) && (! loader.hasFailed())) {
                    // Example: maxAge 86400000 and a timestamp 90000000 ms ago give age 90000000 >
                    // 86400000, so STALE and null. A negative age, meaning a timestamp in the
                    // future, is also treated as stale; a maxAge of 0 or less skips the test.
                    long cacheAgeMilliseconds = currentWallClockMilliseconds - loader.timestamp;
                    // if we're asked not to load stale data, and the loaded data is stale, don't load it
                    if (maxAgeMilliseconds > 0L && (cacheAgeMilliseconds < 0L || cacheAgeMilliseconds > maxAgeMilliseconds))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to
     * ERROR_SAVING. Success returns early, so the error lines run only on rejection or
     * IOException.
     */
    private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
        if (playlistToSave != null && filenameToSave != null && !"".equals(filenameToSave)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL during a save acts on this saving loader.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null)
                return;
            try {
                loader.save(this, filenameToSave);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filenameToSave);
                localBroadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenameToSave, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless a save is in progress, so an in-progress
        // save is not interrupted. A pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
}
