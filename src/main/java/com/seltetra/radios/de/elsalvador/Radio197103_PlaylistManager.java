/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome with a local broadcast. Each stage's status is written to private
 * shared preferences, so other components can query it through the static is... helpers. A loaded
 * or expanded playlist is kept in a static field that later expand and save requests read. A load,
 * or a call to setCurrentPlaylist, must therefore come before those requests. A cancel request is
 * handled in onStartCommand, which flags the active loader or expander, and the worker checks
 * those flags once its work returns.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.AlarmManager;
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
 * An {@link IntentService} subclass for loading playlists in a background
 * thread.
 */
public class Radio197103_PlaylistManager extends IntentService {
	/**
	 * The action to load a playlist in a background thread.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * An extra specifying the file name of the playlist to load.
	 */
	private static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";

	/**
	 * The action to expand the currently loaded playlist in a background
	 * thread.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * An extra specifying the maximum age of the downloaded playlist, in
	 * milliseconds.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * An extra specifying the save after expanding option.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The action to save the currently loaded playlist to a local playlist
	 * file.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * The action to send a broadcast signaling that a playlist has been
	 * loaded successfully.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * The action to send a broadcast signaling that a playlist failed to
	 * load successfully.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The action to send a broadcast signaling that a playlist has been
	 * expanded successfully.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * The action to send a broadcast signaling that a playlist has been
	 * saved successfully.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * An extra returning the ID of the relevant playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Integer extras naming string-array resources for an expand request. Each is read with a
	 * default of 0 and passed straight to Resources.getStringArray.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Sent by broadcastError. It carries EXTRA_STATUS and, when known, the file name and playlist
	 * id.
	 */
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Holds a PlaylistStatus constant name, so receivers can turn it back into the enum with
	 * PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";

	/**
	 * Intercepted in onStartCommand, before the intent reaches the worker queue, so it can
	 * interrupt work already in progress.
	 */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Creates an intent that loads the given playlist file without a maximum
	 * age check.
	 */
	static Intent getLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio197103_PlaylistManager.class);
		intent.putExtra(Radio197103_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, which accepts any
		// maxAgeMilliSecs of 0 or less. Without this extra, onHandleIntent falls back to one day.
		intent.putExtra(Radio197103_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The current state of this service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by every instance of the service and kept between intents for as
	 * long as the process lives. It is written after a successful load or expand and through
	 * setCurrentPlaylist. Expand and save requests read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Used to keep track of whether this service has been cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Used to load the playlist in the background.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Used to expand the playlist in the background.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Used to send local broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio197103_PlaylistManager() {
		// The name passed to the superclass names the worker thread that runs onHandleIntent.
		super("Radio197103_PlaylistManager");
	}

	/**
	 * Reads the status from the same preferences file that setStatus writes, so callers can check
	 * progress without holding a service instance. It returns UNKNOWN when no status has been
	 * stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
			contextWrapper.getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio197103.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio197103_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio197103_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio197103_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return "com.seltetra.radios.de.elsalvador.Radio197103.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return Radio197103_PlaylistManager.currentPlaylist;
	}

	/**
	 * Lets a caller install a playlist so that expand or save requests can work without a prior
	 * load.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Radio197103_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must be set here before
		// any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled, except while saving, so that an
		// in-progress save is left to finish. A pending or running expander is cancelled in every
		// state.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing or an
	 * IOException occurs. On cancel the status stays as the caller set it; a failure sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, and the age is measured from it. For example,
				// with maxAgeMilliSecs of 86,400,000 (one day) and a loader timestamp 90,000,000
				// ms earlier, the age is 90,000,000. That exceeds the limit, so the status becomes
				// STALE and null is returned.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load changes no status here, which leaves the cancel handling to
				// onHandleIntent.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long currentAgeMilliSecs = now - loader.timestamp;
					// A negative age, from a timestamp later than now, also counts as STALE unless
					// the age check is turned off.
					if (maxAgeMilliSecs <= 0L || (currentAgeMilliSecs >= 0L && currentAgeMilliSecs <= maxAgeMilliSecs)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// This is caught before IOException because FileNotFoundException is a subclass of
				// it. A missing file is therefore reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty file name, ends at ERROR_SAVING with an error
		// broadcast that carries whatever file name was given.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, so a cancel arriving now reaches this loader.
			// onDestroy, by contrast, skips cancelling while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					//
					// Broadcast that the playlist was saved.
					//
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Radio197103_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio197103.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value as soon as this returns. The volatile field is set first for use inside
				// the service.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		//
		// Send out a broadcast error.
		//
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status field, so callers must call setStatus before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(Radio197103_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio197103_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is stored before any work starts, so isLoadingOrExpanding reports true
				// for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Radio197103_PlaylistManager.EXTRA_FILENAME);
				// When the extra is absent, the default age limit is one day.
				long maxAgeMilliSecs = intent.getLongExtra(Radio197103_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked on the service flag, on the loader, and on an
					// expander that may remain from an earlier expand on this instance.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						// Work was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						//
						// Broadcast that the playlist was loaded.
						//
						if (playlist != null) {
							// The audio service is told first. Then the static playlist is
							// replaced and receivers get the file name and playlist id. The status
							// stays FRESH, as set by loadPlaylist.
							AudioService.onPlaylistLoaded(playlist);
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio197103_PlaylistManager.currentPlaylist = playlist;
							newIntent.putExtra(Radio197103_PlaylistManager.EXTRA_FILENAME, filename);
							newIntent.putExtra(Radio197103_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						//
						// Broadcast that the playlist was not loaded.
						//
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						newIntent.putExtra(Radio197103_PlaylistManager.EXTRA_STATUS, status.name());
						newIntent.putExtra(Radio197103_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				} else {
					// A null or empty file name fails at once, without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Radio197103_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist left by the last load, expand or
				// setCurrentPlaylist call.
				Playlist playlist = Radio197103_PlaylistManager.currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					int filesResource = intent.getIntExtra(Radio197103_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResource = intent.getIntExtra(Radio197103_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResource = intent.getIntExtra(Radio197103_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResource = intent.getIntExtra(Radio197103_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Radio197103_PlaylistManager.EXTRA_FILENAME);
					// An empty file name forces saveAfterExpanding to false. A null file name
					// still reads the extra, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding =
						"".equals(filename) ?
							false :
							intent.getBooleanExtra(Radio197103_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel flagged before expansion starts ends the request here, with a
					// CANCELLED_EXPANDING error broadcast.
					if (cancelled) {
						// Work was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title and
							// copies its other metadata. It then builds the expanded playlist from
							// four string arrays, one per resource id.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResource);
								String[] titles = resources.getStringArray(titlesResource);
								String[] descriptions = resources.getStringArray(descriptionsResource);
								String[] trackTypes = resources.getStringArray(trackTypesResource);
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								expander.ownerClassName = playlist.ownerClassName;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expansion, because a cancel from onStartCommand can mark the
					// expander while expand is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is stored before the audio service is told. Then the static
						// playlist is replaced by the expanded one and its id is broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						//
						// Broadcast that the playlist was expanded.
						//
						if (expandedPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio197103_PlaylistManager.currentPlaylist = expandedPlaylist;
							newIntent.putExtra(Radio197103_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither a file name nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Radio197103_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist either sets SAVING again or, on invalid input, sets ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Radio197103_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(Radio197103_PlaylistManager.currentPlaylist, filename);
			} else if (Radio197103_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// This gets handled by the onStartCommand() method.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as each intent arrives, so a cancel is seen while the worker is
		// still busy. It sets the service flag and marks any loader or expander. stopSelf without
		// a start id then stops the service, which runs onDestroy.
		if (intent != null && Radio197103_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still handed to the superclass and queued. onHandleIntent matches
		// it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
