/*
 * Runs playlist work on the IntentService worker thread, one request at a time. A load request
 * reads a saved playlist file and checks its age. An expand request builds a larger playlist from
 * four resource string arrays, starting from the current playlist, and may then save it. A save
 * request writes the current playlist to a file. Results go into the static currentPlaylist, are
 * passed to AudioService and are announced by local broadcasts, while every status change is
 * committed to shared preferences so other components can query it through readStatus and the is*
 * helpers. A cancel request is acted on in onStartCommand, on the main thread, by flagging the
 * active loader and expander.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// manages loading, expanding and saving of playlists
public class Radio83031_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and can be read through getCurrentPlaylist
	 * without a running service; a successful load or expand replaces it, and expand and save read
	 * it as their input.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last setStatus value, read on the main thread by onDestroy while the
	 * worker thread writes it, hence volatile; broadcastError and the not-loaded broadcast put its
	 * name in their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request and never cleared in this class, so for the rest of this
     * instance's life every later load or expand request reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the running load or save so that onStartCommand and onDestroy, on the
     * main thread, can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

	public Radio83031_PlaylistManager() {
		super("Radio83031_PlaylistManager");
	}

    // a max age of 0 accepts the saved playlist whatever its age
	static Intent newLoadIntent(Context context, String filename) {
		// An explicit intent aimed at this service; the max age is written so that onHandleIntent
		// does not fall back to its one-day default.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio83031_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    // returns null if the playlist file is missing, stale, unreadable or the load was stopped
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Stored in the field before loading starts, so a cancel arriving during load() reaches
        // this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the age is measured from when the request began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status at LOADING for onHandleIntent to replace; a
                // failed one records ERROR_LOADING; both return null.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // Example: with a max age of one day (86,400,000 ms) and a timestamp
                    // 90,000,000 ms before now, the age exceeds the limit and the result is STALE
                    // with a null playlist; a timestamp later than now gives a negative age and is
                    // also STALE. A max age of 0 or less skips the check.
                    final long ageMillis = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so receivers of the not-loaded broadcast can
                // tell it apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // read the status last stored in the shared preferences by setStatus()
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned until some setStatus call has stored a value; the stored string must
        // be a PlaylistStatus name, which setStatus guarantees by writing name().
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expand also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

    /**
     * An expand also counts as saving here, matching the optional save that follows it.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Updates both the field and the preferences; commit() writes synchronously, so another
	 * component calling readStatus after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
    }

    /**
     * Sends the current status field, so receivers learn which stage failed; the filename and id
     * extras are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast the error
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // saves the playlist and broadcasts the result
	private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist to write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // On success the method returns here, skipping the error path; an IOException from
                // save() falls through to it.
                setStatus(PlaylistStatus.SAVED);
                // broadcast successful save
                final Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // error saving
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	@Override
	public void onCreate() {
		super.onCreate();

        // Created before any request is handled, since onCreate runs before onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // if this service is stopped while the playlist is being loaded or expanded, cancel the request
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // A loader is left alone while the status is SAVING, so stopping the service never
            // flags a save as cancelled.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // Written first so isLoading reports true while the file is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to one day.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a cancelled load sends the
                    // error broadcast with CANCELLED_LOADING instead of the not-loaded one; an
                    // expander left cancelled by an earlier request also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // else succeeded in loading
                        if (playlist != null) { // playlist loaded
                            if (playlist != null) {
                                // AudioService is told first; currentPlaylist is then replaced and
                                // the loaded broadcast carries the filename and the playlist id.
                                AudioService.onPlaylistLoaded(playlist);
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else { // failure loading the playlist
                            // Reached when loadPlaylist returned null without a cancel: missing,
                            // stale or unreadable file.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Holds the status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name()); // e.g. PlaylistStatus.NOT_FOUND
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            }
			else if (ACTION_EXPAND.equals(action)) {
                // While expanding, isLoading, isSaving and isExpanding all report true.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // The four array ids are read as 0 when an extra is absent and are handed to
                    // getStringArray unchanged.
                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Trace: flag true and filename null gives true here, and savePlaylist then
                    // records ERROR_SAVING; an empty filename gives false and no save is
                    // attempted.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that came before expansion began ends the request without touching
                    // currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        expandedPlaylist = null;
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand() runs, so a cancel can reach it
                            // mid-expansion; it starts from the current playlist's id and title.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesArrayId);
                                final String[] titles = resources.getStringArray(titlesArrayId);
                                final String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                final String[] type_strings = resources.getStringArray(trackTypesArrayId);
                                // copy some properties of the original playlist, to start with
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.creator = playlist.creator;
                                expander.ownerClassName = playlist.ownerClassName;
                                // The four arrays go to expand() together, and build() produces
                                // the new playlist.
                                expandedPlaylist = expander.expand(files, titles, descriptions, type_strings).build();
                            }
                            // else keep expandedPlaylist == null
                        }
                        // else keep expandedPlaylist == null
                    }
                    // else keep expandedPlaylist == null

                    if (expander != null && expander.isCancelled()) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Checked after expansion and before anything is published, so a cancelled
                        // expand leaves currentPlaylist and AudioService untouched.
                        broadcastError(null, playlistId);
                        return;
                    }

                    // if the expanded playlist was loaded
                    if (expandedPlaylist != null) {
                        // Status moves to EXPANDED before AudioService is told and currentPlaylist
                        // replaced; a following save moves it on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }

                    else {
                        // error expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached when no playlist was built, e.g. when getResources() returned
                        // null.
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // error expanding
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is no id to report.
                    broadcastError(null, null);
                }
            }
			else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input; invalid input ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds, which may be the result of an earlier load
				// or expand.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)){
                // handled in onStartCommand()
            }
		}
	}

    /**
     * Runs on the main thread before super queues the intent, so a cancel takes effect while the
     * worker thread is still busy; the cancel intent is still queued and onHandleIntent does
     * nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Seen by onHandleIntent at its next check of this flag.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which repeats the cancel on any loader
                // or expander still running or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * setStatus and readStatus must use the same file and key, or readStatus falls back to
     * UNKNOWN.
     */
    private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Private keys; newLoadIntent is the only builder here that fills them.
     */
    private static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";

    /**
     * The prefix begins every ACTION_ and ACTION_BROADCAST_ name below, but not the EXTRA_ keys,
     * which lack the Radio83031 segment.
     */
    public static String getActionPrefix() {
        return "com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.";
    }

    private static final String ACTION_LOAD = "com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The only public broadcast action; it carries the status name and, when known, the filename
     * or playlist id.
     */
    public static final String ACTION_BROADCAST_ERROR = "com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.broadcast.ERROR";
}
