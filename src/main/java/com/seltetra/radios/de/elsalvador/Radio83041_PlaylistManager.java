/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every intent passes through
 * onStartCommand on the main thread first, so a cancel intent can set the cancelled flag and
 * cancel the active loader or expander while onHandleIntent is still busy with an earlier request.
 * Each step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * which lets other components poll progress through the static readStatus helpers without a
 * service instance. A static current playlist links the steps: loading and expanding replace it,
 * while expanding and saving read it, so a load or setCurrentPlaylist call must come before an
 * expand or save.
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

/**
 * Service to manage loading, saving and expanding of a playlist.
 */
public class Radio83041_PlaylistManager extends IntentService {

    /**
     * Base for the action names and, through BCAST_PREFIX, the broadcast names; extra keys use
     * EXTRA_PREFIX instead, so they do not start with this string.
     */
    private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio83041.PlaylistManager.";

    /**
     * Name of the preferences file that setStatus writes and readStatus reads; both sides must use
     * this same constant or the static status queries would always see UNKNOWN.
     */
    private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio83041.PlaylistManager";

    
    /**
     * Broadcast actions are sent only through the LocalBroadcastManager, so receivers must
     * register with that manager rather than with the Context.
     */
    static final String BCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    
    static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
    
/**
 * Indicates that loading, expanding or saving of a playlist failed.
 * Intent extras will generally include {@link #EXTRA_STATUS} and either {@link #EXTRA_FILENAME}
 * or {@link #EXTRA_PLAYLIST_ID}, depending on the operation (load, expand or save).
 */
    static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";

    
/** 
 * Indicates that the playlist manager failed to load the playlist. The accompanying Intent extras
 * will include at the very least {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME}.
 */
    static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    

    /**
     * Tries to cancel an ongoing loading, expanding or saving operation.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";
    
    /**
     * Resource ID of the string array passed to {@link Playlist.PlaylistExpander} as descriptions.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    /**
     * Name of the file to load the playlist from or to save it to.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * Indicates the maximum age of a playlist in milliseconds.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Intent extra that indicates whether to save or overwrite the playlist after expanding it. 
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * Extra to indicate the {@link PlaylistStatus} of the current 
     * attempt to save or load or expand the playlist. 
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";
    
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist; it is written on the worker thread after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;

    
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcastError and the not-loaded broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because the worker thread replaces it per expand request while onStartCommand and
     * onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Holds the loader of the latest load or save; replaced per request on the worker thread and
     * read on the main thread for cancellation, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    
    /**
     * Set by a cancel intent in onStartCommand and checked by the load and expand paths; nothing
     * in this class sets it back to false, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    
    /**
     * The name given to super names the IntentService worker thread.
     */
    public Radio83041_PlaylistManager() {
        super("Radio83041_PlaylistManager");
    }


    
    /**
     * A max age of 0 makes loadPlaylist accept a playlist of any age, whereas an intent without
     * this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, 
                null, context, Radio83041_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }
    
    /**
     * 
     * @param filename name of file from which playlist was loaded
     * @param maxAge maximum age of playlist to accept as fresh (if not stale); 0 or less accepts any age
     * @return the loaded playlist, or null if failed to load a fresh playlist from file
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stored in the field before loading starts so that onStartCommand or onDestroy can mark
        // it cancelled while load is still running.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // Age is measured from the time the request started. Example: with maxAge
                // 86,400,000 and a stored timestamp 90,000,000 ms before now, the age exceeds
                // maxAge and the result is STALE with a null playlist; a timestamp in the future
                // gives a negative age, also STALE.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled load sets no status here, leaving LOADING in place and returning
                // null; onHandleIntent then detects the cancellation and reports
                // CANCELLED_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long playlistAge = currentTime - playlistStore.timestamp;
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Read persisted status of playlist manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // A missing key yields UNKNOWN; a stored name that matches no PlaylistStatus constant
        // makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_PLAYLIST_MANAGER_STATUS)) {
            String statusName = prefs.getString(PREF_PLAYLIST_MANAGER_STATUS, 
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        
        return status;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Set the Playlist as current playlist, which {@link #ACTION_EXPAND} expands and
     * {@link #ACTION_SAVE} saves. Loading or expanding replaces it.
     * 
     * @param playlist the playlist to make current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Because the field is static, this takes effect for the next expand or save handled by
        // any service instance.
        Radio83041_PlaylistManager.currentPlaylist = playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename skips the save entirely and falls
        // through to the ERROR_SAVING broadcast, which then carries no EXTRA_FILENAME when the
        // name was null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error status and
                // broadcast below.
                return;
                
            } catch (IOException e) {
                e.printStackTrace();
                // fall through to code that sets status and sends notification
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so a readStatus
     * call made afterwards sees the new value, at the cost of blocking the calling thread, which
     * is the worker thread in onHandleIntent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MANAGER_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * EXTRA_STATUS is taken from the status field, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // May have filename, ID, both or neither
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the current playlist, if any.<br>
     * 
     * @return the current playlist, or null if none has been set
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Like the two checks below, this relies only on the persisted status, so it works from any
     * component's context even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return((status == PlaylistStatus.LOADING) 
                || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return((status == PlaylistStatus.SAVING) 
                || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Every broadcast in this class goes through this manager, so no intent can be handled
        // before onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone only when status is SAVING, so an ongoing save is
        // allowed to finish; a load in progress is marked cancelled.
        if ((status != PlaylistStatus.SAVING)
                && (playlistStore != null)
                && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
            // Only a pending or running expander is cancelled; a finished one is left as it is.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    /**
     * Called after <tt>onStartCommand</tt>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                // When the extra is missing, playlists older than one day count as stale.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // Cancellation is checked before the result, so a load that was cancelled is
                    // reported as CANCELLED_LOADING even if a playlist came back; a cancelled
                    // expander left from an earlier expand on this instance also counts.
                    if (cancelled
                            || ((playlistStore != null) && playlistStore.isCancelled()) 
                            || ((expander != null) && (expander.isCancelled()))) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // AudioService is told before the current playlist is replaced and the
                            // broadcast goes out.
                            AudioService.onPlaylistLoaded(playlist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The playlist is null here after STALE, NOT_FOUND or ERROR_LOADING.
                        // EXTRA_STATUS carries whichever of these applies.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Here status holds whatever loadPlaylist set, so receivers can tell
                        // STALE, NOT_FOUND and ERROR_LOADING apart.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist expandedPlaylist;
                // read once, as currentPlaylist is replaced after expanding
                final Playlist playlistToExpand = currentPlaylist;
                
                if (playlistToExpand != null) {
                    final String id = playlistToExpand.id;
                    
                    // Each resource ID defaults to 0 when absent, which is not a valid resource,
                    // so the intent has to carry all four arrays for getStringArray to succeed.
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A true extra with a null filename still passes this check; savePlaylist then
                    // rejects the null name and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistToExpand.id);
                        return;
                        
                    } else if (playlistToExpand != null) {

                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the ID and name here and copies source, category
                            // and owner class name from the original, so the expanded playlist
                            // keeps them; files, titles, descriptions and types are passed as four
                            // arrays.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String [] files = res.getStringArray(fileResId);
                                String [] titles = res.getStringArray(titlesResId);
                                String [] descriptions = res.getStringArray(descResId);
                                String [] types = res.getStringArray(typesResId);
                                expander.source = playlistToExpand.source;
                                expander.category = playlistToExpand.category;
                                expander.ownerClassName = playlistToExpand.ownerClassName;
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                        
                    } else {
                        expandedPlaylist = null;
                    }

                    // Checked before the result so that an expand cancelled from onStartCommand
                    // reports CANCELLED_EXPANDING rather than EXPANDED or ERROR_EXPANDING.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, id);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // Order after success: status EXPANDED, AudioService notified, current
                        // playlist replaced, broadcast sent, then the optional save, which moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        } 
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, id);
                    }
                } else {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // filename nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment, which may be one set earlier
                // by loading, expanding or setCurrentPlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // no effect
                
            }
        }
    }

    /**
     * Called after <tt>onCreate</tt>.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while the worker is busy, so a cancel
        // reaches the active loader and expander right away; super still queues the cancel intent,
        // which onHandleIntent then ignores.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests that the service stop once the cancel has been handled; onDestroy then
            // cancels whatever is still loading or expanding.
            stopSelf();
        }

        
        return super.onStartCommand(intent, flags, startId);
    }
}
