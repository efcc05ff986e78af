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
 * A background, {@link android.app.IntentService} for loading, expanding and saving playlists.
 */
public class Radio83054_PlaylistManager extends IntentService {

	/** Local broadcast action indicating the most recent loading of a playlist is complete. */
	public static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.seltetra.radios.de.elsalvador.Radio83054.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Local broadcast action indicating a request to load a particular playlist could not be satisfied. */
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.seltetra.radios.de.elsalvador.Radio83054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Local broadcast action indicating the most recent saving of a playlist is complete. */
	public static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.seltetra.radios.de.elsalvador.Radio83054.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Local broadcast action indicating the most recent expanding of a playlist is complete. */
	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.seltetra.radios.de.elsalvador.Radio83054.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Local broadcast action indicating some error. Status flag already set. */
	public static final String ERROR_BROADCAST_ACTION = "com.seltetra.radios.de.elsalvador.Radio83054.PlaylistManager.broadcast.ERROR";

	/** Intent action to load a playlist. */
	public static final String LOAD_PLAYLIST_ACTION = "com.seltetra.radios.de.elsalvador.Radio83054.PlaylistManager.action.LOAD";

	/** Intent action to expand a playlist. */
	public static final String EXPAND_PLAYLIST_ACTION = "com.seltetra.radios.de.elsalvador.Radio83054.PlaylistManager.action.EXPAND";

	/** Intent action to save a playlist. */
	public static final String SAVE_PLAYLIST_ACTION = "com.seltetra.radios.de.elsalvador.Radio83054.PlaylistManager.action.SAVE";

	/** Intent action to cancel any current playlist operations. */
	public static final String CANCEL_ACTION = "com.seltetra.radios.de.elsalvador.Radio83054.PlaylistManager.action.CANCEL";

	/** The default maximum age for a playlist being fresh (1 day) */
	public static final long DEFAULT_PLAYLIST_TIMEOUT_MILLISECS = 24 * 60 * 60 * 1000;

	/** Extra on {@link #LOAD_PLAYLIST_ACTION} and broadcast intents to identify the relevant filename. */
	public static final String FILENAME_EXTRA = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";

	/** Extra on {@link #PLAYLIST_NOT_LOADED_BROADCAST_ACTION} and {@link #ERROR_BROADCAST_ACTION} holding the current status. */
	public static final String STATUS_EXTRA = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";

	/** Extra on {@link #LOAD_PLAYLIST_ACTION} to identify the maximum age of playlist to consider fresh. An older playlist is not returned and the status becomes {@link PlaylistStatus#STALE}. */
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Extra on {@link #EXPAND_PLAYLIST_ACTION} to indicate the resource ID holding the list of audio track files. */
	public static final String FILES_RES_ID_EXTRA = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
	/** Extra on {@link #EXPAND_PLAYLIST_ACTION} to indicate the resource ID holding the list of audio track titles. */
	public static final String TITLES_RES_ID_EXTRA = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
	/** Extra on {@link #EXPAND_PLAYLIST_ACTION} to indicate the resource ID holding the list of audio track descriptions. */
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Extra on {@link #EXPAND_PLAYLIST_ACTION} to indicate the resource ID holding the list of audio track types. */
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Extra on {@link #EXPAND_PLAYLIST_ACTION} to indicate the whether to save the playlist after expanding its items. */
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Extra on {@link #PLAYLIST_EXPANDED_BROADCAST_ACTION},
	 * {@link #PLAYLIST_LOADED_BROADCAST_ACTION}, and {@link #ERROR_BROADCAST_ACTION} to indicate the ID of the relevant playlist. */
	public static final String PLAYLIST_ID_EXTRA = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";

	/** String for use as the name of the private shared preferences for this service. */
	private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio83054.PlaylistManager";

	/** Key to use in {@link #PREFS_NAME} shared preferences for storing the current {@link PlaylistStatus}. */
	private static final String STATUS_PREF_KEY = "STATUS";

	/** The current playlist. */
	private static Playlist currentPlaylist;

	/** Broadcast manager used to send broadcasts to interested parties when the current playlist has changed. */
	private LocalBroadcastManager broadcastManager;

	/** Loader used to load and save a playlist to/from disk. */
	private volatile Playlist.PlaylistLoader loader;
	/** Expander used to expand the current playlist with the track details held in resources. */
	private volatile Playlist.PlaylistExpander expander;

	/** Record the current status of the service. Most operations update this status via {@link #setStatus(PlaylistStatus)}. Serves as a cache to {@link #PREFS_NAME}'s {@link #STATUS_PREF_KEY} entry.  */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Flag set by {@link #onStartCommand(android.content.Intent, int, int)} asking that any current working loader stop. */
	private volatile boolean cancelled;

	/**
	 * Name the worker thread "Radio83054_PlaylistManager".
	 */
	public Radio83054_PlaylistManager() {
		// IntentService hands every intent to onHandleIntent on this one thread, in order.
		super("Radio83054_PlaylistManager");
	}

	/**
	 * Return whether the service is currently processing a playlist.
	 * @param context The context to use to look up the named shared preferences {@value #PREFS_NAME}.
	 * @return <code>true</code>, if the shared preferences record the {@link com.seltetra.radios.de.elsalvador.PlaylistStatus#EXPANDING status}.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it reflects the last setStatus call even when no service
		// instance is running.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return whether the service is currently loading or processing a playlist.
	 * @param context The context to use to look up the named shared preferences {@value #PREFS_NAME}.
	 * @return <code>true</code>, if the shared preferences record the {@link com.seltetra.radios.de.elsalvador.PlaylistStatus#LOADING} or {@link com.seltetra.radios.de.elsalvador.PlaylistStatus#EXPANDING statuses}.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return whether the service is currently saving or expanding a playlist.
	 * @param context The context to use to look up the named shared preferences {@value #PREFS_NAME}.
	 * @return <code>true</code>, if the shared preferences record the {@link com.seltetra.radios.de.elsalvador.PlaylistStatus#SAVING} or {@link com.seltetra.radios.de.elsalvador.PlaylistStatus#EXPANDING}.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Create an {@link android.app.IntentService#onHandleIntent(Intent) invocation} of the service to load the named file if exists,
	 * ignoring {@link #MAX_AGE_MILLISECS_EXTRA max age timeouts}.
	 * Successful completion of this process ends with a broadcast of {@link #PLAYLIST_LOADED_BROADCAST_ACTION}
	 * or, if the file does not exist or there is a problem loading it, a broadcast of {@link #PLAYLIST_NOT_LOADED_BROADCAST_ACTION}.
	 * @param context The context to use to create the intent.
	 * @param filename The name of the stored file to attempt to load.
	 * @return The intent to start the service with.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness test in loadPlaylist; without this extra,
		// onHandleIntent would use the one-day default.
		Intent result = new Intent(LOAD_PLAYLIST_ACTION, null, context, Radio83054_PlaylistManager.class);
		result.putExtra(FILENAME_EXTRA, filename);
		result.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return result;
	}
	/**
	 * Load the named file if exists and the file age is not beyond the supplied max age.
	 * @param filename The name of the stored file to attempt to load.
	 * @param maxAgeInMilliseconds If the age of the stored playlist in milliseconds is beyond the max age, this
	 * operation will not return the stored playlist and will instead set the status
	 * {@link com.seltetra.radios.de.elsalvador.PlaylistStatus#STALE}. Set to zero to bypass the age test.
	 * @return The loaded playlist, or <code>null</code> if none was loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		// Kept in a field so onStartCommand and onDestroy can cancel it from the main thread while
		// this method runs.
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		PlaylistStatus newStatus;
		if (loader != null) {
			try {
				// Taken before loading starts, so the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If neither cancelled nor failed, appeared to load ok
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With the default of 86,400,000 ms, a playlist saved 25 hours ago has an age
					// of 90,000,000 and is STALE. A negative age, from a timestamp later than now,
					// is also treated as STALE.
					long playlistAge = now - loader.timestamp;
					// A max age of zero or less means there is no time limit
					if (maxAgeInMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// FRESH is recorded before AudioService is told, so a status read from that
					// callback already shows FRESH.
					result = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled load that threw nothing returns null and leaves the status as the
				// caller set it.
				return result;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return result;
	}

	/**
	 * Return the recorded status of the service.
	 * @param context The context to use to look up the named shared preferences {@value #PREFS_NAME}.
	 * @return The {@link #STATUS_PREF_KEY recorded} status or the {@link PlaylistStatus#UNKNOWN} status if there isn't one.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREF_KEY)) {
			String statusString = preferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
			// Only names written by setStatus are expected here; a string that is not a
			// PlaylistStatus name makes valueOf throw IllegalArgumentException.
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	/** Return the dot-terminated prefix of the intent {@link android.content.Intent#getAction() actions}
	 * used by this service. */
	public static String getActionPrefix() {
		// Matches the start of every action constant, so callers can tell this service's actions
		// apart by prefix.
		return "com.seltetra.radios.de.elsalvador.Radio83054.PlaylistManager.";
	}

	/**
	 * Set the currently loaded/saved/expanded playlist.
	 * @param playlist The relevant playlist. Can be <code>null</code>.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist outlives each service instance and is shared with callers in the
		// same process.
		currentPlaylist = playlist;
	}

	/**
	 * Return the currently loaded/saved/expanded playlist.
	 * @return The relevant playlist or null if there isn't one yet.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Save the given playlist.
	 * @param playlist The playlist to be saved.
	 * @param filename The name under which the playlist should be saved. If <code>null</code> or empty, an error status broadcast of {@link #ERROR_BROADCAST_ACTION} is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING plus
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED is recorded before the broadcast, so receivers that call readStatus see it.
				setStatus(PlaylistStatus.SAVED);
				// Send out broadcast about the save being complete
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both for invalid arguments and after an IOException while saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Send out broadcast about the error
		broadcastError(filename, null);
	}

	/** Set the current status of the service.
	 * Write back as a {@link #STATUS_PREF_KEY status preference}.
	 */
	private void setStatus(PlaylistStatus currentStatus) {
		// Sets the in-memory field first. commit writes synchronously, so a readStatus call made
		// right after this returns the new value.
		status = currentStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			// edit and commit
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, currentStatus.name());
				editor.commit();
			}
		}
	}

	/** Send out broadcast about the {@link #status error}.
	 * @param intendedFilename If a filename was intended to have been saved to or loaded from, its value; or <code>null</code> if this errors was not intended towards a particular file.
	 * @param originalPlaylistId If there was an {@link Playlist original} playlist, its ID.
	 */
	private void broadcastError(String intendedFilename, String originalPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so every caller must call setStatus before broadcastError.
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (intendedFilename != null) broadcastIntent.putExtra(FILENAME_EXTRA, intendedFilename);
		if (originalPlaylistId != null) broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, originalPlaylistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/** @see android.app.Service#onCreate() */
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so every broadcast path can rely on this being
		// set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** @see android.app.Service#onDestroy() */
	@Override
	public void onDestroy() {
		// Detect if a task is still underway, and if so, turn the lights out.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// A loader is not cancelled while the status is SAVING, so a save in progress is left
			// to finish.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Process the supplied intent. Conditional on whether the intent was a
	 * {@link #LOAD_PLAYLIST_ACTION} to load, {@link #EXPAND_PLAYLIST_ACTION} to expand,
	 * or {@link #SAVE_PLAYLIST_ACTION} to save a playlist.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 * @param intent The intent the service was started with.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and no broadcast is sent.
		if (intent != null) {
			String action = intent.getAction();
			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				// A playlist needs to be loaded
				setStatus(PlaylistStatus.LOADING);
				String filenameExtra = intent.getStringExtra(FILENAME_EXTRA);
				// Without the extra, a playlist older than one day is reported as STALE.
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_PLAYLIST_TIMEOUT_MILLISECS);
				// A missing or empty filename never reaches the loader and ends in ERROR_LOADING.
				if (filenameExtra != null && !"".equals(filenameExtra)) {
					Playlist playlist = loadPlaylist(filenameExtra, maxAge);
					// If cancelled then skip the broadcast of the result
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						Intent broadcastIntent = new Intent();
						if (playlist != null) {
							AudioService.onPlaylistLoaded(playlist);
							// Broadcast that a new playlist has been loaded
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(FILENAME_EXTRA, filenameExtra);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						} else {
							// Broadcast that the playlist could not be loaded
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left, so receivers can tell
							// STALE from NOT_FOUND from ERROR_LOADING.
							broadcastIntent.putExtra(STATUS_EXTRA, status.name());
							broadcastIntent.putExtra(FILENAME_EXTRA, filenameExtra);
						}
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Send out broadcast about the cancellation
						broadcastError(filenameExtra, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Send out broadcast about the error
					broadcastError(filenameExtra, null);
				}
			} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				// A playlist needs to be expanded
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a later change to the static field does not alter which
				// playlist is expanded.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					String originalPlaylistId = originalPlaylist.id;
					// Each ID defaults to 0, which Resources.getStringArray rejects with
					// NotFoundException, so all four extras must be supplied.
					int filesResourceId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResourceId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String intendedFilename = intent.getStringExtra(FILENAME_EXTRA);
					// A missing filename still passes the empty-string test; savePlaylist then
					// ends in ERROR_SAVING.
					boolean andSave = !"".equals(intendedFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					Playlist playlist = null;
					// If cancelled then skip the run
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Send out broadcast about the cancellation
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						// Copy the playlist properties relevant to the expansion
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);
								// Carries the original's metadata over so the expanded playlist
								// keeps its category, image, description and version.
								expander.category = originalPlaylist.category;
								expander.imageUrl = originalPlaylist.imageUrl;
								expander.description = originalPlaylist.description;
								expander.ownerClassName = originalPlaylist.ownerClassName;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else playlist = null;
						} else playlist = null;
					}
					// Check if cancelled or not
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Send out broadcast about the cancellation
						broadcastError(null, originalPlaylistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Send out broadcast about the error
						broadcastError(null, originalPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist and is notified before the
						// static field switches to it.
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast that the playlist has been expanded
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving starts only after the EXPANDED broadcast, so the status then
						// moves on to SAVED or ERROR_SAVING.
						if (andSave) {
							savePlaylist(playlist, intendedFilename);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries no playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Send out broadcast about the error
					broadcastError(null, null);
				}
			} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				// A playlist needs to be saved
				setStatus(PlaylistStatus.SAVING);
				String filenameExtra = intent.getStringExtra(FILENAME_EXTRA);
				// Saves whatever playlist is current; if there is none, this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filenameExtra);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so cancellation
			// reaches a running job. In onHandleIntent it would wait behind that job.
			if (CANCEL_ACTION.equals(action)) {
				// Set local field
				cancelled = true;
				// Cancel any running tasks
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				// Whatever happens, kill this service, too!
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
