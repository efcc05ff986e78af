/*
 * Runs playlist load, expand and save jobs as an IntentService, reporting each outcome through
 * local broadcasts and through a status name stored in private shared preferences. ACTION_LOAD
 * reads a file through Playlist.PlaylistLoader, may reject it as stale, and on success stores it
 * in the static currentPlaylist. ACTION_EXPAND builds a larger playlist from that current one plus
 * four string-array resources and can then save it, while ACTION_SAVE writes the current playlist
 * to a file. Jobs run one at a time on the worker thread; ACTION_CANCEL is acted on in
 * onStartCommand on the main thread, setting the volatile flag and the loader and expander state
 * that the worker checks. Expand and save need a playlist loaded earlier or set through
 * setCurrentPlaylist, and other components follow progress through the static is... methods, which
 * read the stored status.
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

public class Radio83027_PlaylistManager extends IntentService {

    /**
     * Each action and broadcast name is getActionPrefix() followed by a suffix, so ACTION_LOAD is
     * the prefix plus "action.LOAD".
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These public keys carry the inputs of ACTION_EXPAND: four string-array resource ids and
     * whether to save the result.
     */
    public static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static so that it outlives each service instance, because an IntentService stops itself once
     * its queue is empty. EXPAND and SAVE read the playlist left here by an earlier LOAD, by an
     * earlier EXPAND or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the last value passed to setStatus. broadcastError reads it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The loader and expander of the job in progress are kept in fields so that onStartCommand and
     * onDestroy, which run on the main thread, can cancel work running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never reset, so every later LOAD or EXPAND job handled by the
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled = false;

    public Radio83027_PlaylistManager() {
        super("Radio83027_PlaylistManager");
    }

    /** Returns an intent to start the service, with the action set to ACTION_LOAD,
     * the FILENAME extra set to filename and no maximum age. */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(ACTION_LOAD, null, context, Radio83027_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness test in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns the playlist, or null when it is stale, missing, unreadable, cancelled or flagged
     * with an error. Only success, staleness, a loader error and exceptions change the status; a
     * cancel leaves it as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
            try {
                // The current time is taken before the read, so the age is measured from the
                // moment loading started.
                long currTime = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // A negative age, meaning a timestamp in the future, also counts as stale.
                    // Example with a maximum of 86,400,000 ms: a cache 90,000,000 ms old gives
                    // STALE and a null result, while one 3,600,000 ms old gives FRESH and a
                    // playlist.
                    long cacheAge = currTime - loader.timestamp;
                    if(maxAgeMillisecs > 0 && (cacheAge < 0 || cacheAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if(loader.hasFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch(FileNotFoundException fne) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch(IOException ie) {
                ie.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only the failure paths set newStatus, because success and staleness already called
            // setStatus inside the try block.
            if(newStatus != PlaylistStatus.UNKNOWN) {
                setStatus(newStatus);
            }
        }
        return result;
    }

    /** Returns the stored PlaylistStatus. */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when nothing has been stored yet. The preferences name and the
        // "STATUS" key must match those used by setStatus.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                "com.seltetra.radios.de.elsalvador.Radio83027.PlaylistManager", MODE_PRIVATE);
        if(settings != null) {
            if(settings.contains("STATUS")) {
                // The stored string is the enum name written by setStatus, and valueOf turns it
                // back into the constant.
                result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.seltetra.radios.de.elsalvador.Radio83027.PlaylistManager.";
    }

    /** Sets the current (in-memory) playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes SAVING first, so isSavingOrExpanding reports true while the write runs. Success sets
     * SAVED and broadcasts BROADCAST_PLAYLIST_SAVED with the filename. A null playlist, a null or
     * empty filename, or an IOException sets ERROR_SAVING and sends an error broadcast carrying
     * only the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is stored in the field so that onStartCommand can mark it CANCELLED
            // during the write.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException ie) {
                    ie.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /** Sets the current state. */
    private void setStatus(PlaylistStatus newStatus) {
        // Updates both the in-memory field and shared preferences. Because commit writes
        // synchronously, a static is... query made after this returns sees the new value.
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(
                "com.seltetra.radios.de.elsalvador.Radio83027.PlaylistManager", MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name, so setStatus must be called first for
     * the broadcast to report the right cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /** Returns the current playlist in memory. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Whether we're expanding*/
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it answers without needing a service instance.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /** Whether we're loading or expanding, as opposed to not running at all, or saving. */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /** Whether we're saving or expanding, as opposed to not running at all or loading. */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through the support LocalBroadcastManager, so they stay inside the app's
        // process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless the status is SAVING, a loader that is still loading or saving is marked
        // CANCELLED. A pending or running expander is cancelled regardless of the status.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                if(loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, handling one intent at a time in the order they
        // arrived.
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true from the very start of the job.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms (24 hours) applies only when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns, so a cancel that arrives
                    // mid-load still discards any playlist that was read and reports
                    // CANCELLED_LOADING. A cancelled expander left over from an earlier EXPAND job
                    // in the same instance also triggers this branch.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    if(playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            // AudioService is told about the playlist before currentPlaylist is
                            // replaced and the broadcast is sent.
                            AudioService.onPlaylistLoaded(playlist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                // Expands from the static currentPlaylist rather than from a file. When none is
                // loaded, the job ends at once with ERROR_EXPANDING and an error broadcast without
                // a filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basicPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if(basicPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String basicPlaylistId = basicPlaylist.id;
                    // A missing resource-id extra reads as 0. The four arrays are passed to expand
                    // in the order files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than the empty string. A
                    // null filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basicPlaylist.id);
                        return;
                    } else {
                        if (basicPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // A new expander is created for each job and stored in the field
                                // so that a cancel on the main thread can reach it while expand
                                // runs.
                                expander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.title);
                                if (expander != null) {
                                    String[] newFiles = resources.getStringArray(filesResId);
                                    String[] newTitles = resources.getStringArray(titlesResId);
                                    String[] newDescriptions = resources.getStringArray(descriptionsResId);
                                    String[] newTrackTypes = resources.getStringArray(trackTypesResId);
                                    expander.author = basicPlaylist.author;
                                    expander.description = basicPlaylist.description;
                                    expander.image = basicPlaylist.image;
                                    expander.ownerClassName = basicPlaylist.ownerClassName;
                                    expandedPlaylist = expander.expand(newFiles
                                            , newTitles
                                            , newDescriptions
                                            , newTrackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel that arrives while expanding is detected here, after build. The
                    // result is dropped and CANCELLED_EXPANDING is reported with the basic
                    // playlist's id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basicPlaylistId);
                        return;
                    } else {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basicPlaylistId);
                        } else {
                            // On success the status moves to EXPANDED, and then to SAVING followed
                            // by SAVED or ERROR_SAVING when saveAfterExpanding is true.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; savePlaylist rejects a null
                // one.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Cancel requests are handled here on the main thread because the worker is busy with the
     * earlier job until it finishes. Setting the loader state and cancelling the expander lets the
     * worker's own checks end that job. The cancel intent is still passed to super, so it later
     * reaches onHandleIntent, which takes no action for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;               //Cancels loading/saving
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
