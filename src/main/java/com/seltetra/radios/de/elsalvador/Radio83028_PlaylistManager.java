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
 * This service is used to load, expand, and save playlists.
 */
public class Radio83028_PlaylistManager extends IntentService {

    /**
     * Status is kept in this preferences file so the static readStatus and is* checks can read it
     * without a service instance.
     */
    private static final String PREFS_FILENAME =
            "com.seltetra.radios.de.elsalvador.Radio83028.PlaylistManager";

    // Preference keys
    private static final String PREFKEY_STATUS = "STATUS";

    /**
     * Actions and broadcasts share this prefix, and getActionPrefix exposes it. Senders and
     * receivers must use these constants, not literal strings, because extras use a different
     * prefix.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX =
            "com.seltetra.radios.de.elsalvador.Radio83028.PlaylistManager.";

    // Extras use a prefix without the "Radio83028" part
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX =
            "com.seltetra.radios.de.elsalvador.PlaylistManager.";

    /**
     * ACTION_CANCEL is acted on in onStartCommand. onHandleIntent runs queued intents one at a
     * time, so a cancel reaching it would come only after the work it should stop.
     */
    static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    /**
     * Every result goes out through LocalBroadcastManager, so only receivers in this process see
     * it.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
            PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS with the status name, plus the filename and playlist id when they are
     * known.
     */
    static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * This is static, so it outlives a single service instance. LOAD sets it, EXPAND reads and
     * replaces it, and SAVE writes it.
     */
    private static Playlist currentPlaylist;

    /** Broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /** The playlist loader being used */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /** The playlist expander being used */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** True if a playlist operation was cancelled */
    private volatile boolean cancelled;

    /** Current playlist loading or expanding status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The age limit is 0, so the file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = 
            new Intent(Radio83028_PlaylistManager.ACTION_LOAD, null, context,
                    Radio83028_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // Force load even if existing file is really old
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    //--------------------------------------------------------------------------

    /**
     * Tries to load a playlist from a file. If the file is too old (and
     * maxAgeMilliseconds is larger than 0), null is returned. If the loader was
     * cancelled or failed, null is also returned. Otherwise, the playlist is returned.
     * 
     * @param filename the filename of the playlist file
     * @param maxAgeMilliseconds if larger than 0, the maximum age that the file is allowed to be;
     *                           ignored otherwise
     * @return a newly created playlist if successful, null otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        // Load the file
        try {
            // Get the current time for checking the timestamp
            long currentTimeMillis = System.currentTimeMillis();

            // The time is taken before load(), so the time spent loading is not added to the
            // file's age.
            playlistLoader.load(this, filename);
            // A cancelled or failed loader returns null; a failed one sets ERROR_LOADING, a
            // cancelled one leaves the status as the caller set it (LOADING from onHandleIntent).
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Was it too old?
            long age = currentTimeMillis - playlistLoader.timestamp;
            // An age check runs only when maxAgeMilliseconds is above 0. A negative age (timestamp
            // in the future) counts as stale. Example: max 86400000 and a file written 90000000 ms
            // ago gives age 90000000 > max, so the status is STALE and null is returned.
            if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds))) {
                // It's fresh, set the status
                playlist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } else {
                // The file's too old
                setStatus(PlaylistStatus.STALE);
            }

            return playlist;

        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND, not as a loading error; onHandleIntent then
            // sends PLAYLIST_NOT_LOADED carrying this status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns loading and expanding status for playlists.
     * 
     * @return the loading and expanding status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN while no status has been saved yet.
        PlaylistStatus tmpStatus = PlaylistStatus.UNKNOWN;

        // Get the status from the saved preferences
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            String name;
            if (prefs.contains(PREFKEY_STATUS)) {
                name = prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // The stored string is an enum name written by setStatus.
                tmpStatus = PlaylistStatus.valueOf(name);
            }
        }

        return tmpStatus;
    }

    public static String getActionPrefix() {
        return Radio83028_PlaylistManager.PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /**
     * Supplies the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to a file.
     * 
     * @param filename the filename of the file to write
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
        // Bad input fails before the status moves to SAVING. broadcastError then sends
        // ERROR_SAVING.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // While the status is SAVING, onDestroy does not cancel the loader, so the write is not
        // cut off.
        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        // Save the playlist file
        try {
            playlistLoader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            // Broadcast that the playlist has been saved
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            // This is sent only after save() returns without an exception.
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Broadcast the error using the given filename and playlist id
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // This sends the current status, so callers set the error status before calling here.
        String statusName = status.name();
        broadcastIntent.putExtra(EXTRA_STATUS, statusName);

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sets the loading and expanding status for playlists. 
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field serves this instance. The preference copy is what readStatus and the is* checks
        // read.
        status = newStatus;

        String statusName = newStatus.name();

        // Save the status in preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) return;

            editor.putString(PREFKEY_STATUS, statusName);

            // commit() writes synchronously, so a readStatus call made after setStatus returns
            // already sees the new value.
            editor.commit();
        }
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These checks read the persisted status, not the field, so they work without a reference to
     * the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    //--------------------------------------------------------------------------

    public Radio83028_PlaylistManager() {
        // This name labels the IntentService worker thread.
        super("Radio83028_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must exist before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're in the middle of saving the playlist, don't kill access to it!
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status, unlike the loader above.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * <p>
     * This service handles loading, expanding, and saving playlist files.
     * </p>
     * <p>
     * The result of each step is sent as a broadcast. An expanded playlist
     * may be saved afterwards if requested. If an error occurs, an error
     * broadcast is sent.
     * </p>
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // The service can be handed a null intent when it is restarted.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            // Get the extras; the default maximum age is one day
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 = 24 × 60 × 60 × 1000 ms. createLoadIntent always passes 0 instead.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                    86400000L);

            // An absent or empty filename fails before any loading and reports ERROR_LOADING.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the file
            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

            // If the loading process was cancelled, report it and return
            if (cancelled) {
                // The flag is checked first because onStartCommand sets it at once, before the
                // loader notices. It is never cleared in this instance.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // All three cancel paths report CANCELLED_LOADING and skip the loaded/not-loaded
            // broadcasts.
            if (playlistLoader != null) {
                if (playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }

            if (playlistExpander != null) {
                if (playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }

            // If it was loaded, deliver the result
            if (playlist != null) {
                if (playlist != null) {
                    AudioService.onPlaylistLoaded(playlist);
                    // Broadcast that the playlist has been loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist changes only on a successful load, so a failed load keeps
                    // the previous playlist for EXPAND and SAVE.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // Didn't load the playlist file, broadcast so
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Receivers learn why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Get the extras containing resources ids
            final Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlist_id = playlist.id;

                int filesNameResId = 0;
                int titlesNameResId = 0;
                int descriptionsNameResId = 0;
                int trackTypesNameResId = 0;

                // Each id defaults to 0 when its extra is absent. All four arrays are passed to
                // expand() together.
                filesNameResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesNameResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsNameResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesNameResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding = true;
                // Only an empty filename turns saving off. A null filename defers to the extra,
                // and savePlaylist then reports ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                final Playlist expandedPlaylist;

                // A cancel received before expanding starts skips expand() entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesNameResId);
                            String[] titles = resources.getStringArray(titlesNameResId);
                            String[] descriptions = resources.getStringArray(descriptionsNameResId);
                            String[] trackTypes = resources.getStringArray(trackTypesNameResId);

                            // These fields are not set by the constructor, so they are copied from
                            // the source playlist before expand().
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.ownerClassName = playlist.ownerClassName;

                            expandedPlaylist = playlistExpander.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }

                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }

                // A cancel during expand() wins over its result, so nothing is broadcast as
                // expanded or saved.
                if (playlistExpander != null) {
                    if (playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist_id);
                        return;
                    }
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // Broadcast that the playlist has been expanded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The current playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the expanded one.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the EXPANDED broadcast and sends its own SAVED or error
                    // broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlist_id);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Setting SAVING here makes isSavingOrExpanding true before savePlaylist starts.
            setStatus(PlaylistStatus.SAVING);

            // Get the extras
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, so it can flag the work
            // running in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel loading or expanding the playlist
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // super queues every intent, CANCEL included, for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
