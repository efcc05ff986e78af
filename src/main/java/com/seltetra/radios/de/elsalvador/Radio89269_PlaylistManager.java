/*
 * Runs playlist loading, expanding and saving as queued background work, one request at a time,
 * and reports each outcome to local broadcast listeners. Requests arrive as intents whose action
 * picks the LOAD, EXPAND or SAVE branch in onHandleIntent, while a CANCEL intent is acted on at
 * once in onStartCommand by flagging the shared loader and expander. Each step records its
 * PlaylistStatus both in a field and in private preferences, so other components can query
 * progress through readStatus and its helpers. A successful load or expand replaces the static
 * current playlist, which SAVE and later EXPAND requests then use as their input.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for loading, saving and expanding playlists.
 */
public class Radio89269_PlaylistManager extends IntentService {

    /**
     * Status codes that describe the result of the last operation.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Local broadcast manager used to report the results of operations.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Held in a field, not a local, so that onStartCommand and onDestroy can cancel a load or save
     * still running in onHandleIntent; volatile makes the new reference visible across those
     * threads.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Kept for the same reason as loader: the cancel paths reach the expansion through this field.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * True if the user cancelled the last operation.
     */
    private volatile boolean cancelled;

    /**
     * Currently-loaded or currently-expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio89269_PlaylistManager() {
        super("Radio89269_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 turns off the staleness
     * check in loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio89269.PlaylistManager.action.LOAD", null,
                context, Radio89269_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or exception. Cancel leaves the stored status as
     * the caller set it; a plain failure stores ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long expirationMilliSecs) {
        // Each call replaces the shared loader, so a later cancel affects only the latest load or
        // save.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        try {
            long nowMilliSecs = System.currentTimeMillis();
            loader.load(this, filename);

            // Cancellation and failure both give null, but only failure records a status;
            // onHandleIntent then sets CANCELLED_LOADING for the cancel case.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed())
                    storeStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // The file's age is the start time minus the loader's timestamp, measured before the
            // load began.
            long fileLoadMilliSecs = loader.timestamp;
            long filePlayMilliSecs = nowMilliSecs - fileLoadMilliSecs;

            // A non-positive expiration means the file never goes stale.
            if (expirationMilliSecs > 0L) {
                // Example: with an expiration of 1000 ms, a start time of 5000 and a timestamp of
                // 3500, the age is 1500, which exceeds 1000 and gives STALE; a timestamp later
                // than the start gives a negative age, which is STALE too.
                if (filePlayMilliSecs < 0 || filePlayMilliSecs > expirationMilliSecs) {
                    storeStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            Playlist playlist = null;
            playlist = loader.createPlaylist(this);
            storeStatus(PlaylistStatus.FRESH);

            return playlist;

        } catch (FileNotFoundException e) {
            storeStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            storeStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and falls through to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            storeStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast so that receivers calling readStatus see
                // the finished state.
                storeStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio89269.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both when the input was rejected and when the save threw an IOException.
        storeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The playlist is static, so it is shared by every instance of the service and by any caller
     * of these accessors.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone while the status is SAVING, so destroying
        // the service does not mark that save as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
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

    /**
     * Called by the system when starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while onHandleIntent is still busy with earlier work instead of waiting its turn.
        if (intent != null) {
            String action = intent.getAction();
            if (intent != null
                    && "com.seltetra.radios.de.elsalvador.Radio89269.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on and queued; CANCEL then reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (intent != null) {
                if ("com.seltetra.radios.de.elsalvador.Radio89269.PlaylistManager.action.LOAD".equals(action)) {
                    // LOADING is stored before any work starts, so isLoadingOrExpanding reports
                    // true for the whole load.
                    storeStatus(PlaylistStatus.LOADING);
                    String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
                    // Defaults to 86400000 ms, one day, when the extra is absent; intents from
                    // createLoadIntent always carry 0 instead.
                    long expirationMilliSecs = intent.getLongExtra(
                            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                    if (filename == null || "".equals(filename)) {
                        storeStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                        return;

                    } else {
                        Playlist playlist = loadPlaylist(filename, expirationMilliSecs);

                        // A cancel from any source wins over the result, so even a playlist that
                        // loaded in full is discarded if the user cancelled meanwhile.
                        if (cancelled || (loader != null && loader.isCancelled())
                                || (expander != null && expander.isCancelled())) {
                            storeStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                            return;

                        } else if (playlist != null) {
                            if (playlist != null) {
                                // AudioService is told about the new playlist before the static
                                // current playlist is replaced and listeners are notified.
                                AudioService.onPlaylistLoaded(playlist);
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio89269.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio89269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra carries whatever loadPlaylist stored, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // was loaded.
                            broadcastIntent.putExtra(
                                    "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }

                } else if ("com.seltetra.radios.de.elsalvador.Radio89269.PlaylistManager.action.EXPAND".equals(action)) {
                    storeStatus(PlaylistStatus.EXPANDING);
                    Playlist curGlobalPlaylist = currentPlaylist;

                    Playlist newPlaylist = null;
                    String newPlaylistId = "";
                    // Expansion works on the current playlist; when there is none, control skips
                    // to the ERROR_EXPANDING report after this block.
                    if (curGlobalPlaylist != null) {
                        newPlaylistId = curGlobalPlaylist.id;
                        // Each id names a string array resource; callers must supply all four,
                        // because the default 0 names no resource.
                        int filesResId = intent.getIntExtra(
                                "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra(
                                "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra(
                                "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra(
                                "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String filename = intent
                                .getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
                        // Saving is requested only when the flag is set and the filename is not
                        // the empty string; a null filename passes this test, and savePlaylist
                        // then reports ERROR_SAVING.
                        boolean saveAfterExpanding = (!"".equals(filename)
                                && intent
                                .getBooleanExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false)) ? true
                                : false;

                        // A cancel that arrived before expansion began stops here, before any
                        // resources are read.
                        if (cancelled) {
                            storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, curGlobalPlaylist.id);
                            return;
                        } else if (curGlobalPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {

                                // The old playlist's id and title are reused, so the expanded
                                // playlist keeps its identity; newPlaylistId holds that id for the
                                // error broadcasts.
                                expander = new Playlist.PlaylistExpander(curGlobalPlaylist.id, curGlobalPlaylist.title);

                                // The four arrays are passed together to expand, which pairs the
                                // files, titles, descriptions and track types.
                                String[] songFiles = expander != null ? resources
                                        .getStringArray(filesResId) : null;
                                String[] songTitles = expander != null ? resources
                                        .getStringArray(titlesResId) : null;
                                String[] songDescriptions = expander != null ? resources
                                        .getStringArray(descriptionsResId) : null;
                                String[] songTrackTypes = expander != null ? resources
                                        .getStringArray(trackTypesResId) : null;

                                if (expander != null) {
                                    // Copies the remaining metadata so the rebuilt playlist
                                    // differs from the old one only in its tracks.
                                    expander.creator = curGlobalPlaylist.creator;
                                    expander.info = curGlobalPlaylist.info;
                                    expander.annotation = curGlobalPlaylist.annotation;
                                    expander.image = curGlobalPlaylist.image;
                                    expander.ownerClassName = curGlobalPlaylist.ownerClassName;

                                    newPlaylist = expander.expand(songFiles, songTitles, songDescriptions, songTrackTypes)
                                            .build();
                                }
                            }
                        }

                        // A cancel during expansion is checked before the result, so a finished
                        // playlist is dropped when the expander reports it was cancelled.
                        if (expander != null && expander.isCancelled()) {
                            // User cancelled.
                            storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, newPlaylistId);
                            return;

                        } else if (newPlaylist != null) {
                            // As in LOAD, AudioService hears first, then the current playlist is
                            // replaced, then the broadcast goes out.
                            storeStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio89269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID",
                                        newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving runs only after the new playlist is current and broadcast, so
                            // a failed save leaves the expansion in place.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                            return;

                        } else {
                            // Playlist expansion failed.
                            storeStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, newPlaylistId);
                            return;
                        }
                    }

                    // Reached only when there was no current playlist, so the error carries
                    // neither a filename nor a playlist id.
                    storeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else if ("com.seltetra.radios.de.elsalvador.Radio89269.PlaylistManager.action.SAVE".equals(action)) {
                    // savePlaylist stores SAVING again on valid input; setting it here covers the
                    // rejected case too, which goes straight to ERROR_SAVING.
                    storeStatus(PlaylistStatus.SAVING);

                    savePlaylist(currentPlaylist,
                            intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME"));

                } else if ("com.seltetra.radios.de.elsalvador.Radio89269.PlaylistManager.action.CANCEL".equals(action)) {
                    // Cancellation is handled in onStartCommand.
                }
            }
        }
    }

    /**
     * The volatile field serves this instance's broadcasts, while the preferences copy, written
     * with commit so it is on disk before the method returns, serves readStatus in other
     * components.
     */
    private void storeStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences appPrefs = getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio89269.PlaylistManager",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor appPrefsEditor = appPrefs != null ? appPrefs.edit() : null;
        if (appPrefsEditor != null) {
            appPrefsEditor.putString("STATUS", newStatus.name());
            appPrefsEditor.commit();
        }
    }

    /**
     * Returns UNKNOWN until some status has been stored; otherwise it maps the stored name back to
     * its enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences appPrefs = contextWrapper
                .getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio89269.PlaylistManager", Context.MODE_PRIVATE);
        if (appPrefs != null && appPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(appPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Action and broadcast names begin with this prefix, whereas the extra keys use a shorter
     * prefix without the Radio89269 part.
     */
    public static String getActionPrefix() {
        return "com.seltetra.radios.de.elsalvador.Radio89269.PlaylistManager.";
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a reference to
     * the service and show the last stored state.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status extra is read from the field, so callers must store the new status before
     * calling; the filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio89269.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
