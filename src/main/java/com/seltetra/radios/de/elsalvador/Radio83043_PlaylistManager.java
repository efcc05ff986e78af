/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The result is kept in a static current playlist, which expand and save then work on and which
 * other classes read. Expand therefore needs a successful load first. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so static helpers can
 * query progress without a service instance. A cancel request is handled on the main thread in
 * onStartCommand, which flags the service and cancels the running loader or expander; the worker
 * thread checks those flags after each step. Outcomes go out as local broadcasts, and loaded or
 * expanded playlists are also passed to AudioService.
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
 * Loads/expands/saves Playlists in a background thread and uses broadcasts to
 * notify other code of results.
 * <p>
 * All such operations are queued in the background and any current operation
 * can be cancelled.
 * <p>
 * Broadcasts sent by this service:
 * <ul>
 * <li>ACTION_PLAYLIST_LOADED with extras for filename and Playlist ID</li>
 * <li>ACTION_PLAYLIST_EXPANDED with extra for Playlist ID (not yet saved to the
 * file system!)</li>
 * <li>ACTION_PLAYLIST_SAVED with extra for filename</li>
 * <li>ACTION_PLAYLIST_NOT_LOADED with extras for status and filename</li>
 * <li>ACTION_ERROR with extras for status, filename, if any, and playlist ID,
 * if any</li>
 * </ul>
 * Status is also saved to the shared preferences.
 * 
 * @see Playlist
 */
public class Radio83043_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every instance of the service and stays readable by other classes
	 * after the service is destroyed.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The expander, loader, status and cancelled fields are volatile because they are written on
	 * the worker thread and read or changed on the main thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Radio83043_PlaylistManager() {
		super("Radio83043_PlaylistManager");
	}

	private static final String PREFIX = "com.seltetra.radios.de.elsalvador.Radio83043.PlaylistManager.";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/** Creates a load Intent for the specified filename. */
	static Intent newLoadIntent(Context context, String filename) {
		// An explicit Intent aimed at this service, so startService queues it for onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio83043_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // never consider it
														// stale
		return intent;
	}

	/**
	 * Loads the Playlist found in the given file. May return null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null when the file is missing, unreadable or stale, or when the loader was
		// cancelled or failed. After a cancel the status stays as the caller left it; a failure
		// sets ERROR_LOADING.
		Playlist playlist = null;
		// The field is replaced on every load, so a cancel from onStartCommand reaches the loader
		// that is running now.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {
			// The time is taken before loading, so the age is measured from when the load started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				// A limit of zero or less means any age is accepted. With a limit of 86400000 and
				// a file written 3600000 ms earlier, age 3600000 lies in range and the result is
				// FRESH. A timestamp in the future gives a negative age, which counts as STALE
				// whenever there is a limit.
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.seltetra.radios.de.elsalvador.Radio83043.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Enum valueOf throws IllegalArgumentException if the stored string is not a
			// PlaylistStatus name.
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/** Set or clear the "current" Playlist available for all classes. */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Saves the given Playlist to the given filename. */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING; a null filename is then left out of the error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Returning here keeps a successful save from reaching the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Call this before broadcastError, which reads the field. commit writes synchronously, so
	 * readStatus in another component sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.seltetra.radios.de.elsalvador.Radio83043.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so the value sent is whatever setStatus stored last.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/** Returns the "current" Playlist available to all classes. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read shared preferences rather than the field because callers have no service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must be set before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// IntentService calls onDestroy once its queue is empty or after stopSelf. A running save
		// is left alone here, while loads and expands are cancelled.
		if (status != PlaylistStatus.SAVING) { // don't cancel the loader while
												// saving
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, which is 24 hours; newLoadIntent
				// passes 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist was returned.
				if (cancelled || loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						AudioService.onPlaylistLoaded(playlist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast goes out, so receivers that
						// call getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				final String playlistId = playlist.id;
				// Callers must supply all four resource ids. A missing extra defaults to 0, which
				// is not a valid resource id for getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test. So with the flag set, savePlaylist
				// still runs and ends in ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander is built from id and name only, so the other metadata
							// is copied across by hand.
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.ownerClassName = playlist.ownerClassName;
							expandedPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// The expander may have been cancelled from the main thread while expand ran.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well, so the status reads SAVING even when savePlaylist rejects its
				// inputs and moves straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the cancel is sent, without waiting in the queue
		// behind the current operation. The intent is still passed to super afterwards, and
		// onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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

}
