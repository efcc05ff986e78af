/*
 * Runs playlist work on an IntentService worker thread: each queued intent asks it to load a
 * playlist file, expand the loaded playlist from string-array resources, or save it, and each
 * outcome goes out as a local broadcast. The current status is kept both in a field and in private
 * SharedPreferences, so static helpers such as readStatus can report it to callers that hold no
 * service instance. A load or expand stores its result in the static loadedPlaylist and hands it
 * to AudioService, and expand and save work from that stored playlist, so a load or
 * setLoadedPlaylist must come first. Cancel intents are acted on in onStartCommand on the main
 * thread, where they set a flag and cancel the running tasks.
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

public class Radio197104_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio197104.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.";

	/**
	 * Status is persisted under this file and key as the enum constant's name.
	 */
	private static final String STATUS_PREF_NAME = "com.seltetra.radios.de.elsalvador.Radio197104.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	// Expected resource ids
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	// EXTRA
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	// ACTION
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * 86400000 ms is 24 hours, the age limit when a load intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expandTask;

	private volatile Playlist.PlaylistLoader loadTask;

	/**
	 * Static, so the playlist outlives a single service instance and is shared with the static
	 * accessors below.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Set by a cancel intent on the main thread and checked by the worker after a load and before
	 * an expansion.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Radio197104_PlaylistManager() {
		super(Radio197104_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds an explicit intent for this service, to be passed to startService.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, ctx,
				Radio197104_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// No maximum age: the file is used whatever its age
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null, with status set to ERROR_LOADING, NOT_FOUND or STALE, whenever no fresh
	 * playlist results; a cancelled loader also returns null but leaves the status as it was. The
	 * time is read before loading, so slow file reads do not add to the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist res = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				final long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					if (loadTask.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return res;
				}
				// Example: maxAgeMillisecs 86400000 and a timestamp 90000000 ms before now gives
				// age 90000000, so STALE and null; a timestamp in the future gives a negative age,
				// also STALE; a maximum of 0 skips the check entirely.
				long ageMillisecs = now - loadTask.timestamp;
				if (maxAgeMillisecs > 0L
						&& (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					res = loadTask.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return res;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = ctx.getSharedPreferences(STATUS_PREF_NAME,
				MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_PREF_KEY)) {
			final String statusName = sp.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
			res = PlaylistStatus.valueOf(statusName);
		}
		return res;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Wraps the playlist in a PlaylistLoader to write it, reusing the loadTask field, which is why
	 * onDestroy does not cancel the loader while saving.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent i = new Intent();
				i.setAction(Radio197104_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(STATUS_PREF_NAME,
				MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(STATUS_PREF_KEY, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * The broadcast carries whatever status is current, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any context.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager; onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Attempt to stop the task
	 */
	@Override
	public void onDestroy() {
		// A pending or running load is cancelled unless the status is SAVING.
		if (status != PlaylistStatus.SAVING && loadTask != null
				&& (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		// Without the max-age extra the 24-hour default applies; createLoadIntent passes 0 to
		// accept any age.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
			// An empty or missing file name fails at once without touching the loader.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked after the load returns, so a playlist loaded just before a
			// cancel is dropped.
			if (cancelled
					|| (loadTask != null && loadTask.isCancelled())
					|| (expandTask != null && expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					// The playlist is stored before the broadcast so receivers can fetch it
					// through getLoadedPlaylist.
					AudioService.onPlaylistLoaded(playlist);
					final Intent i = new Intent();
					i.setAction(Radio197104_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					setLoadedPlaylist(playlist);
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
				return;
			} else {
				// Receivers learn the reason from the status extra, for instance STALE or
				// NOT_FOUND.
				final Intent i = new Intent();
				i.setAction(Radio197104_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expansion works on the playlist left by a previous load or expand.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = getLoadedPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// The four string-array ids are read from the intent and must each be supplied by the
			// caller.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent
					.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expansion needs a non-empty file name as well as the flag; a null name
			// still reaches savePlaylist, which reports ERROR_SAVING.
			final boolean saveAfterExpanding = "".equals(filename) ? false
					: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources res = getResources();
				if (res != null) {
					// The expander takes over the source playlist's id, name, owner class, shuffle
					// mode and repeat mode.
					expandTask = new Playlist.PlaylistExpander(playlist.id,
							playlist.name);
					expandTask.ownerClassName = playlist.ownerClassName;
					if (expandTask != null) {
						final String[] files = res
								.getStringArray(filesResId);
						final String[] titles = res
								.getStringArray(titlesResId);
						final String[] descriptions = res
								.getStringArray(descriptionsResId);
						final String[] trackTypes = res
								.getStringArray(trackTypesResId);
						final Playlist.PlaylistExpander expander = expandTask;
						expander.shuffleMode = playlist.shuffleMode;
						expander.repeatMode = playlist.repeatMode;
						expanded = expander.expand(files, titles, descriptions,
								trackTypes).build();
					}
				}
			}
			// A cancel arriving while expand ran wins over a successful result.
			if (expandTask != null && expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist. expanded becomes the
				// loaded playlist afterwards.
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					final Intent i = new Intent();
					i.setAction(Radio197104_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					setLoadedPlaylist(expanded);
					i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(i);
				}
				// Saving follows the broadcast, so the status moves from EXPANDED through SAVING
				// to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is currently stored; a null playlist or file name ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getLoadedPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			//this case is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can flag and cancel work while onHandleIntent is still
		// busy on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loadTask != null){
				loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(expandTask != null){
				expandTask.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued here, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
