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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio249189_PlaylistManager extends IntentService {

    // Static Fields

    private static final String ACTION_PREFIX =
            "com.seltetra.radios.de.elsalvador.Radio249189.PlaylistManager.";

    /**
     * Status is kept in shared preferences under this name, so the static helpers (readStatus,
     * isExpanding and others) can read it from any context without a service instance.
     */
    private static final String STATUS_PREFS_NAME =
            "com.seltetra.radios.de.elsalvador.Radio249189.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    // Intent actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Intent Extras
    private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * This is static so the playlist outlives each service instance. It is replaced only after a
     * successful load or expand, and it is the source for ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist = null;

    // Instance Fields

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Local broadcast manager
    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy write or read them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * This is set only by ACTION_CANCEL in onStartCommand and nothing here clears it. Once true,
     * load and expand requests handled by this instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Creates the service with a named worker thread.
     */
    public Radio249189_PlaylistManager() {
        // The worker thread takes this name and handles queued intents one at a time, in arrival
        // order.
        super("Radio249189_PlaylistManager");
    }

    /**
     * Static helper which returns the ACTION_LOAD intent.
     *
     * @param context  The context to use when building the Intent
     * @param filename A String that represents an absolute path to the file containing the
     *                 playlist data.
     * @return the new intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Create the intent using the explicit Class reference
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio249189_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check. A load intent that lacks this extra falls back to one day
        // (86400000 ms) in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Helper method to load the playlist
     *
     * @param filename        A String that represents an absolute path to the file containing the
     *                        playlist data.
     * @param maxAgeMilliSecs A long that represents the maximum age in milliseconds, of the
     *                        file containing the playlist data in order for the data to be
     *                        considered fresh enough to use.  A value of zero means that
     *                        age doesn't matter.
     * @return a Playlist object if the playlist was successfully loaded, null otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Declarations and Initializations
        Playlist playlist = null;
        long currentTime;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The clock is read before open(), so the time spent opening is not counted in the
                // file's age.
                currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled open returns null without touching status, so the caller's LOADING
                // status is what gets reported. A failed open sets ERROR_LOADING.
                if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed())) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long ageMilliSecs = (currentTime - playlistLoader.timestamp);
                // A negative age (file timestamp in the future) also counts as stale. For example,
                // with a max of 86400000 ms, a file written 25 h ago is 90000000 ms old, so this
                // returns STALE and null.
                if ((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Method to read the stored status of the playlist manager.
     *
     * @param context The context whose shared preferences hold the status.
     * @return A PlaylistStatus enum value representing the status of the playlist manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Declarations and Initialization
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_PREF_KEY)) {
                // valueOf throws on a string that is not an enum constant name. setStatus only
                // ever stores name() values.
                status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Helper method to return the String used to prefix the actions used by this class.
     *
     * @return Prefix used with the actions of this class.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Method to set the static playlist object to a local value
     *
     * @param newPlaylist The playlist to keep as the current one
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Helper method to save the playlist
     *
     * @param playlist A Playlist object to be saved
     * @param filename    A String that represents an absolute path to the file containing the
     *                    playlist data.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save the playlist object to a file only if the filename is not a blank string.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // SAVING is stored before the write, so isSavingOrExpanding reports true during it and
            // onDestroy leaves the loader running.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent anIntent = new Intent();
                anIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                anIntent.addCategory(Intent.CATEGORY_DEFAULT);
                anIntent.putExtra(EXTRA_FILENAME, filename);
                //Send broadcast
                broadcaster.sendBroadcast(anIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Every unsuccessful path ends here: a null playlist, a null or empty filename, or an
        // IOException. Success returns early above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Method to set and save the status of the playlist manager.
     *
     * @param newStatus The PlaylistStatus enum value representing the status of the playlist manager.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Declarations and Initialization
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, newStatus.name());
                // commit() writes synchronously, so static readers see the new status as soon as
                // this returns.
                editor.commit();
            }
        }
    }

    /**
     * Method to broadcast error messages
     *
     * @param filename   The filename of the playlist file representing the error
     * @param playlistId The playlistId of the playlist file representing the error
     */
    private void broadcastError(String filename, String playlistId) {
        Intent anIntent = new Intent();
        anIntent.setAction(BROADCAST_ERROR);
        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the most recently set status, so callers must call setStatus before
        // broadcastError.
        anIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            anIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            anIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        //Send broadcast
        broadcaster.sendBroadcast(anIntent);
    }

    /**
     * Method to get the playlist most recently loaded or expanded by the service.
     *
     * @return The playlist object
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Method to find out from the stored status if a playlist expansion operation is in progress.
     *
     * @param context The context whose shared preferences hold the status.
     * @return true if expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Method to determine whether the Playlist is currently loading or expanding
     *
     * @param context The context whose shared preferences hold the status.
     * @return true if so, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Method to determine whether the Playlist is currently saving or expanding
     *
     * @param context The context whose shared preferences hold the status.
     * @return true if so, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Make the Broadcaster member variable point to the one instance of LocalBroadcastManager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing is not cancelled on destroy while the status is SAVING.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if ((playlistLoader.isPending()) || (playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if ((playlistExpander.isPending()) || (playlistExpander.isRunning())) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method runs on the background thread, not on the main UI thread
     *
     * @param intent The value passed to the service via a context.startService
     *               call.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always supplies 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // The LOADING status stored above is replaced with ERROR_LOADING, and no load is
                // attempted.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked after loading, so it overrides even a playlist that
                // loaded successfully. No LOADED broadcast is sent in that case.
                if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled()))
                        || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        AudioService.onPlaylistLoaded(newPlaylist);
                        Intent anIntent = new Intent();
                        anIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is assigned before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist. A failed load keeps the
                        // previous one.
                        currentPlaylist = newPlaylist;
                        anIntent.putExtra(EXTRA_FILENAME, filename);
                        anIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        //Send broadcast
                        broadcaster.sendBroadcast(anIntent);
                    }
                } else {
                    Intent anIntent = new Intent();
                    anIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    anIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                    anIntent.putExtra(EXTRA_STATUS, status.name());
                    anIntent.putExtra(EXTRA_FILENAME, filename);
                    //Send broadcast
                    broadcaster.sendBroadcast(anIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                Playlist newPlaylist = null;
                // Check to see if currentPlaylist has been previously loaded or not.
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // All four array ids must be supplied. 0 is used when an extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving requires the flag plus a non-empty filename. A null filename passes
                    // this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        saveAfterExpanding = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is built from id and title only. The other metadata is
                            // copied onto it below, before expand().
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                // Get the filenames
                                String[] files = res.getStringArray(filesResId);
                                // Get the titles
                                String[] titles = res.getStringArray(titlesResId);
                                // Get the descriptions
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                // Get the track types
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Pass the copy to the expansion controller
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.creator = sourcePlaylist.creator;
                                playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancellation during expansion takes precedence over any playlist that was
                    // produced.
                    if ((playlistExpander != null) &&
                            (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent anIntent = new Intent();
                            anIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            anIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is assigned before the broadcast so receivers reading
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = newPlaylist;
                            anIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            //Send broadcast
                            broadcaster.sendBroadcast(anIntent);
                        }
                        // Saving runs on this same worker thread after the EXPANDED broadcast.
                        // Status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding requires an earlier successful load or expand. Otherwise the error
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist here ends in ERROR_SAVING with an error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Cancel is handled here on the main thread because onHandleIntent would only see it after the
     * running request finishes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                // stopSelf() without a start id asks the service to stop even while other intents
                // are still queued.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
