/*
 * Runs playlist work as an IntentService. Load, expand and save requests wait in a queue and run
 * one at a time on a worker thread, while cancel requests take effect at once on the main thread.
 * The result of each step is announced by a local broadcast. Each status change is also stored in
 * shared preferences, so other components can read it through the static status helpers. The
 * static current playlist links the steps: a load sets it, an expand reads it and then replaces
 * it, and a save writes it to a file.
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

public class Radio249186_PlaylistManager extends IntentService {
    /**
     * Set only through setStatus, so it always matches the stored value; volatile because the main
     * thread reads it in onDestroy while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader in use, whether it is loading or saving, so onStartCommand and onDestroy
     * can cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private static Playlist currentPlaylist;

    /**
     * Every action handled here and every broadcast sent is this prefix plus a suffix, so the
     * strings must match exactly on both sides.
     */
    public static String getActionPrefix() {
        return "com.seltetra.radios.de.elsalvador.Radio249186.PlaylistManager.";
    }

    public Radio249186_PlaylistManager() {
        super(Radio249186_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved file of any age; without the extra,
     * onHandleIntent would use a one-day limit.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio249186_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, because while saving, the loader field holds the
        // save loader rather than a load.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist.PlaylistExpander expanderLocal;
        if (intent != null) {
            String action = intent.getAction();
            // Each branch reports its outcome with exactly one of these: a loaded, not-loaded,
            // expanded or saved broadcast, or broadcastError.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours and applies only when the extra is absent.
                long maxAge = intent.getLongExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (!(filename == null || "".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The check runs after the load returns, so a cancel that came during the load
                    // wins even if a playlist was built.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        Intent loadedIntent;
                        // AudioService is told first; currentPlaylist is then replaced, and only
                        // after that is the broadcast sent.
                        AudioService.onPlaylistLoaded(playlist);
                        currentPlaylist = playlist;
                        if (playlist != null) {
                            loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                            return;
                        }
                        return;
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why no playlist came back: NOT_FOUND, STALE or
                        // ERROR_LOADING, as set in loadPlaylist.
                        notLoadedIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                }
                // Reached only when the filename extra is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist that was loaded or set first; without one, the code
                // below reports ERROR_EXPANDING with no filename or id.
                Playlist compactPlaylist = currentPlaylist;
                String playlistId = null;
                if (compactPlaylist != null) {
                    Playlist expandedPlaylist;
                    playlistId = compactPlaylist.id;
                    // The sender must supply all four resource ids, because each one is passed
                    // straight to getStringArray.
                    int filesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so saving is tried and savePlaylist
                    // reports ERROR_SAVING for it.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compactPlaylist.id);
                        return;
                    } else if (compactPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand runs, so a cancel arriving on the
                            // main thread can stop it while it works.
                            expander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.name);
                            expander.ownerClassName = compactPlaylist.ownerClassName;
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // The expanded playlist keeps the compact playlist's shuffle and
                                // repeat modes.
                                playlistExpander.shuffleMode = compactPlaylist.shuffleMode;
                                playlistExpander.repeatMode = compactPlaylist.repeatMode;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    expanderLocal = expander;
                    // True only when an expander exists and was cancelled; cancellation wins even
                    // if a playlist was built.
                    if (!(expanderLocal == null || !expanderLocal.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (compactPlaylist != null) {
                            // The listener receives the expanded playlist, and is called before
                            // currentPlaylist is replaced by it.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                        }
                        Intent expandedIntent;
                        if (expandedPlaylist != null) {
                            currentPlaylist = expandedPlaylist;
                            expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            expandedIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs on this same worker thread, so the status goes from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none or the filename is missing,
                // ERROR_SAVING is broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME"));
            } else {
                (getActionPrefix() + "action.CANCEL").equals(action);
            }
        }
    }

    // Cancel requests are handled here, ahead of the queued work in onHandleIntent.
    @Override   
    public int onStartCommand(Intent intent, int flags, int startId) {
        // True when the intent is a CANCEL. The flag stays set for the life of this service
        // instance, so LOAD and EXPAND intents already waiting report cancellation. The CANCEL
        // intent is still passed to super, so it is queued like any other.
        if (!(!(intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the load is cancelled or failed, the file is missing or stale, or an
     * IOException occurs. Every path except cancel sets a status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Stored in the field, not a local, so onStartCommand can mark it CANCELLED while load
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time the load takes does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: maxAge 86400000 with a file saved two days ago gives age 172800000,
                // which is over the limit, so STALE. A timestamp in the future gives a negative
                // age, which is also treated as stale.
                long age = now - loader.timestamp;
                // A non-positive max age accepts a saved playlist of any age.
                if (!(maxAge <= 0 || (age >= 0 && age <= maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Reached only after a caught exception, with playlist still null.
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy checks for SAVING so that it does not cancel
            // this one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the input is rejected or the save throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends whatever status is current, so callers must call setStatus before this method; the
     * filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Uses commit, which writes before returning, so a readStatus call made after this one sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        SharedPreferences.Editor editor;
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio249186.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && (editor = prefs.edit()) != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise returns the enum name last
     * written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio249186.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Lets other components check for work in progress without binding to the service; only the
     * stored status is read.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Kept in a static field, so it outlives each short-lived service instance within the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Setting this lets an EXPAND or SAVE work on a playlist that was not loaded by this service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
