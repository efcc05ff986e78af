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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio83034_PlaylistManager extends IntentService
{

    // prefix of the actions and broadcasts of this service
    private final static String prefix = "com.seltetra.radios.de.elsalvador.Radio83034.PlaylistManager.";

    // name of the shared preferences holding the status
    private final static String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio83034.PlaylistManager";

    // prefix of the extra parameter names
    private final static String extraPrefix = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";

    // PlaylistManager result broadcast actions:
    public final static String ACTION_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    public final static String ACTION_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String ACTION_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    public final static String ACTION_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    /**
     * Error broadcasts carry EXTRA_STATUS and, when known, the filename and the playlist id. All
     * broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
     */
    public final static String ACTION_ERROR = prefix + "broadcast.ERROR";

    // PlaylistManager actions:
    private final static String ACTION_LOAD = prefix + "action.LOAD";
    private final static String ACTION_EXPAND = prefix + "action.EXPAND";
    private final static String ACTION_SAVE = prefix + "action.SAVE";
    private final static String ACTION_CANCEL = prefix + "action.CANCEL";

    private final static String EXTRA_FILENAME = extraPrefix + "FILENAME";
    private final static String EXTRA_MAX_AGE_MS = extraPrefix + "MAX_AGE_MILLISECS";

    // expand extra parameter names:
    private final static String EXTRA_FILES_XML_RESID = extraPrefix + "FILES_RES_ID";
    private final static String EXTRA_TITLES_XML_RESID = extraPrefix + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_XML_RESID = extraPrefix + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_XML_RESID = extraPrefix + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";

    /**
     * Holds a PlaylistStatus name, so receivers can turn it back with PlaylistStatus.valueOf.
     */
    private final static String EXTRA_STATUS = extraPrefix + "STATUS";
    private final static String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";

    private final static String PREFS_KEY_STATUS = "STATUS";
    // default max age of a local cache copy of a remote playlist is one day (in milliseconds)
    private final static long MAX_PLAYLIST_AGE = 1000 * 60 * 60 * 24;

    /**
     * Mirrors the value persisted by setStatus. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Static, so it outlives this service instance. Both this service and setCurrentPlaylist write
     * it without synchronization.
     */
    private static Playlist currentPlaylist = null;

    private volatile Playlist.PlaylistLoader playlistLoader = null;

    private LocalBroadcastManager broadcastManager = null;

    // cancellation flag
    private volatile boolean cancelRequested = false;

    public Radio83034_PlaylistManager()
    {
        super("Radio83034_PlaylistManager");
    }

    /**
     * Creates an intent to load the playlist from the given file.
     *
     * @param context  - the context from which it will be fired
     * @param filename - the playlist filename
     * @return the new intent
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio83034_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 skips the age check of the playlist file
        intent.putExtra(EXTRA_MAX_AGE_MS, 0l);
        return intent;
    }

    /**
     * Loads a playlist from the given file. If maxAgeMillisecs is greater than 0 and the
     * file is older than that (or its age is negative), the playlist is considered stale
     * and not returned.
     *
     * @param filename      the filename, ideally only "plain" names like "palylist.m3u",
     *                      and no slashes etc. Don't include any path information!
     * @param maxAgeMillisecs the maximum age of the file; 0 skips the age check.
     * @return the playlist loaded, null if load error
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // create the playlist management object:
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            long now = 0l;
            long fileAgeMs = 0l;

            try
            {
                // The time is taken before loading, so time spent reading the file does not add to
                // its age. A timestamp later than this gives a negative age, which counts as
                // stale.
                now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // if loading has been cancelled or has failed, don't do anything else:
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    // Returns null. A failure sets ERROR_LOADING; a cancel leaves the status at
                    // LOADING. onHandleIntent then reports cancellation or sends a not-loaded
                    // broadcast.
                    if (playlistLoader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // calculate how old the locally cached copy is:
                fileAgeMs = now - playlistLoader.timestamp;

                // check for obsolete playlist file:
                if ((maxAgeMillisecs > 0l) && ((fileAgeMs < 0l) || (fileAgeMs > maxAgeMillisecs)))
                {
                    // A stale file yields null, which onHandleIntent reports as
                    // PLAYLIST_NOT_LOADED with status STALE.
                    setStatus(PlaylistStatus.STALE);
                } else
                {
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e)
            {
                // unable to find the playlist on disk:
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                // the playlist file was found, but could not be read:
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    ;

    public static String getPrefix()
    { return prefix; }

    /**
     * Reads the persisted status rather than the field, so it works from any context without a
     * running service. Returns UNKNOWN when nothing was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREFS_KEY_STATUS)))
        {
            // Enum.valueOf throws on a name that is not a constant, so renaming a PlaylistStatus
            // constant breaks statuses already stored.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    ;

    /**
     * Saves a playlist to the given file and broadcasts the result.
     *
     * @param filename the filename, ideally only "plain" names like "palylist.m3u",
     *                 and no slashes etc. Don't include any path information!
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Each failure path sets ERROR_SAVING before broadcastError, because the broadcast copies
        // the current status.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistLoader so a cancel can reach it. onDestroy leaves it alone while
            // the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }

            try
            {
                playlistLoader.save(this, filename);
                // SAVED is persisted before the broadcast goes out, so receivers that query
                // readStatus already see it.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    ;

    /**
     * Updates the staus and persists it into shared preferences.
     *
     * @param newStatus - the new status
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        // persist the status:
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(PREFS_KEY_STATUS, newStatus.name());
                // commit() writes synchronously on the worker thread, so the static status queries
                // see the new value once this returns.
                edit.commit();
            }
        }

    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status, so callers must call setStatus before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    ;

    static Playlist getCurrentPlaylist()
    { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper context)
    { return (readStatus(context) == PlaylistStatus.EXPANDING); }

    ;

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    ;

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    ;

    @Override
    public void onCreate()
    {
        // onCreate runs before any start command, so broadcastManager is set whenever
        // onHandleIntent sends.
        super.onCreate();

        // inflate a broadcast manager:
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // clean up the mess:
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isRunning()) || ((playlistLoader.isPending()))))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((playlistExpander != null) && ((playlistExpander.isRunning()) || ((playlistExpander.isPending()))))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built by createLoadIntent carry 0, so the age check is skipped for them.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, MAX_PLAYLIST_AGE);
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMs);

                // check for cancellation:
                if ((cancelRequested) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // ugly nested if, consider refactoring.
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        AudioService.onPlaylistLoaded(playlist);
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // store the playlist in the static field:
                        currentPlaylist = playlist;
                        // include filename and playlist ID:
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // get the playlist and expand it:
                Playlist expandedPlaylist = null;

                // A missing id stays 0, and getStringArray throws Resources.NotFoundException for
                // it, so an expand intent must supply all four arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_XML_RESID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_XML_RESID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_XML_RESID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_XML_RESID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!("".equals(filename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // check for cancellation before expanding:
                if (cancelRequested)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // create the playlist management object:
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        this.playlistExpander.ownerClassName = playlist.ownerClassName;
                        if (this.playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Metadata is copied onto the expander before expand() so the expanded
                            // playlist keeps it.
                            playlistExpander.creator = playlist.creator;
                            playlistExpander.info = playlist.info;
                            playlistExpander.image = playlist.image;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expansion wins over any result, and nothing is stored or saved.
                if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // store the playlist in the static field:
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding)
                    {
                        // Runs after the expanded broadcast. savePlaylist moves the status on
                        // through SAVING to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // If nothing was loaded or expanded, this is null and savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // save the currently loaded or expanded playlist to a file 
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }

        }
    }

    ;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the intent arrives, before queued work is done.
        // That lets a cancel reach a load or expansion already running on the worker thread.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // set cancel flag:
                cancelRequested = true;
                // cancel the playlist loader
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // cancel the playlist expander too:
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // kill the service:
                stopSelf();
            }

        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private volatile Playlist.PlaylistExpander playlistExpander;

    ;

}
