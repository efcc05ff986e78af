/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, which handles queued
 * intents one at a time, and reports each outcome through local broadcasts. Each step writes a
 * PlaylistStatus both to a volatile field and to SharedPreferences, so the static helpers can
 * query progress without a service instance. Playlists that are loaded or expanded are kept in the
 * static currentPlaylist, which EXPAND and SAVE read, so a LOAD or a call to setCurrentPlaylist
 * has to come first. A CANCEL intent is handled on the main thread in onStartCommand; it sets
 * flags that the worker checks once the loader or expander returns.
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

public class Radio89268_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.seltetra.radios.de.elsalvador";
    /**
     * This preference file holds only the STATUS key. setStatus writes it and readStatus reads it,
     * so status is visible across threads and across service instances.
     */
    private static final String PREFS_NAME = PACKAGE_NAME + ".Radio89268.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Radio89268.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the action strings, so senders should use these
     * constants rather than building keys by hand.
     */
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * This is static, so a playlist survives after the service stops and a new instance is created
     * for the next intent.
     */
    private static Playlist currentPlaylist = null;

    /**
     * It is volatile because the worker thread writes it and onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader field is shared by load and save, so whichever operation ran last is the one that
     * cancellation reaches.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this flag, and nothing here resets it. Once it is set, later LOAD
     * and EXPAND requests handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * A max age of 0 turns off the staleness test, because loadPlaylist checks age only when
     * maxAgeMillis > 0. Without this extra, onHandleIntent falls back to 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio89268_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and is fresh enough.
     * Example: with maxAgeMillis 3,600,000 and a timestamp two hours old, age is 7,200,000, which
     * exceeds the limit, so the status is STALE and the result is null. On cancellation the status
     * stays LOADING, and the caller reports it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist nowPlaying = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Time is sampled before the load, so the duration of the load does not count
                // toward the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTimeMillis - loader.timestamp;
                    // A negative age means the timestamp lies in the future, and that is also
                    // treated as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        nowPlaying = loader.createPlaylist(this);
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

        return nowPlaying;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored name is not a constant of PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            String statusName = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code seed the playlist that a later EXPAND or SAVE request will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Wraps the playlist in a new loader and stores it in the field so cancellation can reach it.
     * Success broadcasts PLAYLIST_SAVED with the filename; an I/O error or bad input goes through
     * broadcastError.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus on another thread sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name as an extra so receivers can tell error causes apart. Callers
     * therefore call setStatus first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they work from any
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus mediaCenterStatus = readStatus(context);
        return (mediaCenterStatus == PlaylistStatus.LOADING ||
                mediaCenterStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus mediaCenterStatus = readStatus(context);
        return (mediaCenterStatus == PlaylistStatus.SAVING ||
                mediaCenterStatus == PlaylistStatus.EXPANDING);
    }

    public Radio89268_PlaylistManager() {
        super("Radio89268_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A load is cancelled on destroy, but a save that is running is not, so a write in
        // progress is not abandoned.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms, which is one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A missing or empty filename fails before any file access and is reported as
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel can come from the service flag, the loader state or the expander, and
                // cancellation takes precedence over any playlist that was returned.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    // The status extra tells receivers why nothing loaded, such as STALE or
                    // NOT_FOUND.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        // AudioService is notified before currentPlaylist is replaced and before
                        // the broadcast is sent.
                        AudioService.onPlaylistLoaded(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }

                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                // All four resource ids are needed: getStringArray throws
                // Resources.NotFoundException for an id that names no array, and 0 is the default
                // here.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string blocks saving here. A missing filename still enables the
                // save, and savePlaylist then reports ERROR_SAVING.
                boolean doSaveAfterExpanding = !"".equals(expandedFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the source playlist's metadata, so the expanded
                            // playlist keeps the same id, title, description, author, image and
                            // owner.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.ownerClassName = playlist.ownerClassName;
                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                }

                // This is checked after expand returns, so a cancel that arrives during expansion
                // wins over any result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // The status is set to EXPANDED only after a non-null result that was not
                // cancelled.
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);

                // This receives the expanded playlist; currentPlaylist is replaced only below.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced after AudioService is notified, so a later SAVE
                    // writes the expanded version.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // The save runs after the EXPANDED broadcast, so receivers see EXPANDED before
                // SAVED or ERROR.
                if (doSaveAfterExpanding) {
                    savePlaylist(expandedPlaylist, expandedFilename);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here lets isSavingOrExpanding report progress. savePlaylist
                // overwrites it with ERROR_SAVING if there is no playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand so it can interrupt a running request.
                return;
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect right away
     * instead of waiting behind the request being handled. stopSelf leads to onDestroy, which
     * cancels any remaining work. The CANCEL intent is still handed to super, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
