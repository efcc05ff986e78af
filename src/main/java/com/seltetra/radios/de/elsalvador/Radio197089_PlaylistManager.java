/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts and a status name kept in private
 * SharedPreferences. Loading reads a file through Playlist.PlaylistLoader, can reject it by age,
 * and stores the result in a static field. Expansion and saving both read that static field, so
 * they need an earlier successful load or a setLoadedPlaylist call. Expansion builds a new
 * playlist from four string-array resources and can then save it. A cancel request is caught in
 * onStartCommand on the main thread, which flags the running loader or expander, while static
 * helpers let other components read the stored status.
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
 * IntentService hands each intent to onHandleIntent in turn on one worker thread; every field
 * except loadedPlaylist belongs to the current instance and is lost when the service is destroyed.
 */
public class Radio197089_PlaylistManager extends IntentService {
    /**
     * Of these actions, only ACTION_LOAD has a factory method in this class.
     */
    private static final String ACTION_CANCEL = "com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, broadcasts and prefs name, so getPrefix()
     * plus a suffix never produces one of these keys.
     */
    private static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives a single service instance within the process; LOAD and EXPAND replace
     * it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel running work.
     */
    private volatile Playlist.PlaylistLoader storage = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, and nothing in this class sets it back to false, so once set
     * it affects every later LOAD and EXPAND handled by the same instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio197089_PlaylistManager() {
        super("Radio197089_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio197089_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On a silent
     * cancel no status is written, so the status stays LOADING; a silent failure is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            PlaylistStatus tempStatus = null;

            try {
                // The clock is read before the load starts, so the time spent loading does not
                // count toward the file's age.
                long rightNowMillis = System.currentTimeMillis();
                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long loadedAge = rightNowMillis - storage.timestamp;

                    // With a maximum age of 86400000 and a timestamp 90000000 ms before the clock
                    // reading, loadedAge is 90000000, which is above the limit, so the result is
                    // STALE. A timestamp later than the clock reading gives a negative age, which
                    // is also STALE.
                    if (maxAgeMillis > 0l && (loadedAge < 0l || loadedAge > maxAgeMillis)) {
                        tempStatus = PlaylistStatus.STALE;
                    } else {
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.hasFailed()) {
                    tempStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                tempStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                tempStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (tempStatus != null) {
                setStatus(tempStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value rather than the status field, so any component can call it with
     * its own context. valueOf needs the stored string to match a PlaylistStatus constant name
     * exactly.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (sp != null && sp.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Matches the prefix of the action names, broadcast names and prefs name, but not the extra
     * keys.
     */
    public static String getPrefix() {
        return "com.seltetra.radios.de.elsalvador.Radio197089.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Radio197089_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and an
     * error broadcast. An IOException from save ends up on the same path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);

            if (storage == null) {
                return;
            }

            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            } catch (IOException e) { e.printStackTrace(); }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field has to be updated before any broadcast, because broadcastError and the
        // not-loaded broadcast copy status.name() from this field.
        status = newStatus;

        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when they are non-null. The status extra
     * is always present, so callers must call setStatus first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // EXPANDING counts for isLoading and for isSaving as well as here, so readers polling
        // those helpers see expansion as busy.
        return (readStatus(context) == PlaylistStatus.EXPANDING ? true : false);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING ? true : false);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING ? true : false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, and onCreate runs before onStartCommand and
        // onHandleIntent, so it is set before any send.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when the stored status is not SAVING. A save that
        // savePlaylist has already flagged as SAVING is therefore left to finish.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename is checked, so isLoading reports true even for a
                // request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // When the extra is absent the limit is 86400000 ms, or 24 hours. createLoadIntent
                // always sets the extra to 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over any result, even after loadPlaylist has already
                    // stored FRESH.
                    if (cancelled || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else if (playlist != null) {
                        AudioService.onPlaylistLoaded(playlist);
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast is sent, so a receiver that calls
                        // getLoadedPlaylist sees the new playlist.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                Playlist expanded = null;

                if (playlist != null) {
                    // An absent extra gives 0, which is not a resource id that getStringArray can
                    // resolve, so callers must supply all four array ids.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename forces this to false. A null filename still reads the
                    // extra, and if the extra is true, savePlaylist then rejects the null and
                    // reports ERROR_SAVING.
                    boolean alsoSaving = (("".equals(filename)
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

            /*
            If the cancellation flag was set before expansion started,
            record the cancelled state and notify listeners:
             */
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();

                            if (res != null) {
                        /* Instantiate a PlaylistExpander and set it to the
                        instance variable:
                         */
                                expander =
                                        new Playlist.PlaylistExpander(playlist.id, playlist.name);

                                if (expander != null) {
                                    String[] files = res.getStringArray(filesId);
                                    String[] titles = res.getStringArray(titlesId);
                                    String[] descriptions = res.getStringArray(descriptionsId);
                                    String[] trackTypes = res.getStringArray(trackTypesId);
                                    // Copies the loaded playlist's repeat mode, shuffle mode and
                                    // owner class name onto the expander before expand and build
                                    // run.
                                    expander.repeatMode = playlist.repeatMode;
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.ownerClassName = playlist.ownerClassName;

                                    // Expand the playlist from the resource arrays
                                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel that arrives while expand is running wins over a built result, so
                    // the expanded playlist is thrown away and loadedPlaylist stays unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded object. loadedPlaylist is switched
                        // to the expanded one only afterwards.
                        AudioService.onPlaylistExpanded(expanded);

                // Send a broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                // If requested, also save the expanded playlist
                        if (alsoSaving) {
                            // savePlaylist stores SAVING and then SAVED or ERROR_SAVING, so after
                            // a chained save the stored status is no longer EXPANDED.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment; when nothing has been
                // loaded, savePlaylist reports ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel can
        // reach a load or expansion the worker thread is still running.
        String action = (intent == null ? null : intent.getAction());

        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;

            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed to super and queued, and onHandleIntent ignores it
        // when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
}
