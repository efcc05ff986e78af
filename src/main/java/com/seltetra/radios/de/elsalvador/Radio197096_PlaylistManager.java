/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeping the active playlist in a static field shared with callers. Every step writes a
 * PlaylistStatus both to a field and to SharedPreferences, so other components can poll progress
 * through readStatus, isLoading, isSaving and isExpanding. Each outcome is reported as a local
 * broadcast carrying the filename, playlist id or failing status. Cancel requests bypass the queue
 * in onStartCommand on the main thread and flag the running loader or expander, which the worker
 * checks once its step returns.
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

public class Radio197096_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file whose PREF_STATUS key holds the status's enum name.
	 */
	static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio197096.PlaylistManager";
	private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio197096.PlaylistManager.";
	/**
	 * Extra keys use a prefix without the Radio197096 segment, so they never equal the action
	 * names; senders must use these constants.
	 */
	private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives service instances: a successful load or expand replaces it, expand
	 * and save read it, and other classes reach it through the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand on the main thread marks it cancelled while the worker
	 * thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last persisted status, read by broadcastError and by the not-loaded
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, in onStartCommand; load and expand consult it before reporting a
	 * result.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio197096_PlaylistManager() {
		super("Radio197096_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio197096_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age limit of 0 turns off the staleness check in loadPlaylist, so a saved file of any
		// age is accepted, unlike the one-day default when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null unless the file was read. The local status stays null on success, since FRESH
	 * is already set, and also when the loader is cancelled; the stored status then stays LOADING.
	 * A failed loader gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus status = null;
			try {
				// Time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: timestamp 1000, now 5000 gives age 4000; with a limit of 3000 the
					// playlist is STALE and null is returned. A negative age, from a timestamp in
					// the future, is also stale.
					long playlistAge = now - loader.timestamp;

					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						status = PlaylistStatus.STALE;
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so this catch has to come first to
				// yield NOT_FOUND instead of ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			if (status != null) {
				setStatus(status);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			// Yields UNKNOWN when the key is absent; the stored string comes from setStatus's
			// name(), so valueOf reads it back as the same constant.
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio197096_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field lets a cancel that arrives during the save reach this loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first because broadcastError reads it. commit writes synchronously, so a
	 * readStatus right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the failing status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading and, below, as saving, so polling either method reports the
		// expand phase as busy.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, which is ready because onCreate runs before
		// any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left untouched; otherwise a loader still
		// loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so pollers see the request
				// as busy at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a playlist that loaded anyway is
				// dropped and CANCELLED_LOADING reported.
				if ((cancelled) || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						// AudioService receives the playlist before it becomes current and before
						// listeners are told.
						AudioService.onPlaylistLoaded(loadedPlaylist);
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Carries whatever status loadPlaylist left, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Snapshot of the current playlist; it is replaced only if expansion yields a
				// result.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = originalPlaylist.id;
				// A missing id extra gives 0, which getStringArray rejects with
				// Resources.NotFoundException, so all four ids must be supplied.
				int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off; a null filename passes this test and
				// then makes savePlaylist report ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel received before this point stops the request before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
						if (expander != null) {
							String[] trackFilenames = resources.getStringArray(filenamesResId);
							String[] trackTitles = resources.getStringArray(titlesResId);
							String[] trackDescriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = originalPlaylist.description;
							expander.ownerClassName = originalPlaylist.ownerClassName;
							expandedPlaylist = expander.expand(trackFilenames, trackTitles, trackDescriptions, trackTypes)
									.build();
						}

					}
				}
				// The expander's own cancel flag wins over a built result, which is then
				// discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// When saveAfterExpanding is set, savePlaylist then moves the status on to
					// SAVING and SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or an empty filename, savePlaylist replaces SAVING with
				// ERROR_SAVING and broadcasts an error.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand, before the intent is queued
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread even while the worker is busy, so a cancel takes effect
		// immediately instead of waiting behind queued intents.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels a still-running loader or
			// expander again.
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
