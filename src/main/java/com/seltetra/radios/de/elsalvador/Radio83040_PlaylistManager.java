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
 * IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. Every step records a PlaylistStatus in shared preferences and reports through local
 * broadcasts.
 */
public class Radio83040_PlaylistManager extends IntentService {
	/**
	 * The loader that has been created to load or save a playlist. This may be
	 * {@code null} if no playlist has been requested to be loaded yet.
	 * */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The expander that has been created to expand a playlist. This may be
	 * {@code null} if no playlist has been requested to be expanded yet.
	 * */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL request and never reset, so once it is true every later request handled by
	 * this instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * This is the playlist that was loaded or expanded most recently. In case
	 * an error occurs when loading a playlist this one remains untouched.
	 * */
	private static Playlist currentPlaylist;

	/**
	 * Creates an Intent which can be used to load a playlist which is stored in
	 * a file which is specified by the file name.
	 *
	 * @param context
	 *            the current context.
	 * @param fileName
	 *            the name of the file holding the playlist.
	 * */
	static Intent createLoadIntent(final Context context, final String fileName) {
		// This action string must match the one checked in onHandleIntent. Extra keys use the
		// "PlaylistManager.extra" prefix without "Radio83040", so receivers must use exactly these
		// keys.
		final Intent intent = new Intent(
				"com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.action.LOAD", null, context,
				Radio83040_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
		// make sure to load the playlist
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads and returns a playlist which is stored in a file which is specified
	 * by the file name. Note that this method is <strong>not</strong> run in a
	 * separate thread but in the thread that is calling this method. In case
	 * an error occurs {@code null} is returned.
	 *
	 * @param fileName
	 *            the name of the file that stores the playlist.
	 * @param maxAgeInMillis
	 *            the maximum time in milliseconds since the playlist has been
	 *            saved. A value of {@code 0} or any other negative number means
	 *            that the playlist should always be loaded.
	 * @return the loaded playlist or {@code null} if either an error occurred
	 *         while loading the playlist or the file is older than the maximum
	 *         age.
	 * */
	private Playlist loadPlaylist(final String fileName,
			final long maxAgeInMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before the header is read, so the reading time is not counted in
				// the age.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillis = now - loader.timestamp;
					// A negative age means the saved time lies in the future and is treated as
					// stale. Example: maxAge 86400000 (24 h) and a file saved 25 h ago gives age
					// 90000000, so the status is STALE and null is returned.
					if (maxAgeInMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeInMillis)) {
						// file is too old -> no need to really load the
						// playlist
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so callers
				// can tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the status stored in the shared preferences.
	 *
	 * @param context
	 *            the current context.
	 * @return the current status.
	 * */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// Only runs when a status was written earlier; otherwise UNKNOWN is returned.
				status = PlaylistStatus.valueOf(prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Constructor.
	 * */
	public Radio83040_PlaylistManager() {
		super(Radio83040_PlaylistManager.class.getSimpleName());
	}

	public static String getActionPrefix() {
		// Shared prefix of the action and broadcast strings; the extra keys do not start with it.
		return "com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.";
	}

	/**
	 * Sets the current playlist. The playlist is also set internally after it
	 * has been either loaded or expanded.
	 *
	 * @param playlist
	 *            the playlist which should be considered being the current one.
	 * */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to the given file. Note that this method is
	 * <strong>not</strong> run in a separate thread but in the thread that is
	 * calling this method.
	 *
	 * @param playlist
	 *            the playlist which should be saved.
	 * @param fileName
	 *            the name (without directory path) of the file that the
	 *            playlist should be saved to.
	 * */
	private void savePlaylist(final Playlist playlist,
			final String fileName) {
		// A null or empty name, or a null playlist, skips the write and falls through to
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();
				intent.setAction("com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
				// PLAYLIST_SAVED is sent only after the write and the SAVED status have both
				// succeeded.
				broadcastManager.sendBroadcast(intent);

				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Sets the current load status to the given one. This status will also be
	 * stored in the shared preferences for later retrievals.
	 *
	 * @param status
	 *            the status the loader is currently in.
	 * */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a readStatus call from another component sees
				// the new status as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast to all interested components that something has gone
	 * wrong while either loading or expanding or saving a playlist.
	 *
	 * @param fileName
	 *            the name of the file that should have been loaded or saved.
	 *            This value can be {@code null}.
	 * @param playlistId
	 *            the identifier of the playlist concerned. This value can be
	 *            {@code null}.
	 * */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra holds the current status field, so callers must set the failure status before
		// calling this.
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the playlist that was loaded or expanded most recently. Note that
	 *         you might want to also check for the current load status
	 *         {@link #readStatus(android.content.ContextWrapper)} before picking up this playlist.
	 * @see #readStatus(android.content.ContextWrapper)
	 * */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param context
	 *            the current context.
	 * @return {@code true} if the playlist is currently being expanded.
	 * @see #readStatus(android.content.ContextWrapper)
	 * */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 *            the current context.
	 * @return {@code true} if the playlist is currently being loaded or
	 *         expanded.
	 * @see #readStatus(android.content.ContextWrapper)
	 * */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 *            the current context.
	 * @return {@code true} if the playlist is currently being saved or
	 *         expanded.
	 * @see #readStatus(android.content.ContextWrapper)
	 * */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled; every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save in progress is not cut
		// off when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Requests run here one after another on the worker thread. CANCEL is acted on earlier, in
		// onStartCommand.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
				final long maxAge = intent
						.getLongExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after loading. A cancelled load never replaces
					// currentPlaylist, even when a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								AudioService.onPlaylistLoaded(playlist);
								final Intent broadcast = new Intent();
								broadcast.setAction("com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced only on a successful, uncancelled load; every failure
								// path leaves the previous playlist untouched.
								currentPlaylist = playlist;
								broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
								broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason, such as STALE or NOT_FOUND, set by loadPlaylist.
							broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					String[] files, titles, descriptions, types;
					int filesId, titlesId, descriptionsId, typesId;
					// The four resource IDs default to 0. Each array is passed to setTracks in the
					// order files, titles, descriptions, types.
					filesId = intent.getIntExtra(
							"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesId = intent.getIntExtra(
							"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsId = intent.getIntExtra(
							"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesId = intent.getIntExtra(
							"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent
							.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
					// Only an empty name turns saving off. A missing name still requests a save,
					// which savePlaylist then rejects with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName)
							&& intent
							.getBooleanExtra(
									"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
								files = resources.getStringArray(filesId);
								titles = resources.getStringArray(titlesId);
								descriptions = resources
										.getStringArray(descriptionsId);
								types = resources.getStringArray(typesId);
								expander.title = playlist.title;
								expander.description = playlist.description;
								expander.ownerClassName = playlist.ownerClassName;
								expandedPlaylist = expander.expand(files,
										titles, descriptions, types).build();
							}
						}
					}

					// The expander may be cancelled from onStartCommand while build() runs, so
					// this is checked before any result is published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// notify AudioService
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a successful expansion and
								// before the broadcast, so receivers reading getCurrentPlaylist
								// see the expanded one.
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}

							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.action.SAVE".equals(action)) {
				// If there is no current playlist, savePlaylist turns this into ERROR_SAVING with
				// an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME"));
			} else if ("com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing, this is already handled in
				// #onStartCommand(Intent, int, int)
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread as soon as the intent arrives, so a CANCEL can reach the
		// loader or expander while onHandleIntent is still busy with an earlier request.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.action.CANCEL".equals(action)) {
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
		// The CANCEL intent is still queued here, and onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}
}
