/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so static helpers such as readStatus let other
 * components query progress without a handle on the service. A successful load or expand first
 * hands the playlist to AudioService, then replaces the static currentPlaylist, which the expand
 * and save actions later read as their input. A CANCEL intent is acted on in onStartCommand on the
 * main thread, flagging the running loader or expander, while onHandleIntent checks those flags
 * around its blocking work.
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

public class Radio83055_PlaylistManager extends IntentService {

    // prefix of this service's action and broadcast names
    public static String    getPrefix() {
        // Actions are built from this prefix, and its form without the trailing dot names the
        // SharedPreferences file used by setStatus and readStatus; extra keys use a different
        // prefix and cannot be derived from it.
        return "com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.";
    }

    // volatile bool that allows cancellation to be signalled from the UI but read by the worker thread
    private volatile boolean cancelled;

    // sets the current Playlist
    static void setCurrentPlaylist(Playlist pl) {
        // Writes the shared static that the EXPAND and SAVE actions use as their source playlist.
        currentPlaylist = pl;
    }
    // holds a handle to the current Playlist for use by the UI
    static private Playlist currentPlaylist;

    // volatile enum holding the current status, also persisted to SharedPreferences
    private volatile PlaylistStatus status      = PlaylistStatus.UNKNOWN;

    // local broadcast manager used to post the results
    private LocalBroadcastManager    broadcastManager;

    // handle on the playlist expander object while it's working
    private volatile Playlist.PlaylistExpander       expander;

    // handle on the playlist file loader while it's working
    private volatile Playlist.PlaylistLoader         loader;

    // creates an intent that loads a Playlist from the named file
    static Intent   loadIntent(Context context, String filename) {
        Intent i = new Intent("com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.action.LOAD", null, context, Radio83055_PlaylistManager.class);
        i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
        // a max age of 0 disables the age check
        i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return i;
    }
    /**
     * Loads filename through a new PlaylistLoader and returns the built Playlist, or null when the
     * file is missing, unreadable, cancelled or older than maxAgeMilliSecs; status becomes
     * NOT_FOUND, ERROR_LOADING, STALE or FRESH to match, and is left unchanged when the loader is
     * cancelled without failing.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMilliSecs) {
        Playlist pl = null;
        // Stored in the field, not a local, so onStartCommand and onDestroy can cancel it while
        // load blocks.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the blocking load so the time spent loading does not
                // add to the file's age.
                long now = System.currentTimeMillis();
                // will block - that's OK because we're on the worker thread
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    boolean deemedTooOld = false;
                    // Example: with the 24-hour default of 86400000 ms, a file saved 25 hours
                    // earlier has an age of 90000000 and is rejected as STALE; a timestamp in the
                    // future gives a negative age and is rejected too.
                    long fileAge = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0)	{
                        if ((fileAge < 0) || (fileAge > maxAgeMilliSecs)) {
                            deemedTooOld = true;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }

                    if (!deemedTooOld) {
                        pl = loader.createPlaylist(this);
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
        return pl;
    }

    // saves the playlist to the named file
    // creates and posts a PLAYLIST_SAVED or ERROR broadcast as appropriate
    private void savePlaylist(Playlist pl, String filename) {
        // Rejects a null playlist and a null or empty filename, falling through to the
        // ERROR_SAVING path below.
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
                // Reuses the loader field, so onStartCommand and onDestroy see the loader doing
                // the save.
                loader = new Playlist.PlaylistLoader(pl);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        // create a broadcast message to indicate success
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
        }
        // error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists its enum name under STATUS; commit writes
     * synchronously, so a readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;
        SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    // creates and posts an ERROR broadcast with the specified info
    private void broadcastError(String filename, String playlistId) {
        // create a broadcast message to indicate failure and whatever other info is possible
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent as the reason, so callers must call setStatus before this for
        // receivers to see the right one.
        broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // constructor required for use with IntentService
    public Radio83055_PlaylistManager() {
        // The name is given to IntentService's worker thread.
        super("Radio83055_PlaylistManager");
    }

    // returns a handle on the current Playlist, if any
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // test whether we're currently expanding any playlist
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it reflects the last status written to that preferences file,
     * not only a service that is running now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus saved_status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // the status is stored by name
            String str_status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            saved_status = PlaylistStatus.valueOf((str_status));
        }
        return saved_status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, so every broadcast sent from the worker methods has a
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // don't cancel the loader if in the middle of saving a Playlist
        if (status != PlaylistStatus.SAVING) {
            // Cancellation is signalled only by setting the loader's state field to CANCELLED.
            if (loader != null && (loader.isLoading()||loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending()||expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // runs on the worker thread
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each action sets a starting status, does its blocking work and ends with one result
        // broadcast, except CANCEL, which sends none, and EXPAND with saving, which adds the
        // save's broadcast.
        if (intent != null) {
            // process the request on the worker thread

            final String action = intent.getAction();

            if ("com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
                // default maximum age is 24 hours
                final long maxAgeMilliSecs = intent.getLongExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylistFile(filename, maxAgeMilliSecs);
                    // Checked after the load returns because a CANCEL from onStartCommand may have
                    // arrived during it; any of the three signals wins over a loaded playlist and
                    // is reported as CANCELLED_LOADING through an ERROR broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (pl != null) {
                        // AudioService gets the playlist before currentPlaylist is replaced and
                        // the broadcast sent; status stays FRESH as set by loadPlaylistFile.
                        AudioService.onPlaylistLoaded(pl);
                        // create a broadcast message to indicate success and the id of the Playlist
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        // create a broadcast message to indicate failure and whatever other info is possible
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status tells receivers the reason: NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING through the generic
                    // ERROR broadcast, not PLAYLIST_NOT_LOADED.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            } else if ("com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                // Expands the current static playlist using four string-array resources named by
                // the intent; a missing id extra defaults to 0.
                Playlist origpl = currentPlaylist;
                String playlistId = "";
                String filename = null;
                boolean saveAfterExpanding = false;
                if (origpl != null) {
                    playlistId = origpl.id;
                    int filesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test as well; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origpl.id);
                        return;
                    } else if (origpl != null) {
                        // expand the Playlist
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so a CANCEL handled in onStartCommand can reach
                            // it during expand.
                            expander = new Playlist.PlaylistExpander(origpl.id, origpl.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // set whatever fields it needs in order to expand correctly
                                expander.creator = origpl.creator;
                                expander.image = origpl.image;
                                expander.annotation = origpl.annotation;
                                expander.ownerClassName = origpl.ownerClassName;
                                pl = expander.expand(files, titles, descriptions, trackTypes).build();

                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A cancelled expander takes priority over a built playlist; a null pl without
                // cancellation, such as when getResources returned null, becomes ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // notify the AudioService with the expanded Playlist
                        AudioService.onPlaylistExpanded(pl);
                        // create a broadcast message to indicate success and the id of the Playlist
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only after AudioService has received the expanded playlist.
                            currentPlaylist = pl;
                            broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // save the expanded Playlist if requested
                        if (saveAfterExpanding) {
                            savePlaylist(pl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }
                    return;
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and reads currentPlaylist, so a SAVE before any
                // load or expand reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel?
        if (intent != null && "com.seltetra.radios.de.elsalvador.Radio83055.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            // signal cancellation on the appropriate worker
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels any loader or expander still
            // working.
            stopSelf();
        }
        // super still queues the CANCEL intent, which onHandleIntent treats as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

}
