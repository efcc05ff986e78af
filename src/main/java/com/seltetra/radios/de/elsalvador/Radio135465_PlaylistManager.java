/*
 * Runs playlist loading, expanding and saving as a queued background service, and reports each
 * outcome through local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL intents.
 * onHandleIntent handles the first three one at a time on the IntentService worker thread, while
 * onStartCommand acts on CANCEL as soon as it arrives by setting a flag and cancelling the active
 * loader or expander. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so the static isXXX helpers can answer from other components. A static current
 * playlist links the steps: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it, so
 * EXPAND and SAVE need an earlier load or a setCurrentPlaylist call.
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

public class Radio135465_PlaylistManager extends IntentService
{
	/**
	 * Last status passed to setStatus. broadcastError and the not-loaded broadcast read it, so it
	 * must be set before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand, on the main thread, and read by the worker thread in
	 * onHandleIntent, hence volatile. Nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by every instance and by the static accessors. It holds the last loaded or expanded
	 * playlist and is the input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The loader for the current read or write. It is kept in a field so onStartCommand and
	 * onDestroy can mark it CANCELLED from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Assigned in onCreate. Every broadcast goes through it, so they stay inside the app process.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Radio135465_PlaylistManager() {
		super("Radio135465_PlaylistManager");
	}

	// Actions
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD"; //$NON-NLS-1$
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND"; //$NON-NLS-1$
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE"; //$NON-NLS-1$
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL"; //$NON-NLS-1$

	// Broadcasts
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR"; //$NON-NLS-1$

	// Params
	static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$

	// Shared preferences key
	private static final String STATUS = "STATUS"; //$NON-NLS-1$

	/**
	 * Create the intent to load a playlist from a file.
	 *
	 * @param context The calling context for this service (an Activity or Service object)
	 * @param filename The full path and name of the file containing the current playlist.
	 * @return An Intent object that is populated correctly for loadPlaylist().
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio135465_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age makes loadPlaylist skip the staleness check, so a load started through
		// this intent accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS * 0);
		return intent;
	}

	/**
	 * Read a file and return a valid Playlist based on it.
	 *
	 * @param filename The full path and name of the file containing the current playlist.
	 * @param maxAge The maximum age of the file in milliseconds; 0 or less accepts any age.
	 * @return A valid Playlist object based on the file, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stays null on every failure path, so callers can only tell why from the status that was
		// set.
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long currentTime = System.currentTimeMillis();
				playlistFile.load(Radio135465_PlaylistManager.this, filename);
				// On a cancelled read the status is left as set by the caller (LOADING), a failed
				// read sets ERROR_LOADING, and null is returned.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// currentTime is taken before load() runs, so a slow read does not add to the age.
				// Example: a file stamped 2 days before the call, checked against a max age of one
				// day (86,400,000 ms), has an age of 172,800,000 ms and is marked STALE.
				long age = currentTime - playlistFile.timestamp;
				// A negative age means the file timestamp is later than the clock. That is also
				// treated as STALE, unless maxAge is 0 or less, which disables the check.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistFile.createPlaylist(Radio135465_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Retrieve the recorded status at the time the isXXX functions are called.
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when nothing has been recorded yet, for example before this service has
		// ever run.
		PlaylistStatus requestedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio135465.PlaylistManager", Context.MODE_PRIVATE); //$NON-NLS-1$
		if (preferences != null && preferences.contains(STATUS)) {
			String statusString = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored string is always written by setStatus as an enum name(), so valueOf maps
			// it back to the same constant.
			requestedStatus = PlaylistStatus.valueOf(statusString);
		}
		return requestedStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any
	 * ContextWrapper without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return "com.seltetra.radios.de.elsalvador.Radio135465.PlaylistManager."; //$NON-NLS-1$
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Write a valid Playlist out to a file.
	 *
	 * @param playlist The Playlist object to write.
	 * @param filename The full path and name of the file to save the current playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path at
		// the end.
		if (playlist != null && filename != null && !"".equals(filename)) { //$NON-NLS-1$
			// Just clobber any STALE or FRESH setting.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(Radio135465_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastSaved = new Intent();
					broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastSaved.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastSaved);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached both on invalid input and when save() throws IOException. The error broadcast
		// carries the filename, which may be null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Record the status so that the isXXX functions work properly.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// This must be the same preferences name that readStatus uses, or the isXXX helpers would
		// always see UNKNOWN.
		SharedPreferences preferences = getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio135465.PlaylistManager", Context.MODE_PRIVATE); //$NON-NLS-1$
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit() writes synchronously, so the status is stored before the caller sends
				// its broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent broadcastError = new Intent();
		broadcastError.setAction(BROADCAST_ERROR);
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever setStatus stored last. Every caller therefore sets the error status
		// first.
		broadcastError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastError.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastError.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(broadcastError);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not marked cancelled, so a save still in
		// progress is not cut off when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Marks LOADING before validating the filename. A missing filename then moves the
				// status on to ERROR_LOADING below.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day are rejected. createLoadIntent
				// overrides this with 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) { //$NON-NLS-1$
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel is checked even when a playlist came back. A cancel that arrives
					// during the read therefore discards the result and reports CANCELLED_LOADING
					// instead.
					if (cancelled ||
						playlistFile != null && playlistFile.isCancelled() ||
						playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							AudioService.onPlaylistLoaded(playlist);
							Intent broadcastLoaded = new Intent();
							broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is updated before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
							broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastLoaded);
						}
					} else {
						Intent broadcastNotLoaded = new Intent();
						broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING after a cancelled read.
						broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
						broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastNotLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier LOAD or setCurrentPlaylist
				// call. With none, the outer else reports ERROR_EXPANDING with no id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String id = playlist.id;
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty-string test. If the save flag is also
					// set, savePlaylist then rejects the null filename and reports ERROR_SAVING.
					boolean needToSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$

					Playlist expandedPlaylist = null;
					// A cancel received before this intent was taken from the queue stops the
					// expansion before any resources are read.
					if (cancelled) {
						// Sets status to CANCELLED_EXPANDING.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								// The four arrays come from the resource ids in the intent, and
								// the expander combines them into the tracks of the new playlist.
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.ownerClassName = playlist.ownerClassName;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes priority over a built result, because a CANCEL can arrive
					// while expand() is still running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						//	Sets status to CANCELLED_EXPANDING.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist != null) {
						// AudioService is notified before the broadcast and the currentPlaylist
						// update, so playback state changes first.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastExpanded = new Intent();
							broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastExpanded);
						}
						// Saving runs after the expanded broadcast, so the stored status moves on
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (needToSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input. This earlier call also covers the
				// invalid-input path before ERROR_SAVING is set.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Don't do anything here; the entry point onStartCommand() takes care of cancels.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, before the queued intents reach onHandleIntent().
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while the worker may still be busy. The worker sees the
				// flag at its next check.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf ends the service once the cancel is handled. onDestroy then cancels any
				// loader or expander that is still active.
				stopSelf();
			}
		}
		// The super call still queues the intent, so a CANCEL also reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
