/*
 * A background service that loads, expands and saves playlists one request at a time on its worker
 * thread. It stores each step's PlaylistStatus in private SharedPreferences and reports the
 * outcome through local broadcasts. onHandleIntent sends each ACTION_* intent to loadFromFile, to
 * an expansion through Playlist.PlaylistExpander, or to savePlaylist. The resulting playlist goes
 * into the static currentPlaylist, which expand and save then read, so a load or
 * setCurrentPlaylist must come first. ACTION_CANCEL is handled on arrival in onStartCommand: it
 * sets cancelRequested and cancels the active loader or expander, and the worker checks for this
 * after its work.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio197098_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name below starts with this prefix, and getActionPrefix returns
	 * it so receivers can match on it.
	 */
	private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio197098.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the actions, so senders must use these constants
	 * rather than build keys from ACTION_PREFIX.
	 */
	static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * setStatus writes the status into this private preferences file under PREF_STATUS, and
	 * readStatus reads it back from there.
	 */
	static final String PREFERENCES_NAME = "com.seltetra.radios.de.elsalvador.Radio197098.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	/**
	 * In-memory copy of the last status written by setStatus, which broadcasts use to fill
	 * EXTRA_STATUS. It is volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate and used for every broadcast, so receivers must register through
	 * LocalBroadcastManager to hear them.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives any single service instance. Load and expand set it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These hold the job running on the worker thread so that main-thread code in onStartCommand
	 * and onDestroy can cancel it. cancelRequested is never reset in this class.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelRequested = false;

	/**
	 * onHandleIntent answers a null or empty filename with ERROR_LOADING and BROADCAST_ERROR.
	 */
	static Intent createLoadIntent(final Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio197098_PlaylistManager.class);
		// Let the service know where to find the playlist file:
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the freshness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio197098_PlaylistManager() {
		// Name given to the IntentService worker thread.
		super("Radio197098_PlaylistManager");
	}

	/**
	 * Returns null when the load is cancelled, failed, stale or unreadable. Stale, not-found and
	 * IO errors set their own status, and a failed load ERROR_LOADING. A cancelled load leaves
	 * the status at LOADING.
	 */
	private Playlist loadFromFile(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		try {
			// The clock is read before loading, so the age is measured from when the load started.
			final long currTime = System.currentTimeMillis();
			loader.load(this, filename);
			// Stop if loading was cancelled or did not finish:
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// For example, a file stamped 10:00 and loaded at 10:30 with a max age of 3,600,000 ms
			// has an age of 1,800,000 and is fresh. A negative age means the timestamp lies in the
			// future and is also treated as stale.
			long fileAge = currTime - loader.timestamp;
			// A max age of zero or less skips the age check entirely.
			if (maxAgeMillisecs > 0L
					&& (fileAge < 0 || fileAge > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		} catch (final FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN until setStatus has written a value. The stored string is an enum name,
	 * which valueOf maps back to the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final String statusName = (prefs.contains(PREF_STATUS) ? prefs
					.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
					: null);
			if (statusName != null) {
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Checks its inputs, marks SAVING, writes through a PlaylistLoader that wraps the playlist,
	 * then broadcasts either saved or error. Because it replaces the loader field, a cancel from
	 * onStartCommand now reaches this save job.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			// SAVED is committed before the broadcast, so receivers that call readStatus see it.
			setStatus(PlaylistStatus.SAVED);
			// Broadcast that the playlist was saved:
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent
					.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus called elsewhere sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first, so broadcastError reads the new value even when the preferences
		// cannot be opened.
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(PREF_STATUS, status.name());
			editor.commit();
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so callers set the specific error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Used for errors while loading, expanding or saving a playlist
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent
				.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so callers need no reference to the service instance.
		return readStatus(context) == PlaylistStatus.EXPANDING ? true : false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING ? true : false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING ? true : false;
	}

    @Override
    public void onCreate() {
        super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	/*
	 * Cancel a running load or expansion so the service can exit.
	 */
	@Override
	public void onDestroy() {
		// A running load is cancelled only when the status is not SAVING, so a save already under
		// way is left to finish. The expander is cancelled whenever it is pending or running.
		if (this.status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// If there's no Intent, there's nothing to do but return. 
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Intents built by createLoadIntent pass 0, which skips the age check. Other intents
			// without this extra get one day, 1000*60*60*24 = 86,400,000 ms.
			final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
			Playlist newPlaylist = null;

			if (loadFilename == null || "".equals(loadFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(loadFilename, null);
				return;
			}
			// A problem while loading leaves newPlaylist null.
			newPlaylist = loadFromFile(loadFilename, maxAgeMillisecs);

			// A cancel found here overrides the load result, so even a loaded playlist is dropped.
			// The outcome is reported as CANCELLED_LOADING through BROADCAST_ERROR rather than
			// PLAYLIST_NOT_LOADED.
			if (cancelRequested || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(loadFilename, null);
				return;
			}

			// The status extra tells receivers why no playlist was loaded: STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (newPlaylist == null) {
				final Intent noPlaylistIntent = new Intent();
				noPlaylistIntent
						.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				noPlaylistIntent
						.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				noPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
				noPlaylistIntent.putExtra(EXTRA_FILENAME, loadFilename);
				broadcaster.sendBroadcast(noPlaylistIntent);
				return;
			}

			if (newPlaylist != null) {
				// AudioService is told about the new playlist before currentPlaylist is replaced
				// and before the broadcast goes out.
				AudioService.onPlaylistLoaded(newPlaylist);
				// Broadcast that the playlist was loaded, with its playlist ID:
				final Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent
						.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				// Keep the loaded playlist as the current one:
				currentPlaylist = newPlaylist;
				broadcastIntent.putExtra(EXTRA_FILENAME, loadFilename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
						newPlaylist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = null;
			String playlistId = null;
			// A local snapshot, so a later setCurrentPlaylist cannot switch the playlist partway
			// through expansion.
			final Playlist origPlaylist = currentPlaylist;
			if (origPlaylist != null) {
				playlistId = origPlaylist.id;
				// A missing resource id extra arrives as 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename with the flag set still
				// reaches savePlaylist, which reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(saveFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Cancellation is checked once before expansion starts and again after it returns.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				} else if (origPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Create expander for the playlist id and version:
						expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
						expander.ownerClassName = origPlaylist.ownerClassName;
						if (expander != null) {
							// Expand the original playlist to create a new one:
							final String xmlFiles[] = resources.getStringArray(filesResId);
							final String xmlTitles[] = resources.getStringArray(titlesResId);
							final String xmlDescriptions[] = resources.getStringArray(descriptionsResId);
							final String xmlTrackTypes[] = resources.getStringArray(trackTypesResId);
							final Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.title = origPlaylist.title;
							playlistExpander.description = origPlaylist.description;
							playlistExpander.creator = origPlaylist.creator;
							playlistExpander.info = origPlaylist.info;
							newPlaylist = playlistExpander
									.expand(xmlFiles, xmlTitles, xmlDescriptions, xmlTrackTypes)
									.build();
						}
					}
				}
				// Checked again because a cancel from the main thread can arrive while expand is
				// running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before currentPlaylist is
					// replaced by it.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// Keep the expanded playlist as the current one:
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and receivers get both
					// broadcasts.
					if (saveAfterExpanding) {
						// Save the expanded playlist if requested:
						savePlaylist(newPlaylist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// Current playlist is null:
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// A null currentPlaylist or a missing filename makes savePlaylist set ERROR_SAVING and
			// send BROADCAST_ERROR.
			setStatus(PlaylistStatus.SAVING);
			// Always save the current playlist, never another:
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread for each start request, before the intent is queued, so a cancel can
	 * reach a job already running on the worker. The cancel intent is still passed to super and
	 * queued, where onHandleIntent does nothing with it. stopSelf leads to onDestroy, which
	 * cancels a second time.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// A cancel request is handled at once instead of being queued
			// behind a running load or expansion.
			cancelRequested = true;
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
