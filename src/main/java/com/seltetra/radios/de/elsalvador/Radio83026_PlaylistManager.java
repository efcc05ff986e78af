/*
 * Loads, expands and saves playlists on the service's worker thread in response to action intents,
 * and reports each outcome through local broadcasts. Each step records a status in a volatile
 * field and in private shared preferences, so static helpers can report progress without a service
 * instance. The playlist in use is held in a static field: LOAD fills it, EXPAND builds a larger
 * playlist from four string-array resources and replaces it, and SAVE writes it to a file. A
 * CANCEL intent is handled in onStartCommand on the main thread while a handler may still be
 * working: it sets a flag and marks the current loader or expander cancelled, and onDestroy does
 * the same except while saving.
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

public class Radio83026_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * broadcastError copies its name into every error broadcast.
     */
    private volatile
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the latest load or save worker only, since each load and each save replaces it;
     * cancellation reaches just that one.
     */
    private volatile
    Playlist.PlaylistLoader loader;
    private volatile
    Playlist.PlaylistExpander expander;
    /**
     * Nothing here sets this back to false, so once a CANCEL arrives it stays true for the life of
     * this service instance.
     */
    private volatile
    boolean cancelled;
    /**
     * Set in onCreate, which runs before any intent is handled, so the handlers can broadcast
     * without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio83026_PlaylistManager() { super("Radio83026_PlaylistManager"); }
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getLoadedPlaylist; EXPAND and SAVE read it rather than an intent extra.
     */
    private static Playlist loadedPlaylist;

    private static final class Constants {

        static final String LOAD                     = "com.seltetra.radios.de.elsalvador.Radio83026.PlaylistManager.action.LOAD";
        static final String SAVE                     = "com.seltetra.radios.de.elsalvador.Radio83026.PlaylistManager.action.SAVE";
        static final String EXPAND                   = "com.seltetra.radios.de.elsalvador.Radio83026.PlaylistManager.action.EXPAND";
        static final String CANCEL                   = "com.seltetra.radios.de.elsalvador.Radio83026.PlaylistManager.action.CANCEL";

        static final String PLAYLIST_LOADED          = "com.seltetra.radios.de.elsalvador.Radio83026.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String PLAYLIST_NOT_LOADED      = "com.seltetra.radios.de.elsalvador.Radio83026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String PLAYLIST_SAVED           = "com.seltetra.radios.de.elsalvador.Radio83026.PlaylistManager.broadcast.PLAYLIST_SAVED";
        static final String PLAYLIST_EXPANDED        = "com.seltetra.radios.de.elsalvador.Radio83026.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String ERROR                    = "com.seltetra.radios.de.elsalvador.Radio83026.PlaylistManager.broadcast.ERROR";

        static final String EXTRA_FILENAME                   = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
        static final String EXTRA_MAX_AGE_MILLISECS          = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String EXTRA_STATUS                     = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
        static final String EXTRA_FILES_RES_ID               = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
        static final String EXTRA_TITLES_RES_ID              = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
        static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String EXTRA_TRACK_TYPES_RES_ID         = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        static final String EXTRA_PLAYLIST_ID                = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
        static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        static final String sharedPreferencesName            = "com.seltetra.radios.de.elsalvador.Radio83026.PlaylistManager";
        static final String prefStatus               = "STATUS";
    }

    /**
     * A max age of 0 turns the staleness check in loadPlaylist off, because that check runs only
     * when the age limit is above zero; without this extra onHandleIntent would use a one-day
     * limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =  new Intent(Constants.LOAD, null, context, Radio83026_PlaylistManager.class);
        intent.putExtra(Constants.EXTRA_FILENAME, filename);
        intent.putExtra(Constants.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, or is stale, missing or unreadable. The
     * status explains which, except for cancel, where it is left unchanged.
     */
    private final Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        long currentTime;
        long playlistAge;
        // Kept in the shared field before loading starts, so a CANCEL or onDestroy on the main
        // thread can mark this loader cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so the age is measured from the start of
                // loading and a slow read does not make the file look older.
                currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status untouched; onHandleIntent detects it
                // afterwards through loader.isCancelled().
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                playlistAge = currentTime - loader.timestamp;
                // With a limit of 86,400,000 ms (one day), a file stamped 90,000,000 ms ago is
                // STALE and no playlist is created; a timestamp in the future gives a negative age
                // and is also STALE.
                if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, giving UNKNOWN when none has been written; a stored string that
     * is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pb = ctx.getSharedPreferences(Constants.sharedPreferencesName, Context.MODE_PRIVATE);
        String pref;
        if (pb != null && pb.contains(Constants.prefStatus)) {
            pref = pb.getString(Constants.prefStatus, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(pref);
        }
        return status;
    }

    /**
     * Matches the start of the action and broadcast names in Constants, but not the extra keys,
     * which lack the Radio83026 segment.
     */
    public static String getPrefix() { return "com.seltetra.radios.de.elsalvador.Radio83026.PlaylistManager."; }
    static void setLoadedPlaylist(Playlist playlist) { Radio83026_PlaylistManager.loadedPlaylist = playlist; }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, and no loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The writer goes into the shared loader field, which onDestroy leaves alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
        }
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(Constants.PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Constants.EXTRA_FILENAME, filename);
            // The PLAYLIST_SAVED broadcast carries only the filename.
            broadcastManager.sendBroadcast(intent);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the preference, and commit writes synchronously, so readStatus in
     * another component sees the new value once this returns.
     */
    private final void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pb = this.getSharedPreferences(Constants.sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (pb != null) {
            editor = pb.edit();
            if (editor == null) return;
            editor.putString(Constants.prefStatus, status.name());
            editor.commit();
        }
    }

    /**
     * The status extra comes from the current field, so each caller sets the failing status before
     * calling this.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Constants.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Constants.EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(Constants.EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    /**
     * These helpers read the persisted status, not a live instance, so they answer even when the
     * service is not running; the value is whatever status was written last.
     */
    static boolean isExpanding(ContextWrapper ctx) { return (readStatus(ctx) == PlaylistStatus.EXPANDING); }
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the writer is not marked cancelled, so destroying the service mid-save
        // does not flag the save; a load or expansion still running is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent == null) return;

        final String action = intent.getAction();
        String playlistId;

        if (Constants.LOAD.equals(action)) {
            // LOADING is persisted first so that isLoadingOrExpanding reports true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
            // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
            final long maxAgeMillis =
                    intent.getLongExtra(Constants.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            Playlist playlist;

            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked before the null test because a cancelled load also returns null; in the
                // other order it would be sent as PLAYLIST_NOT_LOADED with the status still
                // LOADING.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // AudioService receives the playlist before it becomes the stored playlist
                        // and before PLAYLIST_LOADED is sent.
                        AudioService.onPlaylistLoaded(playlist);
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(Constants.PLAYLIST_LOADED);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(playlist);
                        broadcast_intent.putExtra(Constants.EXTRA_FILENAME, filename);
                        broadcast_intent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast_intent);
                    }
                } else {
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(Constants.PLAYLIST_NOT_LOADED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast_intent.putExtra(Constants.EXTRA_STATUS, status.name());
                    broadcast_intent.putExtra(Constants.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast_intent);
                }
            } else {
                // A missing or empty filename never reaches loadPlaylist.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
        } else if (Constants.EXPAND.equals(action)) {
            final Resources res;
            final int    filesResId, titlesResId, descriptionsResId, trackTypesResId;
            final String filename;
            Playlist loaded;
            Playlist playlist;
            final boolean saveAfterExpanding;
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a playlist already stored by an earlier LOAD or setLoadedPlaylist;
            // without one it fails with ERROR_EXPANDING.
            loaded = getLoadedPlaylist();

            if (loaded != null) {
                playlistId = loaded.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Each id defaults to 0 when the extra is absent, and all four are passed straight to
            // getStringArray.
            filesResId              = intent.getIntExtra(Constants.EXTRA_FILES_RES_ID, 0);
            titlesResId             = intent.getIntExtra(Constants.EXTRA_TITLES_RES_ID, 0);
            descriptionsResId       = intent.getIntExtra(Constants.EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId         = intent.getIntExtra(Constants.EXTRA_TRACK_TYPES_RES_ID, 0);
            filename                = intent.getStringExtra(Constants.EXTRA_FILENAME);
            // An empty filename turns saving off even when the flag is true; a null filename
            // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
            saveAfterExpanding      = !"".equals(filename)
                    && intent.getBooleanExtra(Constants.EXTRA_SAVE_AFTER_EXPANDING, false);
            /* Expand playlist */
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loaded.id);
                return;
            } else if (loaded == null) {
                playlist = null;
            } else if ((res = getResources()) == null) {
                playlist = null;
            } else {
                // The expander is stored in the shared field before expand runs, so onStartCommand
                // or onDestroy can cancel it while it works.
                expander = new Playlist.PlaylistExpander( loaded.id, loaded.name );
                expander.ownerClassName = loaded.ownerClassName;
                if (expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                } else {
                    playlist = null;
                }
            }
            // Cancellation wins over a result, so a cancelled expansion is reported even if expand
            // still returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist. The stored playlist is replaced with it just
                // below.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(Constants.PLAYLIST_EXPANDED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the stored one, so a later SAVE or EXPAND
                    // works on it.
                    setLoadedPlaylist(playlist);
                    broadcast_intent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast_intent);
                }
                // Saving comes after the EXPANDED broadcast, so the status then moves on to SAVING
                // and ends as SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (Constants.SAVE.equals(action)) {
            Playlist playlist;
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whichever playlist is stored; if none is stored, savePlaylist reports
            // ERROR_SAVING.
            playlist = getLoadedPlaylist();
            String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (Constants.CANCEL.equals(action)) {
            // Not implemented as cancellation is immediately passed (bypassing onHandleIntent())
            // in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // a handler is still working; the intent is then passed on and queued, and onHandleIntent
        // does nothing with it.
        if (intent != null && Constants.CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            // Stopping the service leads to onDestroy, which repeats the cancellation for any
            // loader or expander still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
