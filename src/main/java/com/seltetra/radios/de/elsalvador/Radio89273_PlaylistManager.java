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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio89273_PlaylistManager extends IntentService {

	/** The current status of the PlaylistManager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/** The currently loaded playlist. */
	private static Playlist loadedPlaylist = null;

	/** A flag indicating whether any of the operations carried out by this service have been cancelled.
	 * If cancelled, the operation should stop as soon as possible and the status should be updated accordingly.
	 */
	private volatile boolean cancelled;

	/** The loader used to load and save playlists. */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/** The expander used to expand the loaded playlist. */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * @return the playlist that is currently loaded (by this class).
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * @param playlist a reference to the playlist that is currently loaded (by this class).
	 */
	static void setLoadedPlaylist(Playlist playlist) {

		loadedPlaylist = playlist;
	}

	/**
	 * Creates a new intent with the load action.
	 *
	 * @param appContext an application's context.
	 * @param filename the name of an XML file holding the playlist info.
	 *
	 * @return the created intent.
	 */
	static Intent createLoadIntent(Context appContext, String filename) {

		// The max-age extra is set to 0, which overrides the one-day default in onHandleIntent.
		// Playlists loaded through this intent are therefore never treated as stale.
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio89273.PlaylistManager.action.LOAD", null, appContext, Radio89273_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);

		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Attempts to retrieve the current status from shared preferences.
	 *
	 * @param appContext an application's context.
	 * @return the read status.
	 */
	static PlaylistStatus readStatus(ContextWrapper appContext) {
		// UNKNOWN is returned when no status has been saved yet. A stored name that matches no
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// This is the same preferences file and "STATUS" key that updateStatus writes, so the
		// static helpers can read the status without a service instance.
		SharedPreferences prefs = appContext.getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio89273.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	/**
	 * @return the primary prefix used when specifying action names.
	 */
	public static String getActionPrefix() {
		// The action and broadcast names start with this prefix. The extra keys do not, because
		// they lack the "Radio89273." segment.
		return "com.seltetra.radios.de.elsalvador.Radio89273.PlaylistManager.";
	}

	/**
	 * Convenience method to determine whether we're currently adding tracks to the playlist.
	 *
	 * @param appContext an application's context.
	 * @return true if we're currently adding tracks to the playlist.
	 */
	static boolean isExpanding(ContextWrapper appContext) {
		return readStatus(appContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method to determine whether we're currently loading or expanding a playlist.
	 *
	 * @param appContext an application's context.
	 * @return true if the we're currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = readStatus(appContext);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Convenience method to determine whether we're currently saving or expanding a playlist.
	 *
	 * @param appContext an application's context.
	 * @return true if the we're currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = readStatus(appContext);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public Radio89273_PlaylistManager() {
		// This is the name of the single worker thread that runs onHandleIntent.
		super("Radio89273_PlaylistManager");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// broadcastManager is assigned only here, so every broadcast depends on onCreate having
		// run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Loads a playlist from the given XML playlist file.
	 *
	 * @param filename the name of an XML file holding the playlist info.
	 * @param maxAge the maximum age, in milliseconds, that a saved playlist
	 *               will be considered usable; 0 or less for no limit.
	 * @return the requested playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		// Returns null when the playlist is stale, missing, unreadable, or when the loader was
		// cancelled or stopped.
		Playlist result = null;

		// initialize the loader
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {

			try {

				// get the current time in milliseconds
				long now = System.currentTimeMillis();

				// load the playlist from the given filename
				playlistLoader.load(this, filename);

				// make sure the loading was neither cancelled nor stopped
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

					// calculate the age of the loaded playlist
					long age = now - playlistLoader.timestamp;

					// if max age was specified and the age of the playlist is too old, let go of it
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// A negative age means the saved timestamp lies after the request time,
						// and it is treated as stale too. With maxAge 86,400,000 (one day), a
						// playlist saved 25 hours earlier has age 90,000,000 and ends up here.
						updateStatus(PlaylistStatus.STALE);
						// reset  result to be sure
						result = null;

					} else {
						// get the loaded playlist
						result = playlistLoader.createPlaylist(this);

						// FRESH is written before AudioService is told and before onHandleIntent
						// assigns loadedPlaylist.
						updateStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					// the loading was stopped
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// we couldn't find the file
				updateStatus(PlaylistStatus.NOT_FOUND);
				result = null;

			} catch (IOException e) {
				// FileNotFoundException is an IOException, so this branch only sees other I/O
				// failures.
				e.printStackTrace();

				updateStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}

		// If the loader was cancelled, null is returned and the status is left as LOADING.
		return result;
	}

	/**
	 * Saves the current playlist by the given name.
	 *
	 * @param playlist the playlist to be saved.
	 * @param filename the name of an XML file where the playlist is to be saved at.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {

			updateStatus(PlaylistStatus.SAVING);

			// get a loader holding the given playlist
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {

				try {
					// save the playlist as a file with the given filename
					playlistLoader.save(this, filename);

					// SAVED is stored before the broadcast, so receivers calling readStatus
					// already see it.
					updateStatus(PlaylistStatus.SAVED);

					// broadcast that the playlist was saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio89273.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);

					// exit successfully
					return;
				} catch (IOException e) {
					// After an IOException, execution falls through to the ERROR_SAVING path
					// below.
					e.printStackTrace();
				}
			}
		}

		// Only invalid arguments or a failed save get here, because success returns early.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null, in which case the error broadcast omits the filename extra.
		broadcastError(filename, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent, as delivered on a restart after the process died, is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService runs these actions one at a time on one worker thread, so LOAD, EXPAND
			// and SAVE never overlap each other.
			if ("com.seltetra.radios.de.elsalvador.Radio89273.PlaylistManager.action.LOAD".equals(action)) {

				// broadcast that the playlist is being loaded
				updateStatus(PlaylistStatus.LOADING);

				// extract the filename from the extra
				String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");

				// extract max age in milliseconds from the extra, using 1 day if nothing was found in intent
				long maxAge = intent.getLongExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);

				// if a filename was actually found
				if (filename != null && !"".equals(filename)) {

					// try to load the playlist from the filename
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The load counts as cancelled if the service flag, the loader or the expander
					// was cancelled. CANCELLED_LOADING then replaces whatever status loadPlaylist
					// set.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {

						if (playlist != null) {

							if (playlist != null) {
								AudioService.onPlaylistLoaded(playlist);
								// we successfully loaded a playlist, broadcast that fact
								Intent broadcastIntent = new Intent();
								// loadedPlaylist is replaced only after a load that returned a
								// playlist and was not cancelled.
								broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio89273.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// finally make sure the playlist is saved in a static variable and is available to whoever needs it
								loadedPlaylist = playlist;

								broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// no playlist was loaded, broadcast that fact
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio89273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent here is whatever loadPlaylist left: STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// This branch handles a missing or empty filename extra.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.seltetra.radios.de.elsalvador.Radio89273.PlaylistManager.action.EXPAND".equals(action)) {

				// broadcast that the playlist is being expanded
				updateStatus(PlaylistStatus.EXPANDING);

				// This local snapshot keeps the rest of the branch on one playlist even if the
				// static field is replaced meanwhile.
				Playlist currentPlaylist = loadedPlaylist;

				if (currentPlaylist != null) {

					// extract the resource ids from the intent
					int filesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);
					// A missing id extra yields 0, and getStringArray throws
					// Resources.NotFoundException for that id.
					int titlesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");

					// Only an empty filename disables saving. A null filename with the flag set
					// still reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) ? (intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) : false);

					Playlist newPlaylist = null;

					// make sure we haven't been cancelled
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;

					} else if (currentPlaylist != null){

						// get the application's resources
						Resources resources = getResources();
						if (resources != null) {

							// get an expander to fill the playlist with items from the given arrays
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// copy the values of the loaded playlist to the expander
								playlistExpander.creator = currentPlaylist.creator;
								playlistExpander.annotation = currentPlaylist.annotation;
								playlistExpander.info = currentPlaylist.info;
								playlistExpander.image = currentPlaylist.image;
								playlistExpander.ownerClassName = currentPlaylist.ownerClassName;

								// set up the tracks with info from the arrays, then expand the playlist with them
								Playlist.PlaylistExpander updatedExpander = playlistExpander.expand(files, titles, descriptions, trackTypes);
								// A null result from expand leads to ERROR_EXPANDING below.
								newPlaylist = updatedExpander.build();
							}
						}
					}
					// if we weren't cancelled in the meantime
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						// newPlaylist stays null when resources were unavailable.
						if (newPlaylist != null) {
							// EXPANDED is set before AudioService is notified and before
							// loadedPlaylist is replaced.
							updateStatus(PlaylistStatus.EXPANDED);

							// notify the audio service
							AudioService.onPlaylistExpanded(newPlaylist);



							if (newPlaylist != null) {
								// broadcast that the playlist was expanded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio89273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// save the newly created complex playlist
								loadedPlaylist = newPlaylist;

								// Receivers get the id of the expanded playlist, not the one it
								// was built from.
								broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// Saving runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylist.id);
						}
					} else {
						// The expander was cancelled while running, and any playlist it produced
						// is discarded.
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
				} else {
					// No playlist is loaded, so there is no id to report.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.seltetra.radios.de.elsalvador.Radio89273.PlaylistManager.action.SAVE".equals(action)) {

				// update the status
				updateStatus(PlaylistStatus.SAVING);

				// This saves whatever loadedPlaylist holds right now. A null value ends in
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME"));

			} else if ("com.seltetra.radios.de.elsalvador.Radio89273.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do here, cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Broadcasts the fact that an error has occurred along with the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio89273.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers update the status first, so this extra carries the failure reason.
		broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Updates the current status and saves it in shared preferences.
	 *
	 * @param newStatus the new status.
	 */
	private void updateStatus(PlaylistStatus newStatus) {

		// update the status
		status = newStatus;

		// save the status in shared prefs
		SharedPreferences prefs = getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio89273.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());

				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Called whenever starting the service again, with a new intent.
	 *
	 * @param intent the Intent supplied to {@link Context#startService}, as given. This may be null
	 *               if the service is being restarted after its process has gone away.
	 * @param flags additional data about this start request. Currently either 0,
	 *              START_FLAG_REDELIVERY, or START_FLAG_RETRY.
	 * @param startId a unique integer representing this specific request to start.  Use with
	 *                stopSelfResult(int).
	 * @return The return value indicates what semantics the system should use for the service's current started state.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread before the intent is queued. That lets CANCEL
		// reach work already running on the worker thread, which onHandleIntent could not do.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.Radio89273.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag is never cleared in this service instance.
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stop the service
				this.stopSelf();
			}
		}

		// super still queues the intent, and onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Stops pending or running loader and expander work when the service goes away.
	 */
	@Override
	public void onDestroy() {

		// cancel loading
		if (status != PlaylistStatus.SAVING) {
			// While SAVING, the loader is not cancelled, so a save in progress is left to finish.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// cancel expanding
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
}
