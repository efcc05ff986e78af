/*
 * Loads a playlist file, expands the current playlist from resource string arrays, and saves it
 * back to a file. Queued intents run one at a time on the IntentService worker thread.
 * onHandleIntent dispatches on the action: loadPlaylist and savePlaylist drive a
 * Playlist.PlaylistLoader, and EXPAND drives a Playlist.PlaylistExpander. The static
 * currentPlaylist ties the steps together, since LOAD and EXPAND set it and EXPAND and SAVE read
 * it. An earlier successful LOAD, EXPAND or setCurrentPlaylist must therefore come first. Results
 * go out as local broadcasts, and CANCEL takes effect in onStartCommand on the main thread, so it
 * can reach work already running.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Each step's status
 * is saved to shared preferences, so other components can read it through readStatus without
 * binding to this service.
 */
public class Radio89276_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.seltetra.radios.de.elsalvador.Radio89276.";
	// extras use the package name without the station part
	private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.";

	private static final String LOAD = PREFIX + "PlaylistManager.action.LOAD";
	private static final String EXPAND = PREFIX + "PlaylistManager.action.EXPAND";
	private static final String SAVE = PREFIX + "PlaylistManager.action.SAVE";
	private static final String CANCEL = PREFIX + "PlaylistManager.action.CANCEL";
    /**
     * Every broadcast action starts with the value getActionPrefix returns, PREFIX +
     * "PlaylistManager.", so a receiver can match all of them by that prefix; PLAYLIST_SAVED, for
     * example, ends in "PlaylistManager.broadcast.PLAYLIST_SAVED".
     */
    private static final String broadcast = PREFIX + "PlaylistManager.broadcast.";
	private static final String PLAYLIST_LOADED = broadcast + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = broadcast + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = broadcast + "PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = broadcast + "PLAYLIST_EXPANDED";
    private static final String ERROR = broadcast + "ERROR";

	private static final String FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

	/**
	 * LOAD reads this with DateUtils.DAY_IN_MILLIS as the default, and loadPlaylist treats zero or
	 * less as "accept any age".
	 */
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PREFS = PREFIX + "PlaylistManager";
	/**
	 * readStatus parses the value stored under this key with PlaylistStatus.valueOf, so only
	 * setStatus should write it.
	 */
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcasts copy its name as the reason for a result.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand on the main thread cancels these while the worker thread is
	 * still using them; savePlaylist also replaces loader with its own saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;


	/**
	 * MAX_AGE_MILLISECS of 0 makes loadPlaylist accept the file whatever its age.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Radio89276_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio89276_PlaylistManager() {
		super(Radio89276_PlaylistManager.class.getSimpleName());
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent because a queued CANCEL would only run after
		// the work it is meant to stop; the loader is cancelled by setting its state directly.
		if(intent != null && CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// Once the service is destroyed, IntentService quits its worker looper, so intents
			// still queued behind the current one are not handled.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// During SAVING the loader is the one writing the file, so a running save is not cancelled
		// here.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME);
            long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancel signal wins, even if a playlist was read, and is reported as
                // CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // AudioService learns of the playlist before currentPlaylist is replaced
                        // and before receivers are told.
                        AudioService.onPlaylistLoaded(playlist);
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(FILENAME, filename);
                        i.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing loaded, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    i.putExtra(STATUS, status.name());
                    i.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else {
                // A null or empty filename is reported as ERROR_LOADING without touching any file.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                final String playlistId = playlist.id;
                // A missing extra gives id 0, which is not a valid resource, so getStringArray
                // would throw; senders must pass all four ids.
                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(FILENAME);
                // A null filename passes this test, and savePlaylist then reports ERROR_SAVING; an
                // empty one disables saving.
                boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The expander keeps the playlist's id and title and copies the rest of
                        // its metadata, so the expanded playlist replaces the old one under the
                        // same id.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.author = playlist.author;
                            expander.info = playlist.info;
                            expander.description = playlist.description;
                            expander.image = playlist.image;
                            expander.ownerClassName = playlist.ownerClassName;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked only after expand returns, so a cancel during expansion
                // discards the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    // The order is EXPANDED status, AudioService, currentPlaylist and broadcast,
                    // and then the optional save. The save overwrites the status with SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        i.putExtra(PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    if (save) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever currentPlaylist holds at this moment; if it is null,
            // savePlaylist reports ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(FILENAME);
            savePlaylist(playlist, filename);
        } else if (CANCEL.equals(action)) {
            // cancelling is done in onStartCommand
        }
    }
			
	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or can't be read. Only
	 * a fresh result is read in full.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if(loader == null) return null;
		try {
			
			// Taken before the read, so the age is measured from when loading started.
			long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			// A cancelled load leaves the status at LOADING and returns null; onHandleIntent then
			// reports the cancellation.
			if(loader.isCancelled()) {
			} else if(loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			} else {
				long lastLoadTime = loader.timestamp;
				long age = now - lastLoadTime;
				// With a maximum of one day (86,400,000 ms), a file saved two hours earlier has an
				// age of 7,200,000 and is FRESH. A timestamp in the future gives a negative age,
				// which is STALE unless the maximum is zero or less.
				if(maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return PREFIX + "PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf would throw on a name that is not
	 * a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            final String str = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf(str);
        }
        return s;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus even after the service has
	 * stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Two answers may differ in the middle of an EXPAND that saves, because the status moves from
	 * EXPANDING through EXPANDED to SAVING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Replacing the loader field means a CANCEL during the save marks this saving loader's state,
	 * and onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) return;
		try {
			this.loader.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Reached only when save returns without an IOException; receivers get the filename but no
		// playlist id.
		setStatus(PlaylistStatus.SAVED);
		Intent data = new Intent();
		data.setAction(PLAYLIST_SAVED);
		data.addCategory(Intent.CATEGORY_DEFAULT);
		data.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(data);
	}

    /**
     * The field is set first, then commit writes synchronously on the worker thread, so readStatus
     * in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, status.name());
                ed.commit();
            }
        }
    }
	
	/**
	 * The STATUS extra copies the current status, so callers set the failure status first, as
	 * every call here does; filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent data = new Intent();
		data.setAction(ERROR);
		data.addCategory(Intent.CATEGORY_DEFAULT);
		data.putExtra(STATUS, status.name());
		if(filename != null) {
			data.putExtra(FILENAME, filename);
		}
		if(playlistId != null) {
			data.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(data);
	}
}
