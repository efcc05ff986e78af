/*
 * Runs playlist loading, expanding and saving as queued jobs on the single worker thread of an
 * IntentService, and reports each outcome through local broadcasts. Callers build intents, for
 * example with createLoadIntent, and start the service. onHandleIntent dispatches on the action:
 * loading goes through loadPlaylist, and expanding builds a new playlist from resource string
 * arrays and can chain into savePlaylist. Every state change goes through setStatus, which keeps
 * an in-memory copy and a persisted copy in shared preferences so the static is* queries work
 * without a service instance. The last loaded or expanded playlist is held in a static field
 * shared with callers.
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

public class Radio83058_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name below starts with this prefix, so receivers can match them
	 * by it; the extra keys use a different prefix and do not.
	 */
	private static final String PLAYLIST_MANAGER_PREFIX = "com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.";
	private static final String PLAYLIST_MANAGER_STATUS_PREFS = "com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED_BROADCAST = "com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = "com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = "com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_ERROR_BROADCAST = "com.seltetra.radios.de.elsalvador.Radio83058.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by incoming request intents and outgoing broadcasts; EXTRA_STATUS carries
	 * a PlaylistStatus name.
	 */
	private static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// default maximum age of a loaded playlist file (one day)
	private static final long MAX_FILE_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives any one service instance; the load and expand paths set it before
	 * sending their success broadcast, so receivers can read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager = null;

	/**
	 * Set on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * which is how a cancel reaches a running job.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Once set by a CANCEL intent it stays true for the rest of this instance's life, so later
	 * LOAD and EXPAND jobs on it end as cancelled.
	 */
	private volatile boolean cancelled = false;

	public Radio83058_PlaylistManager() {
		super("Radio83058_PlaylistManager");
	}


	/**
	 * Puts a max age of 0, which loadPlaylist treats as no age limit; the one-day default applies
	 * only to LOAD intents that lack the extra.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio83058_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Reads the persisted status, so any context can query it while the service is not running;
	 * with no stored key the result is UNKNOWN, and a stored string matching no enum constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * An expand counts as loading, because expanding produces a new playlist.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * An expand counts as saving too, because an EXPAND request may save its result afterwards.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the parsed playlist only when the load is neither cancelled nor failed and the file
	 * is young enough; every other case returns null and leaves its reason in the status for the
	 * caller's NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus newStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load so the age check measures against the start of this job.
				final long now = System.currentTimeMillis();
				loader.load(Radio83058_PlaylistManager.this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long processTime = now - loader.timestamp;
					// The file is STALE when a positive limit is set and its age is negative (a
					// timestamp in the future) or above the limit; for example, with a limit of
					// 86400000 and a file stamped two days earlier, processTime is 172800000, so
					// no playlist is built.
					if (!(maxAgeMillisecs > 0 && (processTime < 0 || processTime > maxAgeMillisecs))) {
						playlist = loader.createPlaylist(Radio83058_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
					else newStatus = PlaylistStatus.STALE;
				}
				else if (loader.hasFailed()) newStatus = PlaylistStatus.ERROR_LOADING;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// A cancelled read without an exception leaves the status at LOADING here.
			if (newStatus != null) setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * Writes the field and commits the persisted value synchronously, so a status read right after
	 * this call already sees it.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}


	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING and no write;
	 * otherwise the status moves from SAVING to SAVED or ERROR_SAVING, with a matching broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			PlaylistStatus newStatus = null;
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(Radio83058_PlaylistManager.this, fileName);
					newStatus = PlaylistStatus.SAVED;
					setStatus(newStatus);
					final Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_BROADCAST);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					newStatus = PlaylistStatus.ERROR_SAVING;
					setStatus(newStatus);
					broadcastError(fileName, null);
				}
			}
		}
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Reports the current status field, so callers must call setStatus before this for the
	 * broadcast to carry the right failure reason.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread, unlike onHandleIntent, so a CANCEL can flag the loader and expander
	 * of the job in progress; the CANCEL intent is still queued through super and later ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A loader in SAVING state is left running so that stopping the service does not cut a save
	 * short.
	 */
	@Override
	public void onDestroy() {
		// set flags to cause immediate exit
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
		return;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String actionName = intent.getAction();
			if (ACTION_LOAD.equals(actionName)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Reads the extra as a long, with a one-day default when it is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_FILE_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// check if action was canceled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						PlaylistStatus newStatus = null;
						newStatus = PlaylistStatus.CANCELLED_LOADING;
						setStatus(newStatus);
						broadcastError(fileName, null);
					}
					// check if the file was loaded successfully
					else {
						if (playlist != null) {
							if (playlist != null) {
								// The audio service receives the playlist before listeners hear
								// about it.
								AudioService.onPlaylistLoaded(playlist);
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Covers STALE, NOT_FOUND and ERROR_LOADING, as well as LOADING when
							// the loader was stopped without an exception; the status extra lets
							// receivers tell them apart.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(actionName)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding always starts from the playlist of the last load or expand; with none,
				// the job ends as ERROR_EXPANDING and the error broadcast names no playlist.
				final Playlist src = currentPlaylist;
				if (src != null) {
					final String srcID = src.id;
					// The four resource array IDs come from the request and each defaults to 0
					// when absent.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off, but a null name keeps the flag, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist dest = null;
					if (cancelled) {
						PlaylistStatus newStatus = null;
						newStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, src.id);
						return;
					}
					else {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(src.id, src.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResID);
								final String[] titles = res.getStringArray(titlesResID);
								final String[] descriptions = res.getStringArray(descriptionsResID);
								final String[] trackTypes = res.getStringArray(trackTypesResID);
								// src playlist as the base for the destination playlist
								expander.description = src.description;
								expander.author = src.author;
								expander.image = src.image;
								expander.ownerClassName = src.ownerClassName;
								// place titles and filenames from the resources into the destination playlist
								final Playlist.PlaylistExpander playlistBuilder = expander.expand(files, titles, descriptions, trackTypes);
								// get the destination playlist
								dest = playlistBuilder.build();
							}
						}
					}
					// A cancel that arrives during expand discards the built playlist and reports
					// the source ID.
					if (expander != null && expander.isCancelled()) {
						PlaylistStatus newStatus = null;
						newStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, srcID);
					}
					else {
						if (dest != null) {
							// The order is status, audio service, broadcast, then the optional
							// save, so listeners see EXPANDED before the status moves on to
							// SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the expanded playlist, not the source one.
							AudioService.onPlaylistExpanded(dest);
							if (dest != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = dest;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, dest.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(dest, fileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, srcID);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(actionName)) {
				// savePlaylist sets SAVING again itself; the playlist saved is whatever
				// currentPlaylist holds when this job runs.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(actionName)) {
				// the cancel is handled in onStartCommand()
			}
		}
	}
}
