/*
 * Runs in the background to load, expand and save one shared playlist, and reports each outcome
 * through local broadcasts. Intents go to onHandleIntent on a worker thread one at a time. A
 * cancel intent is acted on at once in onStartCommand, which sets volatile flags and cancels the
 * current loader or expander. Each step's status is written to a private preferences file, so the
 * static readStatus helpers can report it without binding to the service. A playlist from a load
 * or expand is kept in a static field and passed to AudioService before the broadcast goes out;
 * save and expand both read that field, so they need a playlist to be set first.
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

public class Radio197093_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast string starts with this prefix, which getActionPrefix exposes so
     * receivers can match on it.
     */
    private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio197093.PlaylistManager.";
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers registered with it in
     * this process get them.
     */
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /* Name of the shared preferences file that holds the persisted status. */
    private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio197093.PlaylistManager";
    
    private static final String EXTRA_PREFIX             = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";
    static final String EXTRA_FILENAME               = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID       = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID      = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Maximum age in milliseconds. Zero or a negative value turns off the age check in
     * loadPlaylist, and a missing extra gives the one-day default in onHandleIntent.
     */
    static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * Holds a PlaylistStatus name, for example "STALE" on a not-loaded broadcast.
     */
    static final String EXTRA_STATUS                 = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, which is why they are volatile. The loader field also holds the loader used
     * for a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel intent sets this, and nothing in this class clears it, so it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by all instances and lasts longer than the service. Successful loads
     * and expansions set it, and saves and expansions read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last persisted status. Error and not-loaded broadcasts send it, and
     * onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio197093_PlaylistManager()
    {
        super("Radio197093_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sp != null) && (sp.contains("STATUS"))) {
            String statusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }

        return result;
    }
    
    /**
     * Gives true only for a persisted LOADING or EXPANDING. Because it reads preferences, it
     * reflects the last status any instance wrote, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        boolean result = true;
        PlaylistStatus status = readStatus(context);
        if ((status != PlaylistStatus.LOADING) && (status != PlaylistStatus.EXPANDING)) {
            result = false;
        }

        return result;
    }

    /**
     * Gives true only when the persisted status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        boolean result = true;
        if (readStatus(context) != PlaylistStatus.EXPANDING) {
            result = false;
        }

        return result;
    }
    
    /**
     * Gives true only for a persisted SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        boolean result = true;
        
        PlaylistStatus status = readStatus(context);
        if ((status != PlaylistStatus.SAVING) && (status != PlaylistStatus.EXPANDING)) {
            result = false;
        }

        return result;
    }
    
    /**
     * Creates an intent for this service that loads the playlist stored in the
     * given file without checking its age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0L turns off the age check, because loadPlaylist compares ages only when
        // the limit is above zero.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio197093_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Replaces the shared playlist that later save and expand intents use; no broadcast is sent.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set up here because every broadcast is sent later from onHandleIntent or the save path.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        /* A running load is stopped, unless a save is in progress. */
        if (status != PlaylistStatus.SAVING) {
            // While a save runs, loader holds the saving loader, so this branch leaves it alone
            // and the write can finish.
            if ((loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier job is still running on the worker thread. The cancel intent
        // still goes to super and reaches onHandleIntent, where it does nothing.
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
                // Stopping leads to onDestroy, which again cancels any loader or expander that is
                // still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void persistStatus(PlaylistStatus statusIn)
    {
        // The field is updated first, so broadcasts carry the new status even if no preferences
        // object is returned.
        status = statusIn;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
           SharedPreferences.Editor editor = sp.edit();
           if (editor != null) {
               editor.putString("STATUS", status.name());
               // commit writes synchronously, so a readStatus call made after this returns sees
               // the new value.
               editor.commit();
           }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        // The error broadcast carries the current status, so receivers can tell CANCELLED_LOADING
        // from ERROR_SAVING. Filename and playlist ID are added only when known.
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
    
    /**
     * Returns null for a missing or unreadable file, a cancelled or failed load, or a stale copy.
     * A cancelled load that throws nothing leaves the persisted status unchanged; a failed one
     * persists ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist storedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus resultCode = PlaylistStatus.ERROR_LOADING;
            try {
                // The time is taken before loading, so a slow load does not count toward the
                // stored copy's age.
                long resultTimestamp = System.currentTimeMillis();
                loader.load(this, filename);

                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long age = resultTimestamp - loader.timestamp;
                    // With the default limit of 86,400,000 ms, a copy saved 90,000,000 ms before
                    // resultTimestamp gives age 90,000,000, which is over the limit, so STALE is
                    // returned. A timestamp later than now makes age negative and is also STALE. A
                    // limit of 0 skips the check.
                    if ((maxAgeMillis > 0L) && ((age < 0L)||(age > maxAgeMillis))) {
                        /* The stored copy is too old or has an invalid timestamp. */
                        persistStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The playlist is built only after the age check passes.
                    storedPlaylist = loader.createPlaylist(this);
                    persistStatus(PlaylistStatus.FRESH);
                } else if (loader.hasFailed()) {
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A load that was cancelled but did not fail returns null and leaves the status at
                // LOADING; onHandleIntent then records CANCELLED_LOADING.
                return storedPlaylist;
            } catch (FileNotFoundException fnfe) {
                // A missing file records NOT_FOUND. Any other IOException keeps the initial
                // ERROR_LOADING.
                resultCode = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
            persistStatus(resultCode);
        }
        
        return storedPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = false;

        // A null playlist or a null or empty filename skips the write and goes to the error path.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            persistStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist to write it and replaces the loader field. Because
            // the status is SAVING, onDestroy will not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is persisted before the broadcast, so a receiver that calls readStatus
                    // sees the finished state.
                    persistStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException ioe) {
                    error = true;
                    ioe.printStackTrace();
                }
            }
        } else {
            error = true;
        }

        // Invalid arguments and an IOException both end as ERROR_SAVING plus an error broadcast
        // carrying the filename.
        if (error) {
            persistStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding returns true while the load
                // runs.
                persistStatus(PlaylistStatus.LOADING);
                String filename = null;
                long maxAge = 1000L * 60L * 60L * 24L; /* default of 1 day; 0 means do NOT check the age of the stored playlist */
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
                // A missing or empty filename is reported without creating a loader.
                if ((filename == null) || ("".equals(filename))) {
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist storedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after the load returns. The flag set by
                    // onStartCommand, a cancelled loader or a cancelled expander each give
                    // CANCELLED_LOADING, even if a playlist was read.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        persistStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (storedPlaylist != null) {
                            /* A loaded playlist becomes the current one and a .LOADED
                             * broadcast is sent; otherwise a .NOT_LOADED broadcast is sent.
                             */
                            if (storedPlaylist != null) {
                                // AudioService gets the playlist before it becomes current and
                                // before the loaded broadcast is sent.
                                AudioService.onPlaylistLoaded(storedPlaylist);
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = storedPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, storedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason the playlist was not loaded, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                persistStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion works on the shared playlist. When there is none, ERROR_EXPANDING is
                // broadcast with no playlist ID.
                Playlist playlistToExpand = Radio197093_PlaylistManager.currentPlaylist;
                
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;

                    int expandFilesResId = 0;
                    int expandTitlesResId = 0;
                    int expandDescriptionsResId = 0;
                    int expandTrackTypesResId = 0;
                    String expandFilename = null;
                    boolean saveAfterExpanding = false;
                    // Each resource ID defaults to 0 when its extra is missing.
                    expandFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, expandFilesResId);
                    expandTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, expandTitlesResId);
                    expandDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, expandDescriptionsResId);
                    expandTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, expandTrackTypesResId);
                    expandFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag is read only when the filename is not "". A null filename
                    // still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(expandFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
                    }
                    
                    // A cancel that arrived before expansion starts ends the job here, and no
                    // expander is created.
                    if (cancelled) {
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                    
                        final Resources resources = getResources();
                        if (resources != null) {
    
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.title);
    
                            if (expander != null) {
                                /* The tracks are read from the string-array resources passed in the intent. */
                                String[] expandFiles = resources.getStringArray(expandFilesResId);
                                String[] expandTitles = resources.getStringArray(expandTitlesResId);
                                String[] expandDescriptions = resources.getStringArray(expandDescriptionsResId);
                                String[] expandTrackTypes = resources.getStringArray(expandTrackTypesResId);

                                // Info and owner are copied so the expanded playlist keeps them;
                                // the ID and title go in through the constructor.
                                expander.info = playlistToExpand.info;
                                expander.ownerClassName = playlistToExpand.ownerClassName;

                                expandedPlaylist = expander.expand(expandFiles, expandTitles, expandDescriptions,
                                        expandTrackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion is reported instead of any result the expander
                    // produced.
                    if ((expander != null) && (expander.isCancelled())) {
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            persistStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
    
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one, so later save
                                // and expand intents work on it.
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                           
                            // Saving here moves the status from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING, with its own saved or error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, expandFilename);
                            }
                        } else {
                            persistStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted even when the input is invalid; savePlaylist then changes it
                // to ERROR_SAVING.
                persistStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* ACTION_CANCEL is handled in onStartCommand(). */
            }
        }
    }
}
