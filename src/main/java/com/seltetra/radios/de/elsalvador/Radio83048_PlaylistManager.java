/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome by local broadcast, and stores the current PlaylistStatus in private
 * SharedPreferences so other components can poll it through readStatus and the is... helpers. A
 * load reads a file through PlaylistLoader and checks its age; on success it hands the playlist to
 * AudioService and keeps it in the static loadedPlaylist. Expand and save work on whatever
 * loadedPlaylist holds, set by a load, an expand or setLoadedPlaylist; an expand fills it from
 * four string-array resources through PlaylistExpander and can save the result. A cancel intent is
 * caught in onStartCommand on the main thread, which sets volatile flags and cancels the current
 * loader or expander before the worker next checks them.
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
 * An {@link IntentService} subclass for managing playlist loading, expanding, and saving in a
 * background thread. Tracks in a loaded playlist are expanded for reference by other application
 * activities. Status of the loading, expanding and saving operations, on success or failure,
 * are broadcast via an Intent. This service can be also explicitly canceled by another activity at
 * any time before a given operation completes.
 */
public class Radio83048_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
			"com.seltetra.radios.de.elsalvador.Radio83048.PlaylistManager.";
	
	/**
	 * Default maximum age, used only when a load intent has no EXTRA_MAX_AGE_MILLISECS extra.
	 */
	private static final long	ONE_DAY_MILLIS = 86400000;

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * The preferences file name is the action prefix without its trailing dot, e.g.
	 * "com.seltetra.radios.de.elsalvador.Radio83048.PlaylistManager".
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0,
			ACTION_PREFIX.length() - 1);

	/**
	 * Key under which setStatus stores the enum constant's name and readStatus reads it back.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds either the loader of a load or the one savePlaylist creates, so onDestroy and a cancel
	 * act on whichever ran last; volatile because onStartCommand writes it from the main thread
	 * while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel intent and never cleared, so every later load or expand handled by this same
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives this instance, which an IntentService stops once its queue
	 * is empty.
	 */
	private static Playlist loadedPlaylist;

	static Intent createLoadIntent(Context packageContext, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, packageContext, Radio83048_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	
		return intent;
	}

	public Radio83048_PlaylistManager() {
		super("Radio83048_PlaylistManager");
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, or the load was cancelled or
	 * failed. After a cancel the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				
				// The time is taken before loading, so age is measured from the request; with
				// maxAgeMillis 86400000 and a timestamp 90000000 ms earlier, age exceeds the limit
				// and the result is STALE, as is a timestamp in the future (negative age).
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled load falls through both branches, leaving playlist null and the
				// status unchanged.
				if (! (loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
				// NOTE: this error is not flagged as unexpected
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper packageContext) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = packageContext.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		
		if (preferences != null) {
			if (preferences.contains(PREFS_KEY_STATUS)) {
				String statusString = preferences.getString(PREFS_KEY_STATUS,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Reports ERROR_SAVING with a broadcast for a null playlist or a null or empty filename;
	 * otherwise wraps the playlist in a new loader, writes it and broadcasts PLAYLIST_SAVED with
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// don't save playlist if null, or filename is null or empty
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps the field and the stored value in step; commit writes synchronously, so the status is
	 * stored before the worker continues.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(PREFS_KEY_STATUS, newStatus.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell the cause apart; the filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper packageContext) {
		return readStatus(packageContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper packageContext) {
		final PlaylistStatus status = readStatus(packageContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper packageContext) {
		final PlaylistStatus status = readStatus(packageContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skipped while status is SAVING, so the loader created by savePlaylist is not marked
		// cancelled when the service stops.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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

				// Set before validation so isLoadingOrExpanding reports true for the whole
				// request.
				setStatus (PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always supplies 0, so the one-day default applies only to
				// intents built elsewhere.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						ONE_DAY_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// attempt to load the playlist
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

				// if not cancelled, broadcast result
				if (	(! cancelled) && (loader == null || ! loader.isCancelled())
						&& (expander == null || ! expander.isCancelled())) {
					// This local shadows the static field; the static copy is updated through
					// setLoadedPlaylist before the broadcast.
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							AudioService.onPlaylistLoaded(loadedPlaylist);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// A null result covers stale, missing and failed files alike; the status
						// extra tells receivers which one.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

				} else {
					// Reached when any of the three cancel flags was set, including by a cancel
					// received during an earlier request.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Reads the static field, the playlist from the last load, expand or
				// setLoadedPlaylist call.
				Playlist collapsedPlaylist = loadedPlaylist;

				// nothing to expand without a loaded playlist
				if (collapsedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = collapsedPlaylist.id;

				// A missing extra leaves id 0, for which getStringArray throws
				// Resources.NotFoundException, which nothing here catches.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving; a null one passes this test, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// if the expansion was cancelled, set error status and notify listeners
				if (cancelled) {
					// Checked before the expander exists, so a cancel that arrived earlier stops
					// the expand without touching resources.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, collapsedPlaylist.id);
					return;
				}

				// otherwise, attempt to expand collapsed playlist
				else if (collapsedPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {

						expander = new Playlist.PlaylistExpander(
								collapsedPlaylist.id, collapsedPlaylist.name);

						if (expander != null) {
							final String[] files = 						
									resources.getStringArray(filesResId);

							final String[] titles = 
									resources.getStringArray(titlesResId);
							
							final String[] descriptions = 
									resources.getStringArray(descriptionsResId);
							
							final String[] trackTypes = 
									resources.getStringArray(trackTypesResId);

							// The expander constructor takes only id and name, so the remaining
							// metadata is copied across by hand.
							expander.title = collapsedPlaylist.title;
							expander.description = collapsedPlaylist.description;
							expander.author = collapsedPlaylist.author;
							expander.category = collapsedPlaylist.category;
							expander.ownerClassName = collapsedPlaylist.ownerClassName;

							playlist = expander.expand(
									files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked first, so a cancelled expander reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the collapsed one, so a later save intent
						// writes the expanded version.
						setLoadedPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// savePlaylist sets its own status and sends its own success or error
						// broadcast.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null loadedPlaylist, or a missing filename, ends in ERROR_SAVING with an error
				// broadcast.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand; by the time the queued cancel intent
				// reaches the worker there is nothing left to do.
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// the running loader or expander while the worker is still busy; stopSelf then leads to
		// onDestroy.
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
