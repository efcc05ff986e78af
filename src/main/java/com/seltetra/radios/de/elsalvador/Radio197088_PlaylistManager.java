/*
 * Loads, expands and saves playlists in a queued background service, starting from a request
 * action and ending in local broadcasts that report the outcome. Each step writes its progress as
 * a PlaylistStatus both to an instance field and to shared preferences, so the static isLoading,
 * isSaving and isExpanding helpers can check it from any component. The static currentPlaylist is
 * what EXPAND and SAVE work on, and LOAD and EXPAND replace it when they succeed. CANCEL is caught
 * in onStartCommand so that it can flag the loader or expander that the worker is using at that
 * moment.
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

public class Radio197088_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and callers through the static accessors. EXPAND reads it as its
     * source, SAVE writes it to a file, and a successful LOAD or EXPAND replaces it.
     */
    static private Playlist currentPlaylist;
    /**
     * Last status set by this instance. broadcastError reports it, so callers set the status
     * before they broadcast.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class. It is read by the LOAD
     * and EXPAND paths.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * change it on the main thread. savePlaylist reuses it for the saving loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Radio197088_PlaylistManager() {
        super("Radio197088_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request whose action equals getActionPrefix() + "action.LOAD". The max age of
     * 0 makes loadPlaylist accept a saved file of any age, unlike the 24-hour default used when
     * the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197088.PlaylistManager.action.LOAD", null, context, Radio197088_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Prefix for action and broadcast names only. Extras use a separate key prefix that lacks the
     * Radio197088 part.
     */
    public static String getActionPrefix() {
        return "com.seltetra.radios.de.elsalvador.Radio197088.PlaylistManager.";
    }

    /**
     * Reads the status from preferences, so it reflects the last setStatus from any instance, or
     * UNKNOWN if nothing has been written. valueOf throws IllegalArgumentException if the stored
     * text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio197088.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio197088_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so isLoading is true during LOADING or EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expansion may be followed by a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only for a successful read that is fresh enough, otherwise null. The
     * outcome is recorded in the status. Example: with maxage 86400000 and a file timestamp
     * 90,000,000 ms before the start time, age exceeds maxage, so the status becomes STALE and
     * null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus playlistStatus;
            try {
                // Captured before reading, so time spent loading does not add to the measured age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled read returns null without changing the status, which stays as the
                // caller last set it. A failed read sets ERROR_LOADING.
                if (playlistLoader.isCancelled()) {
                    playlist = null;
                } else if (playlistLoader.hasFailed()) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // A timestamp later than the start gives a negative age, which only a
                    // non-positive maxage accepts.
                    long age = currentTimeMillis - playlistLoader.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age
                    if (maxage <= 0 || (age >= 0 && age <= maxage)) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // Exceptions skip this return and fall through to the single setStatus below with
                // NOT_FOUND or ERROR_LOADING.
                return playlist;
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playlistStatus);
        }
        return playlist;

    }

    /**
     * A null playlist, null filename or empty filename reports ERROR_SAVING without touching the
     * loader. Otherwise the playlist is wrapped in a new loader that writes the file. Success sets
     * SAVED and broadcasts PLAYLIST_SAVED with the filename. An IOException sets ERROR_SAVING and
     * sends an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null || filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so a CANCEL or onDestroy during the save sees this
            // saving loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio197088.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Optional extras are added only when non-null. Example: broadcastError(null, "x") carries
     * STATUS and PLAYLIST_ID but no FILENAME.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every broadcast path relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone. Otherwise a loader that is still
        // pending or running is marked CANCELLED.
        if (!(status == PlaylistStatus.SAVING || playlistLoader == null)) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles queued intents one at a time on a worker thread, so a queued
        // CANCEL would run only after the current work. Here it takes effect at once on the main
        // thread by flagging the active loader and expander and stopping the service.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        long maxAgeMillis;
        Resources resources;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;
        boolean saveAfterExpanding = false;
        Playlist playlist;
        // A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Set before checking the filename, so isLoading is true from the moment the
                // request is handled.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
                // Falls back to 24 hours when the extra is absent. Intents from createLoadIntent
                // always carry 0.
                maxAgeMillis = intent.getLongExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three cancellation signals (the flag, the loader or the expander)
                    // turns the result into CANCELLED_LOADING, whatever loadPlaylist returned.
                    if (!cancelled && ((playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))) {
                        // A null result covers NOT_FOUND, STALE and ERROR_LOADING. The STATUS
                        // extra tells receivers which one applied.
                        if (loadedPlaylist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                            return;
                        } else if (loadedPlaylist != null) {
                            // AudioService is notified before currentPlaylist is replaced and
                            // before receivers hear of the load.
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPANDING is set before checking for a source playlist, so a missing source
                // still moves through EXPANDING to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // The four resource ids select string arrays that are passed together to the
                    // expander. The caller must supply all of them.
                    int filesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check. If SAVE_AFTER_EXPANDING is set,
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(saveFilename) && intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                        return;
                    } else if (sourcePlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The expander takes the source's id and name, and the lines below
                            // copy the source's title, author, description, image URL and owner
                            // class name.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.title = sourcePlaylist.title;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // An expander cancelled during expand leads to CANCELLED_EXPANDING even if a
                    // playlist was built.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The freshly expanded playlist is saved, so the status moves from
                            // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, saveFilename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached only when there is no current playlist, so the error carries no playlist
                // id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
                // or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME"));
                return;
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
