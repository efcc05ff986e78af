/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in the
 * volatile status field and also in private shared preferences, so the static isExpanding,
 * isLoadingOrExpanding and isSavingOrExpanding checks can read progress from any context. A
 * successful load or expansion replaces the static currentPlaylist. A later expand or save request
 * reads that playlist as its source, so it needs an earlier load or a setCurrentPlaylist call.
 * Cancel requests are caught in onStartCommand, which sets cancelled and cancels the active loader
 * and expander.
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

public class Radio83057_PlaylistManager extends IntentService
{
    /**
     * The prefix ends with a dot. With that dot removed, it names the shared preferences file that
     * holds the STATUS key.
     */
    protected static final String PACKAGE_PREFIX = "com.seltetra.radios.de.elsalvador.Radio83057.PlaylistManager.";

    /**
     * Last status set by this instance. It is volatile because onDestroy runs on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Most recent loader and expander, kept in fields so that onStartCommand and onDestroy can
     * cancel work that is still running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request. Nothing in this class clears it, so every later load or expand
     * request handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared across service instances. It is written by a successful load or
     * expand and by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    public static final String ACTION_LOAD_PLAYLIST = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_CANCEL_PLAYLIST = PACKAGE_PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE_PLAYLIST = PACKAGE_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND_PLAYLIST = PACKAGE_PREFIX + "action.EXPAND";

    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. It applies only when a load intent has no
     * EXTRA_MAX_AGE_MILLISECS extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

    static Intent createLoadPlaylistIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio83057_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a stored playlist of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio83057_PlaylistManager() {
        super("Radio83057_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
        cancelled = false;
        loader = null;
        expander = null;
    }
    
    /**
     * Returns a playlist only when the loader was neither cancelled nor failed and, if
     * maxAgeMillis > 0, the stored timestamp falls inside the window. Otherwise it returns null
     * with status set. Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old gives
     * age > max, so the status is STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                boolean ok = true;
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status at LOADING here. onHandleIntent then sees
                // loader.isCancelled() and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    ok = false;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                if (ok && (maxAgeMillis > 0)) {
                    long age = now - loader.timestamp;
                    // A negative age means the timestamp is later than now, and that is treated as
                    // stale as well.
                    if ((age < 0) || (age > maxAgeMillis)) {
                        ok = false;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                if (ok) {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;  
    }
    
    /**
     * Reads the STATUS value written by setStatus and returns UNKNOWN when the key is absent.
     * valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Radio83057_PlaylistManager.PACKAGE_PREFIX.substring(0, Radio83057_PlaylistManager.PACKAGE_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }
    
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        Radio83057_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
     * plus an error broadcast. This replaces the loader field, so a cancel that arrives during the
     * save targets the saving loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = true;
        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
            ok = false;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);            
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(playlistIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    ok = false;
                }
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The extra carries the current status name so receivers can tell which failure happened. The
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);        
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status rather than the field, so any ContextWrapper can
     * call them without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING.equals(readStatus(context));        
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);        
        return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);        
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);        
        return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);        
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);        
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so shutdown does not interrupt a
        // save in progress.
        if ( ! PlaylistStatus.SAVING.equals(status)) {
            if ((null != loader) && (loader.isLoading() || loader.isSaving())) {
                // Setting the state field directly is how this class marks a loader cancelled.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((null != expander) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before anything else, so isLoadingOrExpanding stays true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel can come from the flag, the loader or an expander kept from an
                    // earlier expand. Any of them turns the result into CANCELLED_LOADING, even
                    // when a playlist was built.
                    if (!cancelled && ((null == loader) || !loader.isCancelled()) && ((null == expander) || !expander.isCancelled())) {
                        if (null != playlist) {
                            // AudioService is told first. The playlist then becomes
                            // currentPlaylist before the broadcast goes out.
                            AudioService.onPlaylistLoaded(playlist);
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistIntent);
                        }
                        else {
                            // A null playlist that was not cancelled carries the status that
                            // loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_STATUS, status.name());
                            errorIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(errorIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // error: need filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This is a snapshot of the static playlist. When it is null, the request ends as
                // ERROR_EXPANDING with no filename or id in the broadcast.
                Playlist sourcePlaylist = currentPlaylist;
                String sourcePlaylistId = null;
                Playlist expandedPlaylist = null;
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                    // All four arrays are read below without any check, so the intent must carry a
                    // valid array resource id for each.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false.
                    // savePlaylist later rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The flag is checked only once, before expanding. A cancel that arrives
                    // during the expansion shows up through expander.isCancelled() further on.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (null != sourcePlaylist) {
                        Resources resources = getResources();              
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            expander.ownerClassName = sourcePlaylist.ownerClassName;
                            if (null != expander) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                
                                // When expand and build yield null, the request ends below as
                                // ERROR_EXPANDING.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A null expander means getResources() returned null. expandedPlaylist is then
                    // still null, so the request ends as ERROR_EXPANDING.
                    if (null == expander || !expander.isCancelled()) {
                        if (null != expandedPlaylist) {
                            // EXPANDED is set before the optional save, which then moves the
                            // status to SAVING and then to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            
                            if (null != expandedPlaylist) {
                                Intent playlistIntent = new Intent();
                                playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the save, so savePlaylist
                                // writes the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(playlistIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // error: could not build playlist
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // error: need source playlist
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment. A null playlist leads to
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are handled here because onHandleIntent runs queued intents one after another,
        // so a queued cancel would run only after the work it should stop. The intent still goes
        // to the superclass, and onHandleIntent ignores it.
        if ((null != intent) && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which again cancels any loader or expander
            // that is still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
