/*
 * Runs playlist work off the main thread as an IntentService: it loads a playlist from a file,
 * expands the currently held playlist from string-array resources, and saves a playlist to a file,
 * one queued intent at a time. Each step records its progress both in the volatile status field
 * and in private SharedPreferences under "STATUS", which other components poll through readStatus,
 * isLoading, isExpanding and isSaving. Results go to AudioService through static callbacks and to
 * listeners as local broadcasts, and failures share one error broadcast carrying the status name.
 * The last loaded or expanded playlist lives in a static field, so an expand or save request finds
 * a playlist only after a successful load, expand or setLoadedPlaylist. Cancel requests are acted
 * on in onStartCommand, which flags the running loader or expander from the main thread.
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

public class Radio89267_PlaylistManager extends IntentService {

	/**
	 * Prefix of every action and broadcast name; getPrefix returns it to other classes.
	 */
	private static final String PREFIX =
		"com.seltetra.radios.de.elsalvador.Radio89267.PlaylistManager.";

	// Extras use a prefix without the "Radio89267" part
	private static final String EXTRA_PREFIX =
		"com.seltetra.radios.de.elsalvador.PlaylistManager.";

	/**
	 * Holds the single "STATUS" key that setStatus writes and readStatus reads.
	 */
	private static final String PREFS_NAME =
		"com.seltetra.radios.de.elsalvador.Radio89267.PlaylistManager";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

	static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED =
		PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Static, so it outlives any single service instance; it is written on a successful load or
	 * expand and by setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted value; broadcastError and the not-loaded broadcast read it, so it must
	 * be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 turns off the age check in loadPlaylist; an intent lacking the extra gets
	 * 86400000 ms (24 * 60 * 60 * 1000) instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent i = new Intent(ACTION_LOAD, null, 
				context, Radio89267_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}


	/**
	 * Returns null when the load is cancelled, fails, is stale or throws. Status is FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING, or stays as it was if the load is cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				// Taken before load, so the time spent loading does not add to the playlist's age.
				long now = System.currentTimeMillis();
				fileHandler.load(this, filename);
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
					// Example: a timestamp 1000 ms before now with a limit of 86400000 gives age
					// 1000 and is accepted; a timestamp in the future gives a negative age and is
					// reported STALE.
					long age = now - fileHandler.timestamp;
					if (maxAgeMillis > 0L) {
						if (age < 0L || age > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = fileHandler.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else if (fileHandler.hasFailed()) {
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


	static Playlist getLoadedPlaylist() {

		return loadedPlaylist;
	}


	static void setLoadedPlaylist(Playlist playlist) {

		loadedPlaylist = playlist;
	}


	/**
	 * Reads the enum name written by setStatus; a missing key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS")) {
			result = 
				PlaylistStatus.valueOf(
						preferences.getString("STATUS", 
								PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}


	public static String getPrefix() {

		return PREFIX;
	}


	static boolean isExpanding(ContextWrapper context) {

		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}


	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	public Radio89267_PlaylistManager() {

		super("Radio89267_PlaylistManager");
	}


	@Override
	public void onCreate() {

		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {

		// A save in progress is not interrupted; the loader is marked cancelled only while pending
		// or running, whereas the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
				fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Persisted before the filename is checked, so pollers see the request even when
				// it fails at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename,
							maxAgeMillis);
					// Combines the flag set by onStartCommand with the loader and expander flags.
					if (cancelled || (fileHandler != null && fileHandler.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							// AudioService is told first, and loadedPlaylist is set before the
							// broadcast so receivers calling getLoadedPlaylist see the new
							// playlist.
							AudioService.onPlaylistLoaded(playlist);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Carries whatever status loadPlaylist left, for example STALE or
						// NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Missing ids default to 0, which getStringArray rejects, so all four resource
					// ids must be supplied.
					int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					
					int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save; a null filename still passes the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = "".equals(filename) ? 
							false : intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander copies id, name, owner class, description and category
							// from the loaded playlist, then expands the four parallel arrays.
							expander = new Playlist.PlaylistExpander(playlist.id,
											playlist.name);
							expander.ownerClassName = playlist.ownerClassName;
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = 
										resources.getStringArray(descriptionsResId);
								String[] trackTypes = 
										resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.description = playlist.description;
								currentExpander.category = playlist.category;
								expandedPlaylist =
									currentExpander.expand(files, titles, descriptions,
											trackTypes).build();
							}
						}
					}
					// Cancellation during expansion is only seen after expand returns.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the held playlist, so a later save writes the expanded
							// version.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
									expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Status then moves from EXPANDED to SAVING and on to SAVED or
						// ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Uses the static playlist; if nothing was loaded it is null and savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	
	/**
	 * Save the playlist to the specified file.
	 * 
	 * @param playlist The playlist to be saved
	 * @param filename The destination filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader from an earlier load; onDestroy leaves it alone while status is
		// SAVING.
		fileHandler = new Playlist.PlaylistLoader(playlist);
		if (fileHandler == null) {
			return;
		}
		try {
			fileHandler.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so a cancel reaches a long running
		// load or expand; the queued cancel intent itself does nothing in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
	 * @param status the current status
	 */
	private void setStatus(PlaylistStatus status) {

		// commit writes synchronously, so once this returns another thread calling readStatus sees
		// the new value.
		this.status = status;
		SharedPreferences preferences =
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Broadcast an error.
	 * 
	 * @param playlistFilename The playlist file name
	 * @param playlistId The playlist ID
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		
		// The status name is always included; filename and playlist id are added only when not
		// null.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
