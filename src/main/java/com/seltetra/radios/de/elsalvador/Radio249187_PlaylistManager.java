/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. Cancel intents are handled at once in onStartCommand instead. Each step records its
 * PlaylistStatus in shared preferences through setStatus, so the static helpers can read progress
 * from any context. The current playlist lives in the static loadedPlaylist. Load and expand
 * broadcasts replace it, and receivers fetch it by the ID sent in the broadcast. Expanding works
 * on whatever loadedPlaylist holds, so a load, or setLoadedPlaylist, has to happen first.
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

/*
 * Service to load, save and expand a playlist. The current status is kept in
 * shared preferences and results are sent as local broadcasts.
 */

public class Radio249187_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio249187.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";
	private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio249187.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 * broadcastError copies its name into the error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist loadedPlaylist;
	/**
	 * Holds the loader for the most recent load or save; savePlaylist replaces it too.
	 * onStartCommand and onDestroy mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// The stored string is always written by setStatus from name(), so valueOf maps it
			// back to the same constant. A missing key leaves UNKNOWN.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/*
	 * Builds the intent that starts loading the given playlist file.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio249187_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts the saved playlist whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio249187_PlaylistManager() {
		super("Radio249187_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * Tells the running sub-tasks to stop so we can terminate this
	 * IntentService. A running save is not interrupted.
	 */
	@Override
	public void onDestroy() {
		// Skipped while saving because savePlaylist reuses loadTask for the write, and cancelling
		// it would abandon the save.
		if (this.status != PlaylistStatus.SAVING && loadTask != null
				&& (loadTask.isLoading() || loadTask.isSaving())) {
			loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/*
	 * Because it stores the playlist in a static field, we don't need to
	 * broadcast the playlist itself. Instead we just broadcast the playlist's
	 * ID.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading entirely and is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Report cancellation if we were cancelled or a sub-task
					// was cancelled.
					if (this.cancelled
							|| (loadTask != null && loadTask.isCancelled() || (expandTask != null && expandTask.isCancelled()))) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							this.broadcastPlaylistLoaded(filename, playlist);
						}
					} else {
						// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						this.broadcastPlaylistNotLoaded(this.status.name(), filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String playlistID = playlist.id;
				// A missing extra yields 0, and 0 never names a resource, so callers must supply
				// all four array IDs for getStringArray to succeed.
				final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test. If saving is requested, savePlaylist then
				// rejects the null and reports ERROR_SAVING.
				boolean saveCompletedPlaylist = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expanded = null;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander starts with only the ID and name. The other metadata is
							// copied from the loaded playlist before expand runs, so the built
							// playlist keeps it.
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expandTask != null) {
								final String[] fileNames = resources.getStringArray(filesArrayResId);
								final String[] titles = resources.getStringArray(titleArrayResId);
								final String[] descriptions = resources.getStringArray(descriptionArrayResId);
								final String[] trackTypeStrings = resources.getStringArray(trackTypesArrayResId);
								expandTask.title = playlist.title;
								expandTask.category = playlist.category;
								expandTask.description = playlist.description;
								expandTask.ownerClassName = playlist.ownerClassName;
								// The four arrays are passed in resource order. build() on the
								// result produces the new, separate expanded playlist.
								expanded = expandTask.expand(fileNames, titles, descriptions, trackTypeStrings)
										.build();
							}
						}
					}
				}
				if (expandTask != null) {
					// onStartCommand may call cancel() while expand runs. This check reports that
					// case as CANCELLED_EXPANDING, whatever expand returned.
					if (expandTask.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistID);
						return;
					}
				}
				if (expanded != null) {
					// Order matters here: status first, then AudioService, then the broadcast that
					// swaps loadedPlaylist. The optional save afterwards moves the status on to
					// SAVING and then SAVED or ERROR_SAVING.
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. The broadcast below then
					// replaces loadedPlaylist with the expanded one.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						this.broadcastPlaylistExpanded(expanded);
					}
					if (saveCompletedPlaylist) {
						savePlaylist(expanded, filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds now. If it is null, savePlaylist ends in
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (this.loadTask != null) {
				this.loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expandTask != null) {
				this.expandTask.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		loadTask = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loadTask != null) {
			PlaylistStatus newStatus;
			try {
				// Taken before loading, so age is measured from when loading started. Example:
				// maxAge 86400000 and a timestamp 90000000 ms before now give age 90000000 >
				// maxAge, which means STALE. A timestamp in the future gives a negative age, also
				// STALE.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				// A cancel without failure returns null and leaves the status at LOADING.
				// onHandleIntent reports the cancellation afterwards.
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					// Loading was cancelled or failed.
					if (loadTask.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long age = now - loadTask.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loadTask.createPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only through the two catch blocks. playlist is still null here, so the
			// caller sees NOT_FOUND or ERROR_LOADING in the status.
			this.setStatus(newStatus);
		}
		return playlist;
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				// commit() writes synchronously, so readStatus in other components sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		// AudioService gets the playlist before the broadcast. loadedPlaylist is set before
		// sending, so receivers can fetch it with getLoadedPlaylist using the ID.
		AudioService.onPlaylistLoaded(playlist);
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String status, String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing loaded.
		intent.putExtra(EXTRA_STATUS, status);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces the unexpanded playlist, so later expand and save intents act on the expanded
		// one.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status, so every caller sets the failing status before calling this.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a new loader that does the writing. This also replaces
			// loadTask, which onDestroy checks before cancelling.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME,  filename);
				localBroadcastManager.sendBroadcast(intent);
				// Returning here skips the shared error path below. A null playlist, a null or
				// empty filename, or an IOException all end in ERROR_SAVING with an error
				// broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

}
