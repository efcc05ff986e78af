/*
 * Runs playlist jobs on one background worker thread: loading a stored playlist file, expanding
 * the current playlist from string-array resources, and saving it back to a file. onHandleIntent
 * picks the job from the intent action and reports each result as a local broadcast carrying the
 * filename, playlist id or status name. Every status change is written to private shared
 * preferences, so other components can check progress through readStatus and the is... helpers
 * without binding to the service. The playlist last loaded or expanded is kept in a static field
 * shared by all instances, and the expand and save jobs read it. Cancel requests are caught in
 * onStartCommand on the main thread, so they can flag the loader and expander while another job is
 * still running.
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
 * An {@link IntentService} for loading playlists, expanding them, and saving them (where appropriate).
 */
public class Radio83047_PlaylistManager extends IntentService {

    /**
     * Shared root for the action and broadcast names, and also used as the name of the shared
     * preferences file that holds the status.
     */
    private static final String prefix = "com.seltetra.radios.de.elsalvador.Radio83047.PlaylistManager.";
    private static final String preferencesName = prefix;

    /**
     * Intent action to load a local playlist file
     */
    public static final String ACTION_LOAD = prefix + "action.LOAD";

    /**
     * Intent action to expand a playlist
     */
    public static final String ACTION_EXPAND  = prefix + "action.EXPAND";

    /**
     * Intent action to save a playlist
     */
    public static final String ACTION_SAVE  = prefix + "action.SAVE";

    /**
     * Intent action to cancel loading, expanding, or saving.
     */
    public static final String ACTION_CANCEL  = prefix + "action.CANCEL";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered inside this app
     * get them.
     */
    private static final String broadcastPrefix = prefix + "broadcast.";

    /**
     * Broadcast action indicating that the playlist has been successfully loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED = broadcastPrefix + "PLAYLIST_LOADED";

    /**
     * Broadcast action indicating that the playlist has been successfully saved
     */
    public static final String BROADCAST_PLAYLIST_SAVED = broadcastPrefix + "PLAYLIST_SAVED";

    /**
     * Broadcast action indicating that the playlist has been successfully expanded
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = broadcastPrefix + "PLAYLIST_EXPANDED";

    /**
     * Broadcast action indicating that the playlist was not loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcastPrefix + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action indicating that loading, expanding, or saving a playlist failed or was cancelled.
     */
    public static final String BROADCAST_ERROR = broadcastPrefix + "ERROR";

    /**
     * Extra keys use their own prefix, so senders and receivers must use these constants and not
     * build keys from the action prefix.
     */
    private static final String extraPrefix = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";

    /**
     * Holds PlaylistStatus.name(), which receivers can turn back into the enum with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = extraPrefix + "STATUS";

    public static final String EXTRA_FILENAME = extraPrefix + "FILENAME";

    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; if the extra is
     * missing, onHandleIntent uses 86400000 ms, which is one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";

    /**
     * This and the next three extras are string-array resource ids that the expand job reads with
     * getIntExtra, which defaults to 0.
     */
    public static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";

    /**
     * Takes effect only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so it is
     * volatile.
     */
    private volatile boolean cancelled;

    /**
     * Used for both loading and saving; onStartCommand and onDestroy cancel it by setting its
     * state directly.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the status that setStatus saves; it fills EXTRA_STATUS in outgoing
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives the service instance, because an IntentService stops itself once its
     * queue is empty.
     */
    private static Playlist loadedPlaylist;

    /**
     * Creates an {@link IntentService}.
     */
    public Radio83047_PlaylistManager() {
        super("Radio83047_PlaylistManager");
    }

    /**
     * Creates an intent that loads the given playlist file, without treating it as stale.
     * @param filename the filename of the playlist to be loaded
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio83047_PlaylistManager.class);
        intent.putExtra(Radio83047_PlaylistManager.EXTRA_FILENAME, filename);
        // Zero turns off the age check; without this extra the load would use the one-day default.
        intent.putExtra(Radio83047_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and the file is fresh
     * enough; otherwise it returns null and sets the status. A cancelled load returns null and
     * leaves the status alone, so the caller must check for cancellation first. Example: with
     * maxAgeMillisecs 86400000 and begin minus timestamp 90000000, the status becomes STALE and
     * null is returned.
     */
    private Playlist loadPlaylist(String filename, long  maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long begin = System.currentTimeMillis();
                loader.load(this, filename);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    // The age runs from the start of this load back to loader.timestamp, so a
                    // timestamp in the future gives a negative age, which also counts as stale.
                    long fileAge = begin - loader.timestamp;
                    if ((maxAgeMillisecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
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
     * Works from any ContextWrapper, such as an activity, because it only reads the shared
     * preferences file; valueOf needs the stored string to match a constant name exactly.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getPrefix() {
        return prefix;
    }

    /**
     * Lets other code replace the playlist that later expand and save jobs will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio83047_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Wraps the playlist in a PlaylistLoader to write it. While it writes, the status is SAVING,
     * which makes onDestroy leave the loader alone. A null playlist or a null or empty filename
     * gives ERROR_SAVING and an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so the stored status is in place before any broadcast that
     * follows, and a receiver calling readStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Includes the current status so receivers can tell which kind of failure or cancellation
     * happened.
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

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled, so every broadcast path has a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels an active loader unless it is saving, and cancels an active expander.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers queued intents here one at a time on its single worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long  maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && (!("".equals(filename)))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked before the null test, because a cancelled load also returns null.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent nintent = new Intent();
                        nintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        nintent.addCategory(Intent.CATEGORY_DEFAULT);

                        nintent.putExtra(EXTRA_STATUS, status.name());
                        nintent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(nintent);
                    } else {
                        if (playlist != null) {
                            // AudioService is told before the broadcast goes out.
                            AudioService.onPlaylistLoaded(playlist);
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored statically so later expand and save jobs can use it.
                            loadedPlaylist = playlist;

                            bintent.putExtra(EXTRA_FILENAME, filename);
                            bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bintent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist last stored in loadedPlaylist, not on anything
                // in the intent.
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename gets past this check,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this job started stops it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander copies the id, name, owner class, description,
                            // category and author of the current playlist.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            this.expander.ownerClassName = playlist.ownerClassName;
                            if (expander != null) {
                                String[] urls = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                // expand() takes the four resource arrays, and build() produces
                                // the new playlist.
                                expandedPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancellation during expansion is reported even if a playlist was built,
                    // and that playlist is then thrown away.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent bintent = new Intent();
                                bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                bintent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the loaded one for later jobs.
                                loadedPlaylist = expandedPlaylist;

                                bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(bintent);
                            }

                            // When saving follows, receivers get both the EXPANDED and the SAVED
                            // broadcast, or EXPANDED followed by ERROR.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the static field holds now, which may come from a load,
                // an expand or setLoadedPlaylist.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because a queued intent would only run
            // after the job it is meant to cancel.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, where IntentService quits its looper
                // and drops intents still waiting in the queue.
                stopSelf();
            }
        }
        // The super call also queues the cancel intent, which onHandleIntent ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
