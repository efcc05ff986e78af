/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, recording each step as a PlaylistStatus in a field and in private
 * SharedPreferences so that static helpers can read it from any Context. Results go out as local
 * broadcasts that carry a filename, playlist id or status name. Successful loads and expansions
 * also notify AudioService and replace the static current playlist, which later expand and save
 * intents work on. A cancel intent is acted on in onStartCommand on the main thread, where it sets
 * a volatile flag and marks the running loader or expander cancelled so the worker can see it.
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

public class Radio178044_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.seltetra.radios.de.elsalvador.Radio178044.PlaylistManager.";
    /**
     * The prefs file name is PREFIX without its trailing dot.
     */
    private static final String SHARED_PREFS_NAME = PREFIX.substring(0, PREFIX.length()-1);
    /**
     * Extra keys use a separate prefix without the radio segment, so they do not share the action
     * names' namespace.
     */
    private static final String EXTRA_PRFX = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";

    /**
     * Request actions; onHandleIntent does the work for all but cancel, which onStartCommand
     * handles.
     */
    public final static String ACTION_LOAD               = PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND             = PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE               = PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL_CURRENT     = PREFIX + "action.CANCEL";

    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    public final static String ACTION_PLAYLIST_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String ACTION_PLAYLIST_EXPANDED   = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String ACTION_PLAYLIST_SAVED      = PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String ACTION_ERROR               = PREFIX + "broadcast.ERROR";

    public final static String EXTRA_FILENAME            = EXTRA_PRFX + "FILENAME";
    public final static String EXTRA_FILES_RES_ID        = EXTRA_PRFX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID       = EXTRA_PRFX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PRFX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PRFX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_STATUS              = EXTRA_PRFX + "STATUS";
    public final static String EXTRA_MAX_AGE_MILLISECS   = EXTRA_PRFX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID         = EXTRA_PRFX + "PLAYLIST_ID";

    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PRFX + "SAVE_AFTER_EXPANDING";

    /**
     * Set only through setStatus, which also persists it; broadcastError and the not-loaded
     * broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any one service instance; load and expand write it, and expand and
     * save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a cancel intent; nothing here sets it back to false, so it stays true for the rest of
     * this instance.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast in this class goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio178044_PlaylistManager() {
        // The name given to super becomes the worker thread's name.
        super(Radio178044_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD request for startService, aimed explicitly at this class.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio178044_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of zero turns off the staleness check when loading
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0 * 60 * 60 * 1000l);

        return intent;
    }

    /**
     * Returns null on cancel, loader error, stale data, missing file or IOException. On cancel the
     * caller's LOADING status is left unchanged; a loader error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        PlaylistStatus failureStatus;
        Playlist playlist = null;
        // Stored in the field before loading, so a cancel arriving on the main thread can mark
        // this loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader == null) {
            return playlist;
        }

        try {
            // Time is taken before load, so age is measured from when loading began.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled load returns null without touching status, so it stays LOADING for the
            // caller to resolve.
            if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if(playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Check to see if the playlist we just loaded is too old to keep
            long age = now - playlistLoader.timestamp;
            // With the 86,400,000 ms default and a timestamp 90,000,000 ms old, age exceeds the
            // limit and the result is STALE; a timestamp in the future also counts as stale, and a
            // limit of zero or less skips the check.
            if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // The playlist is built only after the freshness check has passed.
            playlist = playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            return playlist;
        } catch (FileNotFoundException e) {
            failureStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            failureStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Shared exit for both exception paths; playlist is still null here.
        setStatus(failureStatus);

        return playlist;
    }

    /*package*/ static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads the persisted status, giving UNKNOWN if the key is absent; valueOf throws
        // IllegalArgumentException for a stored name that matches no constant.
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getPrefix() {
        // Includes the trailing dot.
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips to ERROR_SAVING and an error
        // broadcast.
        if(playlist != null && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist; because status is
            // SAVING, onDestroy will not mark this loader cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save away from the error tail below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so readStatus sees the new value before any broadcast
     * that follows.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the prefs write, so broadcastError, which reads the field, sees
        // the new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String expandId) {
        // The status name comes from the field, so callers set the failure status before calling
        // this; a cancelled expand, for example, sends CANCELLED_EXPANDING plus the playlist id.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(expandId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * service instance and report the last committed value even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every send path dereferences it; the
        // framework calls onCreate before onStartCommand.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while saving, so a save in progress is not flagged as cancelled; the state is
        // assigned directly, with no call on the loader.
        if(status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending()
                        || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(playlistExpander != null
                && (playlistExpander.isPending()
                        || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before validation, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is missing; createLoadIntent
                // always sets zero, which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newCurrentPlaylist
                            = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation from the flag, the loader or the expander wins even over a
                    // successful load, giving CANCELLED_LOADING and an error broadcast.
                    if(!cancelled
                            && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if(newCurrentPlaylist != null) {
                            
                            if(newCurrentPlaylist != null) {
                                // Order: AudioService is told first, then the static playlist is
                                // replaced, then the broadcast goes out.
                                AudioService.onPlaylistLoaded(newCurrentPlaylist);
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                                setCurrentPlaylist(newCurrentPlaylist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newCurrentPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newCurrentPlaylist = null;
                // A local copy, so a setCurrentPlaylist elsewhere cannot change the source partway
                // through.
                Playlist origPlaylist = currentPlaylist;
                if(origPlaylist != null) {
                    String origPlaylistId = origPlaylist.id;

                    // A missing resource-id extra gives 0, and getStringArray throws
                    // Resources.NotFoundException for that id, so all four are needed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int metadataTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int metadataDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int metadataTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // False for an empty filename or a missing flag; a null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean alsoSave=!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel already received skips
                    // the expansion.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if(origPlaylist != null) {
                        Resources res = getResources();

                        if(res != null) {
                            // Stored in the field before expanding, so onStartCommand and
                            // onDestroy can cancel it.
                            playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                            playlistExpander.ownerClassName = origPlaylist.ownerClassName;
                            if(playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(metadataTitlesResId);
                                String[] descriptions = res.getStringArray(metadataDescriptionsResId);
                                String[] trackTypes = res.getStringArray(metadataTrackTypesResId);
                                newCurrentPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first and wins even when an expanded playlist was
                    // built.
                    if(playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else if(newCurrentPlaylist != null) {

                        // EXPANDED is set before the notify, replace and broadcast steps; an
                        // optional save then moves status to SAVING and on to SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(newCurrentPlaylist);

                        if(newCurrentPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                            setCurrentPlaylist(newCurrentPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newCurrentPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        if(alsoSave) {
                            savePlaylist(newCurrentPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    // No current playlist to expand: the error broadcast carries neither filename
                    // nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves the static current playlist, not data from the intent; if it is null, the
                // result is ERROR_SAVING.
                Playlist saveMe = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(saveMe, filename);
            } else if (ACTION_CANCEL_CURRENT.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as an intent arrives, so a cancel takes effect while
        // earlier work is still running, not after it in the queue.
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL_CURRENT.equals(action)) {
                cancelled = true;
                if(playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, which brings onDestroy and its cancellation checks.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
