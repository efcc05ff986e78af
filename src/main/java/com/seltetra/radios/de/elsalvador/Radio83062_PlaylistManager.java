/*
 * Runs playlist work on an IntentService worker thread: each load, expand or save request arrives
 * as an intent and is handled one at a time in onHandleIntent. A load reads a file through
 * Playlist.PlaylistLoader and rejects it when it is older than the allowed age. An expand adds
 * resource-array entries to the static current playlist through Playlist.PlaylistExpander and can
 * save the result, and a save writes the current playlist to a file. Each step records its
 * PlaylistStatus in a field and in private shared preferences, which other components poll through
 * the static helpers, and reports the outcome as a local broadcast; a cancel intent is caught in
 * onStartCommand on the main thread so it can stop the running job.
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

public class Radio83062_PlaylistManager extends IntentService {

    /**
     * Prefix of every action and broadcast name, exposed through getPrefix. The extra keys use a
     * different prefix, so they do not start with it.
     */
    private static final String BASE = "com.seltetra.radios.de.elsalvador.Radio83062.PlaylistManager.";

    private static final String ACTION_LOAD = BASE + "action.LOAD";
    private static final String ACTION_EXPAND = BASE + "action.EXPAND";
    private static final String ACTION_SAVE = BASE + "action.SAVE";
    private static final String ACTION_CANCEL = BASE + "action.CANCEL";

    /**
     * Set in onCreate. Every result and error goes through it, so receivers must register with the
     * same LocalBroadcastManager and not with the Context.
     */
    private LocalBroadcastManager broadcastManager;

    /** Loads a playlist from file or saves one to file. */
    private volatile Playlist.PlaylistLoader loader;

    /** The PlaylistExpander is NOT a loader:
     * it does not load any Playlist from file.
     * It expands an already loaded playlist with the entries of resource arrays.
     */
    private volatile Playlist.PlaylistExpander expander;

    /** End intent signal.
     * Cease doing any time-consuming task as soon as possible.
     */
    private volatile boolean cancelled;

    /** The currently loaded / expanded playlist, shared across threads. */
    private static Playlist currentPlaylist;

    /** This playlist manager has to keep track of all the work it is doing: loading, expanding, saving. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Intent extra data */
    private static final String EXTRA = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID"; // used by ACTION_EXPAND
    private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID"; // used by ACTION_EXPAND
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID"; // used by ACTION_EXPAND
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID"; // used by ACTION_EXPAND
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS"; // used by ACTION_LOAD
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING"; // used by ACTION_EXPAND

    /** Broadcast extra data */
    private static final String BROADCAST = BASE + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST + "ERROR";

    /** Use with BROADCAST_PLAYLIST_LOADED / BROADCAST_PLAYLIST_EXPANDED / BROADCAST_ERROR. */
    private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";

    /** Use ONLY with BROADCAST_ERROR / BROADCAST_PLAYLIST_NOT_LOADED. */
    private static final String EXTRA_STATUS = EXTRA + "STATUS";

    /** Status preferences.
     * These preferences help determine if the playlist is ready to play, expand or save.
     */
    private static final String STATUS_PREFS = "com.seltetra.radios.de.elsalvador.Radio83062.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * IntentService uses this name for its single worker thread, so queued intents are handled
     * strictly one after another.
     */
    public Radio83062_PlaylistManager() {
        super(Radio83062_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Signal any currently running jobs to cease as soon as possible
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // A pending or running expansion is cancelled; onHandleIntent then sees isCancelled and
        // reports CANCELLED_EXPANDING.
        if (this.expander != null &&
            (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind the job it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                // Checked in onHandleIntent after a load and before an expansion starts; nothing
                // in this class clears it again.
                cancelled = true;
                // Signal any currently running jobs to cease as soon as possible
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, but onHandleIntent has no branch for
        // ACTION_CANCEL, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before any check, so isLoading reports true through readStatus while the
                // file is being read.
                setStatus(PlaylistStatus.LOADING);

                /**
                 * handleActionLoad
                 */

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is one day: 1000 × 3600 × 24 = 86,400,000 ms.
                // createLoadIntent puts 0 instead, which switches the age check off in
                // loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 3600L * 24L);
                // The status is set before broadcastError because the error broadcast copies the
                // current status name.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked after loading, so a playlist read successfully is still discarded when a
                // cancel arrived meanwhile; the expander test also catches a cancel that reached
                // the expander left from an earlier request.
                if (cancelled ||
                    this.loader != null && loader.isCancelled() ||
                    this.expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    // The audio service is told first, then currentPlaylist is replaced and
                    // listeners get the filename and id; the status stays FRESH as loadPlaylist
                    // left it.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                    final Intent broadcastPlaylistLoadedIntent = new Intent();
                    broadcastPlaylistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = loadedPlaylist;
                    broadcastPlaylistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastPlaylistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcastPlaylistLoadedIntent);
                } else {
                    final Intent broadcastPlaylistNotLoadedIntent = new Intent();
                    broadcastPlaylistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastPlaylistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastPlaylistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastPlaylistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastPlaylistNotLoadedIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                /**
                 * handleActionExpand
                 */

                final Playlist loadedPlaylist = currentPlaylist;
                // Has to be not-null anyway for the expansion to make any sense.
                if (loadedPlaylist != null) {
                    // Kept in a local so the error broadcasts further down still name the playlist
                    // that was being expanded.
                    final String currentPlaylistId = loadedPlaylist.id;
                    // Missing extras default to 0, which is not a valid resource id, so callers
                    // must supply all four array ids.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save; a null filename does not, and then
                    // savePlaylist ends in ERROR_SAVING with an error broadcast.
                    final boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    Playlist playlistExpanded = null;
                    // Only the service-wide cancel flag is checked before work starts; the
                    // expander created below cannot have been cancelled yet.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // A new expander per request, seeded with the loaded playlist's id and
                            // name; ownerClassName, description and author are copied over so the
                            // built playlist keeps them.
                            this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            this.expander.ownerClassName = loadedPlaylist.ownerClassName;
                            if (this.expander != null) {
                                final String[] arrayFiles = resources.getStringArray(filesId);
                                final String[] arrayTitles = resources.getStringArray(titlesId);
                                final String[] arrayDescriptions = resources.getStringArray(descriptionsId);
                                final String[] arrayTrackTypes = resources.getStringArray(trackTypesId);
                                final Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.name = loadedPlaylist.name;
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.author = loadedPlaylist.author;
                                // The expanded playlist comes from build on the result of expand;
                                // it stays null when getResources returned null.
                                playlistExpanded = playlistExpander.expand(arrayFiles,
                                                                                arrayTitles,
                                                                                arrayDescriptions,
                                                                                arrayTrackTypes)
                                                                   .build();
                            }
                        }
                    }
                    // A cancel from onStartCommand or onDestroy during the expansion wins over any
                    // result, so a built playlist is thrown away.
                    if (this.expander != null &&
                        this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if (playlistExpanded != null) {
                        // EXPANDED is stored before listeners are told, so a receiver calling
                        // readStatus already sees it.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Now that the playlist has been expanded,
                        // any audio service running needs an update:
                        AudioService.onPlaylistExpanded(playlistExpanded);
                        if (playlistExpanded != null) {
                            final Intent broadcastPlaylistExpandedIntent = new Intent();
                            broadcastPlaylistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastPlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only here, on success; after any failure
                            // the previously loaded playlist stays current.
                            currentPlaylist = playlistExpanded;
                            broadcastPlaylistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                            this.broadcastManager.sendBroadcast(broadcastPlaylistExpandedIntent);
                        }
                        // Runs after the expanded broadcast and moves the status on to SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no playlist loaded there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again itself; with no current playlist, or a null or
                // empty filename, it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                /**
                 * handleActionSave
                 */

                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            }
        }
    }

    /**
     * Returns the playlist only when it loaded and is recent enough; a stale, missing, failed or
     * cancelled load returns null, leaving the reason in status.
     */
    private Playlist loadPlaylist(
            final String filenameToLoad,
            final long maxAgeMilliSecs) {
        // Stored in the field so onStartCommand and onDestroy can cancel it while load runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            Playlist playlistLoaded = null;
            try {
                // The time is taken before load, so the time spent reading does not add to the
                // file's age.
                final long now = System.currentTimeMillis();
                this.loader.load(this,
                                 filenameToLoad);
                if (!this.loader.isCancelled() &&
                    !this.loader.hasFailed()) {
                    // Example with the one-day default: a timestamp 90,000,000 ms old gives an age
                    // above 86,400,000, so STALE; a timestamp in the future gives a negative age,
                    // also STALE. With a max age of 0 every age passes.
                    final long ageMilliSecs = now - this.loader.timestamp;
                    if (maxAgeMilliSecs > 0 &&
                        (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The Playlist object is built only after the age check has passed.
                        playlistLoaded = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fileNotFoundEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlistLoaded;
        }
        return null;
    }

    /**
     * On success it sends PLAYLIST_SAVED with the filename and returns; every other path falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(
            final Playlist loadedPlaylist,
            final String filename) {
        if (loadedPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so a cancel from onStartCommand during the save
            // reaches this loader.
            this.loader = new Playlist.PlaylistLoader(loadedPlaylist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastPlaylistSavedIntent = new Intent();
                broadcastPlaylistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastPlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastPlaylistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcastPlaylistSavedIntent);
                return;
            } catch (final IOException ioEx) {
                // After an IOException control leaves the if and reaches the shared error lines
                // below.
                ioEx.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra always comes from the status field, so callers set the matching status
     * first; filename and id are added only when non-null.
     */
    private void broadcastError(
            final String filename,
            final String playlistId) {
        final Intent broadcastErrorIntent = new Intent();
        broadcastErrorIntent.setAction(BROADCAST_ERROR);
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastErrorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastErrorIntent);
    }

    /**
     * The field serves this instance, while the preference lets other components read the status
     * through readStatus. commit writes synchronously on the worker thread, so the value is stored
     * before the next broadcast goes out.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(STATUS_PREFS,
                                                          Context.MODE_PRIVATE);
        if (prefs != null &&
            prefs.contains(STATUS_PREF_KEY)) {
            final String statusCode = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusCode);
        }
        return status;
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(
            final Context context,
            final String filename) {
        // Action and component are set together, so the intent starts this service explicitly.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio83062_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return BASE;
    }

    /**
     * The same static playlist that load and expand replace; it is null until a load succeeds or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Installs a playlist directly, and a later ACTION_EXPAND or ACTION_SAVE then works on it.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading too, so callers treat an expansion like an unfinished load.
     */
    static boolean isLoading(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING alone returns false here; only SAVING or EXPANDING count.
     */
    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads only the persisted status, so it reflects the last setStatus call from any instance of
     * the service.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
}
