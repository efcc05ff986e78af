/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. onHandleIntent picks the work by
 * intent action. A load reads a saved file through a PlaylistLoader and rejects it if it is too
 * old. An expand builds a fuller playlist from four string-array resources through a
 * PlaylistExpander. A save writes the current playlist to a file. Each step records a
 * PlaylistStatus both in the volatile field and in a private SharedPreferences file, so static
 * helpers such as isLoading can report progress to other components. The static currentPlaylist
 * carries a loaded or expanded playlist into later expand and save intents, while cancel intents
 * are acted on in onStartCommand on the main thread.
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

public class Radio83059_PlaylistManager extends IntentService {
    // flag used to signal that the current process should be stopped
    private volatile boolean cancelled;

    // loadTask and expandTask are volatile too since they may be read from a different thread
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Set in onCreate and used for every broadcast, so the messages stay inside the app's process.
     */
    private LocalBroadcastManager broadcaster;

    // volatile field needed for thread safety
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives one service instance. It is set after a successful load or expand and
     * by setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any saved file is accepted
     * whatever its timestamp. Without this extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio83059_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Loads a playlist from a saved file
     * @param filename name of the playlist file (just the name, not full path)
     * @param maxAgeMillis a saved playlist file older than maxAgeMillis milliseconds
     *	is not loaded (if specified and > 0)
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before loading starts, so onStartCommand or onDestroy can mark it
        // cancelled while load runs on the worker thread.
        loadTask = new Playlist.PlaylistLoader();
        if(loadTask != null) {
            PlaylistStatus playlistStatus;
            try {
                // The current time is taken before the load, so age is the file's timestamp
                // measured against the start of the load.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                // If the load is cancelled, this returns null without saving a status, so the
                // status stays LOADING from onHandleIntent. A failed load saves ERROR_LOADING.
                if(!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    // Example: a file stamped 90,000,000 ms ago with a max age of 86,400,000 gives
                    // an age over the limit, so the status is STALE. A negative age means a
                    // timestamp in the future, which is treated as stale as well.
                    long age = now - loadTask.timestamp;
                    if(maxAgeMillis > 0) {
                        if(age < 0 || age > maxAgeMillis) {
                            saveStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loadTask.createPlaylist(this);
                    saveStatus(PlaylistStatus.FRESH);
                } else if(loadTask.hasFailed()) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch(FileNotFoundException fe) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch(IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only after one of the exceptions above. A normal or cancelled load has
            // already returned.
            saveStatus(playlistStatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string must be an enum name,
     * which saveStatus guarantees by writing name(); any other value would make valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PROP_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Actions and broadcasts share this prefix. Intent extras use EXTRA_PREFIX, which differs.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saving the playlist to file
     * @param filename just the name of the file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty file name, or no playlist, is reported as ERROR_SAVING. A null file name
        // is simply left out of the error broadcast.
        if(playlist == null || filename == null || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // onDestroy reads this SAVING status to leave a save running. That matters because the
        // save also uses the loadTask field.
        saveStatus(PlaylistStatus.SAVING);

        // The loader is built around the playlist to save and kept in loadTask, so onDestroy and
        // onStartCommand see it as the current task.
        loadTask = new Playlist.PlaylistLoader(playlist);
        if(loadTask != null) {
            try {
                loadTask.save(this, filename);

                saveStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }

            // Reached only when save threw an IOException.
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the volatile field first, then persists the enum name under PROP_STATUS. commit writes
     * synchronously, so readStatus in another component sees the new value once this returns.
     */
    private void saveStatus(PlaylistStatus st) {
        status = st;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PROP_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name travels with every error, so receivers can tell a failure from a
     * cancellation and learn which action was involved. File name and playlist id are added only
     * when not null.
     */
    private void broadcastError(String filename, String pid) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if(pid != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, pid);
        }
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both helpers
     * report busy.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio83059_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Radio83059_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcaster is set before the first
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // saving is not cancelled on destroy
        if(status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
            // The state is set directly on the loader rather than through a cancel method, as the
            // expander uses.
            loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is saved before the file name is checked. If the load is later
                // cancelled, CANCELLED_LOADING replaces it below.
                saveStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default is 86,400,000 ms, which fits in an int before widening to
                // long. It applies only when the intent has no max-age extra.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000); // 1 day
                if(filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after the load returns, so a file that loaded fully is still reported as
                // CANCELLED_LOADING if the cancel flag or either task's cancelled state is set by
                // then.
                if(cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(playlist != null) {
                    if(playlist != null) {
                        // AudioService gets the playlist before the broadcast goes out and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    Intent i = new Intent();
                    // Receivers learn the reason from EXTRA_STATUS rather than from a separate
                    // action.
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if(playlist == null) {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String pid = playlist.id;

                // A missing extra leaves 0, which is not a valid resource id, so the matching
                // getStringArray call would throw.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test because only the empty string is excluded.
                // savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if(cancelled) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if(playlist != null) {
                    Resources res = getResources();
                    if(res != null) {
                        // The expander starts from the current playlist's id and name; its info
                        // and owner class are copied next.
                        expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if(expandTask != null) {
                            String[] files = res.getStringArray(filesResourceId);
                            String[] titles = res.getStringArray(titlesResourceId);
                            String[] descriptions = res.getStringArray(descriptionsResourceId);
                            String[] trackTypes = res.getStringArray(trackTypesResourceId);

                            expandTask.info = playlist.info;
                            expandTask.info = playlist.info;
                            expandTask.ownerClassName = playlist.ownerClassName;
                            // All four arrays are passed to the expander, and build produces the
                            // new playlist.
                            expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked only after expand returns, so a cancelled expand
                // discards its result here.
                if(expandTask != null && expandTask.isCancelled()) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pid);
                    return;
                }

                if(expandedPlaylist != null) {
                    saveStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if(expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist means a later save intent writes the expanded
                        // playlist.
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(i);
                    }

                    // When saving follows, the stored status moves from EXPANDED to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    if(save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pid);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Set here as well as inside savePlaylist, which replaces it with ERROR_SAVING if
                // the playlist or file name is missing.
                saveStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_PLAYLIST_LOAD.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
        // takes effect at once instead of waiting behind queued work.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_CANCEL_PLAYLIST_LOAD.equals(action)) {
            cancelled = true;
            if(loadTask != null) {
                loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if(expandTask != null) {
                expandTask.cancel();
            }
            // The cancel intent is still passed to super and queued, but onHandleIntent does
            // nothing for it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The preferences file name is built from the package name, so each app package gets its own
     * status store.
     */
    public static final String SHARED_PREFS_FILE = Radio83059_PlaylistManager.class.getPackage().getName() + ".Radio83059.PlaylistManager";
    public static final String PROP_STATUS = "STATUS";

    // Actions

    private static final String PREFIX = Radio83059_PlaylistManager.class.getPackage().getName() + ".Radio83059.PlaylistManager.";

    public final static String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL_PLAYLIST_LOAD = PREFIX + "action.CANCEL";

    //Broadcasts

    /**
     * A broadcast message that the playlist stored in EXTRA_FILENAME file has been loaded.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * A broadcast message that the current playlist has been expanded.
     */
    public final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * A broadcast message that the playlist has been saved to file.
     */
    public final static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * A broadcast message that loading, expanding or saving the playlist failed or was cancelled.
     */
    public final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * Sent when a load ends without a playlist. It carries EXTRA_STATUS and EXTRA_FILENAME.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Intent Extra variable names

    private static final String EXTRA_PREFIX = Radio83059_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.";

    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
}
