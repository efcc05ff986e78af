/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread. The outcome of each step is recorded as a PlaylistStatus that is mirrored into private
 * shared preferences, so other components can poll it through readStatus and the is... helpers
 * without an instance. A loaded or expanded playlist is stored in the static currentPlaylist,
 * handed to AudioService and announced by a local broadcast; failures send ACTION_ERROR or
 * ACTION_PLAYLIST_NOT_LOADED with the status name. A cancel intent is intercepted in
 * onStartCommand on the main thread, which flags the live loader and expander and stops the
 * service; the loader, expander and flag fields are volatile because both threads touch them.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio197030_PlaylistManager extends IntentService {

    /**
     * this action is sent when wanting to load a playlist from a local file.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    /**
     * this action is sent when wanting to expand the current playlist with
     * the files, titles, descriptions and track types given as string array
     * resources.
     */
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    /**
     * this action is sent when wanting to save the current playlist to a
     * local file.
     */
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    /**
     * This action is sent to the manager to cancel the currently pending
     * operation.
     */
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_PREFIX =
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";

    /**
     * Carries PlaylistStatus.name() as it was when the broadcast was built; receivers can turn it
     * back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    /**
     * Used both as a request extra (load, expand, save) and in the loaded, not-loaded, saved and
     * error broadcasts.
     */
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Read only for ACTION_LOAD; a missing extra means one day, while zero or a negative value
     * turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_IN_MILLISECONDS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * These four resource ids name string arrays and default to 0 when the extra is missing.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding the persisted status under the key "STATUS".
     */
    private static final String PREFERENCES_NAME =
            "com.seltetra.radios.de.elsalvador.Radio197030.PlaylistManager";

    /**
     * Built from getActionPrefix, a method returning a literal, so it is valid in this static
     * initializer regardless of field order.
     */
    public static final String BROADCAST_PREFIX =
            getActionPrefix() + "broadcast.";

    /**
     * Sent with the filename and the loaded playlist's id.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Sent with the status name and the filename.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Sent with the expanded playlist's id only.
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Sent with the filename that was written.
     */
    public static final String ACTION_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Sent with the status name and, when known, the filename or the playlist id.
     */
    public static final String ACTION_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /*
    * status of the last requested operation; it is also stored in the
    * shared preferences.
    */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * holds the currently loaded playlist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Assigned in onCreate; these broadcasts reach only receivers registered in this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced by every load and save, so a cancel from the main thread reaches the operation
     * currently running.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created once per expand request; onDestroy and onStartCommand cancel through it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and not cleared anywhere in this class; since stopSelf follows, it
     * lasts for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Builds an explicit intent for this service; the age limit of zero makes the load accept a
     * file of any age.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {

        Intent intent = new Intent(Radio197030_PlaylistManager.ACTION_LOAD, null,
                context, Radio197030_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        //explicit zero means: do not take into account age of file
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * if {@code maxAgeMillis} is zero than the file age will not be checked
     * at all.
     *
     * @param filename playlist-filename
     * @param maxAgeMillis the maximum age of the file to use
     *                     in milliseconds.
     * @return  playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Stays null unless the file was read, not cancelled, not failed and young enough.
        Playlist playlist = null;

        // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load() runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load(), so the age is measured from when this request started
                // reading.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled open sets no status here, so the status stays LOADING and null is
                // returned. A failed open sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit and the result is STALE; a timestamp later than
                    // now gives a negative age, which is also STALE unless the check is off.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        // Returning null with STALE makes onHandleIntent send
                        // ACTION_PLAYLIST_NOT_LOADED carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                // This catch must precede the IOException one, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;

    }

    /**
     * Reads the persisted status, so any context can check progress; no stored key gives UNKNOWN,
     * and a stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String statusValue = sharedPreferences.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusValue);
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.seltetra.radios.de.elsalvador.Radio197030.PlaylistManager.";
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio197030_PlaylistManager() {
        super("Radio197030_PlaylistManager");
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio197030_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; if either is missing, or save throws,
     * the status becomes ERROR_SAVING and an error broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader makes it the one onStartCommand cancels during a save;
            // onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSavedIntent);

                // Returning here keeps a successful save from reaching the error path below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus from another component right after this call
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        final SharedPreferences sharedPreferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {

            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {

        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status first, so the error broadcast reports the failure that triggered
        // it.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * returns the currently loaded playlist
     **/
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three checks use the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {

        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcastManager is set whenever
        // onHandleIntent sends.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, the loader is left alone so a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isPending() || loader.isRunning()))
            {
                // stop a load that is still in progress
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            // stop an expansion that is still in progress
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called on the worker thread for each queued intent in turn; one request finishes before the
     * next starts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String intentAction = intent.getAction();

            if (ACTION_LOAD.equals(intentAction)) {
                // Persisted before the work starts so isLoadingOrExpanding reports true during the
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default age: 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before
                // widening to long.
                final long maxAgeInMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_IN_MILLISECONDS,
                        24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist =
                            loadPlaylist(filename, maxAgeInMilliseconds);
                    // Checked after loading, so a cancel that arrives mid-load replaces whatever
                    // status loadPlaylist set and drops the loaded playlist; a cancelled expander
                    // left from an earlier expand also counts.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {

                        if (playlist != null) {
                            // AudioService receives the playlist before currentPlaylist is
                            // replaced and the broadcast is sent.
                            AudioService.onPlaylistLoaded(playlist);
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(
                                    ACTION_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME,
                                                          filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(
                                    playlistLoadedIntent);
                        }
                    } else {
                        // EXTRA_STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(
                                ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS,
                                this.status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME,
                                filename);
                        broadcastManager.sendBroadcast(
                                playlistNotLoadedIntent);
                    }
                } else { // no filename specified
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(intentAction)) {
                // Persisted first so isExpanding and isLoadingOrExpanding report true while the
                // arrays are read.
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once, so a setCurrentPlaylist call during expansion does
                // not change the source.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (sourcePlaylist != null) {
                    // Kept in a local for the error broadcasts sent after the expansion.
                    String sourcePlaylistId = sourcePlaylist.id;

                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename passes here and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that came before this point stops the request before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander
                                    (sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                // The four arrays go to expand in the order files, titles,
                                // descriptions, track types.
                                String[] filenames =
                                        res.getStringArray(filesResId);
                                String[] titles =
                                        res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = res.getStringArray
                                        (trackTypesResId);

                                // playlist information is copied from the
                                // source playlist to the expanded playlist
                                expander.info = sourcePlaylist.info;
                                expander.info = sourcePlaylist.info;
                                // The owner class name is copied along with the info, so the built
                                // playlist keeps both from the source.
                                expander.ownerClassName = sourcePlaylist.ownerClassName;

                                // build() turns the expander's result into the new playlist; if
                                // getResources() returned null, this is skipped and
                                // expandedPlaylist stays null.
                                expandedPlaylist =
                                        expander.expand(filenames, titles,
                                                                  descriptions,
                                                trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during expansion wins even if a playlist was built; that playlist
                    // is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist. currentPlaylist is switched
                        // to the expanded one only afterwards.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(
                                    ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // From here on, SAVE and further EXPAND requests work on the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(
                                    playlistExpandedIntent);
                        }
                        // Saving runs only after the expanded broadcast, so the status moves on
                        // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // A null result (no resources or no expander) is reported as
                        // ERROR_EXPANDING with the source id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else { // no playlist currently loaded
                    // Expanding needs a playlist loaded first; the error broadcast then carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(intentAction)) {
                // Set before the snapshot so isSavingOrExpanding is true at once; savePlaylist
                // sets it again only on its valid path.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Snapshot of the static field, so the playlist saved is the one current when the
                // request is handled.
                final Playlist playlist = currentPlaylist;

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(intentAction)) {
                // cancellation is handled in onStartCommand
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // a cancellation intent cancels the pending operation
        // before any of the queued ones are handled.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction()))
        {
            // onStartCommand runs on the main thread before the intent is queued, so this flag and
            // the cancels below take effect while the worker is still busy.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf ends the service, which runs the onDestroy above.
            stopSelf();

            // The cancel intent is still handed to the superclass, which queues it; onHandleIntent
            // then returns for it without doing any work.
            return super.onStartCommand(intent, flags, startId);
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
