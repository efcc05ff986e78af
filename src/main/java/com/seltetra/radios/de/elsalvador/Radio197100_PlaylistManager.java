/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by action string, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * can read progress from any ContextWrapper without a service instance. A successfully loaded or
 * expanded playlist goes into a static field shared with getCurrentPlaylist and
 * setCurrentPlaylist. EXPAND and SAVE work on whatever that field holds, so a load or
 * setCurrentPlaylist must come first. A CANCEL intent is caught in onStartCommand on the main
 * thread, where it flags the loader and expander that the worker checks.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.seltetra.radios.de.elsalvador.Playlist.PlaylistExpander;
import com.seltetra.radios.de.elsalvador.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio197100_PlaylistManager extends IntentService {

    /**
     * Volatile because onDestroy reads it on the main thread while the worker writes it;
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance, which IntentService stops once its queue is
     * empty; it is replaced on a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by each load and each save, so a cancel from onStartCommand or onDestroy reaches
     * only the most recent loader.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by this
     * same instance also reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, before any intent is handled; every broadcast here goes through it, so
     * the broadcasts stay within the app process.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio197100_PlaylistManager() {
        super("Radio197100_PlaylistManager");
    }

    /**
     * The max age extra of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
     * lacking that extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197100.PlaylistManager.action.LOAD", null,
                context, Radio197100_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null if the loader is cancelled or fails, if the file is stale, or on an I/O error.
     * On cancel the status is not changed here, so it stays at the caller's LOADING; a failure
     * sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so the age is measured from when this request started, not
                // from when loading finished.
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // playlist couldn't be successfully loaded
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: a file stamped 1,000 ms before startTime has age 1,000 and passes a
                // one-day limit of 86,400,000; a negative age means the stamp lies in the future
                // and is treated as stale.
                long playlistAge = startTime - playlistLoader.timestamp;
                // A maxAgeMillis of 0 or less skips this check entirely.
                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist is built only after the cancel, fail and age checks pass.
                playlist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status that setStatus last committed, which may be left over from an earlier
     * run; with no stored entry the result is UNKNOWN, and valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.seltetra.radios.de.elsalvador.Radio197100.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The shared leading part of the action and broadcast names used here; for example, the prefix
     * followed by "action.LOAD" gives the LOAD action.
     */
    public static String getActionPrefix() {
        return "com.seltetra.radios.de.elsalvador.Radio197100.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built around it and broadcasts PLAYLIST_SAVED
     * with the file name. A null playlist, a null or empty file name, or an IOException leaves
     * error true, which sets ERROR_SAVING and sends an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = true;

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that a CANCEL in onStartCommand can reach this save, while
            // onDestroy leaves it alone as long as the status is SAVING.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                // The status is set to SAVED before the broadcast, so a receiver that calls
                // readStatus sees the final state.
                setStatus(PlaylistStatus.SAVED);
                error = false;
                Intent intent = new Intent();
                intent.setAction("com.seltetra.radios.de.elsalvador.Radio197100.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.seltetra.radios.de.elsalvador.Radio197100.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name is always included; the file name and playlist id extras are added only when
     * non-null, so receivers must test for them.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.seltetra.radios.de.elsalvador.Radio197100.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read SharedPreferences, so they answer even when no service instance is
     * running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During shutdown, a load in progress is marked cancelled, but a save in progress is not
        // while the status is SAVING.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        // A running expander is asked to stop before the service goes away.
        if (expander != null && (expander.isRunning() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away; see
     *               {@link android.app.Service#onStartCommand}
     *               for details.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.Radio197100.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded first; a cancelled load leaves it in place until the
                // cancellation check below replaces it with CANCELLED_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
                // An intent without this extra defaults to 24 hours, which is 86,400,000 ms;
                // createLoadIntent puts 0, which disables the age check.
                long maxAge = intent.getLongExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a cancel seen through the
                    // flag, the loader state or an earlier expander reports CANCELLED_LOADING even
                    // if a playlist was produced.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // AudioService is told before currentPlaylist is replaced and before
                            // the broadcast is sent.
                            AudioService.onPlaylistLoaded(playlist);
                            Intent result = new Intent();
                            result.setAction("com.seltetra.radios.de.elsalvador.Radio197100.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            result.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
                            result.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        Intent result = new Intent();
                        result.setAction("com.seltetra.radios.de.elsalvador.Radio197100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
                        result.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
                        result.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(result);
                    }
                } else {
                    // A null or empty file name is reported as ERROR_LOADING without any load
                    // being attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio197100.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on whatever the last load, expand or setCurrentPlaylist left behind; if
                // that is null, the request ends in ERROR_EXPANDING with neither id nor file name.
                Playlist original = currentPlaylist;
                Playlist playlist;
                String playlistId;
                if (original != null) {
                    playlist = null;
                    playlistId = original.id;
                    // Each resource id defaults to 0 when the extra is absent, and getStringArray
                    // then throws Resources.NotFoundException, so all four ids must be supplied.
                    final int filesResId = intent.getIntExtra(
                            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a file name that is not empty; a null name still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(fileName) && intent.getBooleanExtra(
                            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL seen before this point ends the request before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander is kept in the field so that onStartCommand and
                            // onDestroy can cancel it; it copies the original playlist's id, name
                            // and owner class.
                            expander = new PlaylistExpander(original.id, original.name);
                            expander.ownerClassName = original.ownerClassName;
                            if (expander != null) {
                                String[] pFiles = resources.getStringArray(filesResId);
                                String[] pTitles = resources.getStringArray(titlesResId);
                                String[] pDescriptions = resources.getStringArray(descriptionsResId);
                                String[] pTrackTypes = resources.getStringArray(trackTypesResId);
                                playlist = expander.expand(pFiles, pTitles, pDescriptions, pTrackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion wins over any built playlist, so nothing is
                    // stored, broadcast as expanded, or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // On success the order is: status EXPANDED, AudioService notified,
                        // currentPlaylist replaced with a PLAYLIST_EXPANDED broadcast, then the
                        // optional save, which moves the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction("com.seltetra.radios.de.elsalvador.Radio197100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            result.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                        if (save) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        // A null result, for example when getResources returns null, is reported
                        // with the original playlist's id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio197100.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself and treats a null current playlist or a
                // null file name as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME"));
            } else if ("com.seltetra.radios.de.elsalvador.Radio197100.PlaylistManager.action.CANCEL".equals(action)) {
                // do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread instead of waiting in the queue, because the worker
            // may be busy with the very request being cancelled; loadPlaylist and onHandleIntent
            // check the flag and the loader state.
            if ("com.seltetra.radios.de.elsalvador.Radio197100.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
