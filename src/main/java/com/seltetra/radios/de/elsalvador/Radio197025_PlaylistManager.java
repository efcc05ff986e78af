/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus through setStatus, which writes it to SharedPreferences so the static helpers can
 * read it from other components without a service instance. The working playlist lives in a static
 * field that outlasts each service instance: a load or expand replaces it, and an expand or save
 * reads it, so one of those, or setCurrentPlaylist, must come before an expand or save can
 * succeed. A cancel intent is handled in onStartCommand on the main thread, where it sets flags
 * that the worker checks after it loads or while it expands.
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

public class Radio197025_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.seltetra.radios.de.elsalvador.Radio197025.PlaylistManager.";

    // Extras use a prefix without the Radio197025 part.
    private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.";

    static final String ACTION_STREAMING_LOAD = PREFIX + "action.LOAD";

    static final String ACTION_STREAMING_EXPAND = PREFIX + "action.EXPAND";

    static final String ACTION_STREAMING_SAVE = PREFIX + "action.SAVE";

    static final String ACTION_STREAMING_CANCEL = PREFIX + "action.CANCEL";

    static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Zero or a negative value turns off the staleness check in loadPlaylist; onHandleIntent uses
     * one day only when the extra is absent.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * These four extras are string-array resource ids read by an expand request; each one defaults
     * to 0 when it is absent.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the filename extra is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Turning dots into spaces, trimming, and turning them back drops the trailing dot of PREFIX,
     * so the preferences file name ends in "PlaylistManager" and not in a dot.
     */
    private static final String PREFS_NAME = PREFIX.replace('.', ' ').trim().replace(' ', '.');

    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it keeps the last loaded or expanded playlist after this IntentService stops and
     * is re-created for a later request.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent replaces loader and expander on the worker thread while
     * onStartCommand and onDestroy read them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent and never cleared, so every later load or expand handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status; the broadcasts put this field's name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio197025_PlaylistManager() {
        super("Radio197025_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check, so a load started from this intent never ends
     * in STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_STREAMING_LOAD, null, context,
                Radio197025_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Reads the persisted status, not the instance field, so it works from any component and
     * returns UNKNOWN until a first setStatus; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN
                    .name()));
        }
        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets other code seed the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the load is cancelled or fails, when the data is stale, or on an I/O
     * error. After a cancel the status stays as the caller left it (LOADING); a failure sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Kept in a field so that a cancel in onStartCommand or onDestroy can mark this loader
        // CANCELLED while load is still running.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The start time is taken before load, so age is measured from the request.
                // Example: start 10,000,000 and timestamp 9,000,000 give an age of 1,000,000 ms,
                // which is fresh under the one-day default of 86,400,000 ms but STALE under a max
                // age of 500,000.
                long startTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                long age = startTime - this.loader.timestamp;
                // A negative age, meaning a timestamp later than the start, also counts as STALE.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    this.setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = this.loader.createPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING;
        // broadcastError leaves out a null filename.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one that wraps the playlist; onDestroy does not cancel it
        // while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                // SAVED is committed before the broadcast, so receivers that call readStatus see
                // SAVED.
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }

        }
    }

    /**
     * commit() writes synchronously, so anyone calling readStatus after the broadcast that follows
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_STATUS, newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so each caller sets the status before it calls this
     * method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the persisted status, so they need only a ContextWrapper and no
     * running instance of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because IntentService delivers intents only after onCreate, and every broadcast
        // path uses it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is under way is left to finish writing. A pending or running loader is
        // marked CANCELLED by setting its state directly, and the expander is cancelled through
        // its own method.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_STREAMING_LOAD.equals(action)) {
            // LOADING is committed even before the filename is checked, so an invalid request
            // persists LOADING and then ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent
                    .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);
            if ((filename == null) || ("".equals(filename))) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            playlist = this.loadPlaylist(filename, maxAgeMillis);
            // A cancel that arrives during load leaves loadPlaylist returning null with the status
            // still LOADING, and this check turns that into CANCELLED_LOADING. The check also
            // looks at an expander that an earlier expand in this instance left cancelled.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // The status sent here is whatever loadPlaylist left: NOT_FOUND, STALE or
            // ERROR_LOADING.
            if (playlist == null) {
                Intent msgIntent = new Intent();
                msgIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                msgIntent.putExtra(EXTRA_STATUS, this.status.name());
                msgIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(msgIntent);
                return;
            }
            if (playlist != null) {
                // AudioService is notified and currentPlaylist is assigned before the broadcast,
                // so receivers calling getCurrentPlaylist get the new playlist; the status stays
                // FRESH, as set in loadPlaylist.
                AudioService.onPlaylistLoaded(playlist);
                Intent msgIntent = new Intent();
                msgIntent.setAction(ACTION_PLAYLIST_LOADED);
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                msgIntent.putExtra(EXTRA_FILENAME, filename);
                msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(msgIntent);
            }
        } else if (ACTION_STREAMING_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            String playlistId = null;
            // The static field is copied to a local once, so a setCurrentPlaylist call made during
            // the expand does not change its source.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                playlistId = sourcePlaylist.id;
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            // An id that is missing stays 0, and getStringArray rejects 0 with
            // Resources.NotFoundException, which is not caught here.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns saving off; with a null filename and the flag set,
            // savePlaylist is still called and reports ERROR_SAVING.
            boolean saveAfterExpanding = (!("".equals(filename)))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                Resources res = this.getResources();
                if (res != null) {
                    // Stored in the field before expand runs so that a cancel can reach it; the
                    // source playlist's metadata is copied across because the constructor takes
                    // only the id and the name.
                    this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    if (this.expander != null) {
                        String[] filesArray = res.getStringArray(filesResId);
                        String[] titlesArray = res.getStringArray(titleResId);
                        String[] descriptionsArray = res.getStringArray(descriptionsResId);
                        String[] trackTypesArray = res.getStringArray(trackTypesResId);
                        this.expander.description = sourcePlaylist.description;
                        this.expander.author = sourcePlaylist.author;
                        this.expander.image = sourcePlaylist.image;
                        this.expander.ownerClassName = sourcePlaylist.ownerClassName;
                        playlist = this.expander.expand(filesArray, titlesArray, descriptionsArray,
                                trackTypesArray).build();
                    }
                }
            }
            // A cancel during expand wins over any playlist that was built, and that playlist is
            // discarded.
            if ((this.expander != null) && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            } else {
                // When a save follows, savePlaylist moves the status on through SAVING to SAVED or
                // ERROR_SAVING, so EXPANDED does not stay as the persisted status.
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(msgIntent);
                }
                if (saveAfterExpanding) {
                    this.savePlaylist(playlist, filename);
                }
            }
        } else if (ACTION_STREAMING_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and saves whatever currentPlaylist holds at this
            // point; a null playlist ends in ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(currentPlaylist, filename);
        } else if (ACTION_STREAMING_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a request that is
     * already running on the worker thread. The cancel intent is still passed to super, and
     * onHandleIntent ignores it there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_STREAMING_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
