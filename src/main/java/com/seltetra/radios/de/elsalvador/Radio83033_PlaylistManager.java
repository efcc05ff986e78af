/*
 * Loads, expands and saves playlists in the background and reports progress two ways: a status
 * string in shared preferences that any component can poll, and local broadcasts sent when each
 * job ends. LOAD reads a file through PlaylistLoader, rejects stale data, hands the playlist to
 * AudioService and stores it in the static currentPlaylist. EXPAND and SAVE both work from that
 * stored playlist, so a LOAD or setCurrentPlaylist must come first. EXPAND builds a larger
 * playlist from four string-array resources through PlaylistExpander, replaces currentPlaylist
 * with it, and may then save it. CANCEL is acted on as soon as it arrives by setting volatile
 * flags that the worker checks after each step.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.seltetra.radios.de.elsalvador.Playlist.PlaylistExpander;
import com.seltetra.radios.de.elsalvador.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one intent at a time on its worker thread. Each
 * step's status is written to shared preferences so other components can read it through
 * readStatus, and each outcome is sent out through broadcastManager.
 */
public class Radio83033_PlaylistManager extends IntentService {
	/**
	 * Shared-preferences file that holds the status; readStatus and setStatus must use the same
	 * name, or pollers never see updates.
	 */
	private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager";

	private static final String PREFS_KEY_PREFIX = "com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.";

	/**
	 * The only key written in the preferences file; its value is always a PlaylistStatus constant
	 * name, which readStatus parses back with valueOf.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";

	static final String ACTION_EXPAND = "com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.action.CANCEL";

	static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.broadcast.ERROR";

	/**
	 * Static so that it outlives a single service instance and can be shared with other components
	 * through getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it, while EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent;
	 * volatile makes the write visible across the two threads.
	 */
	private volatile boolean cancelled;

	/**
	 * Hold the helper that is running so that onStartCommand and onDestroy, which run on the main
	 * thread, can cancel it in the middle of a job.
	 */
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistLoader playlistLoader;
	/**
	 * Mirrors the last value written by setStatus, so that broadcasts can include the status
	 * without reading the preferences again.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio83033_PlaylistManager() {
		super("Radio83033_PlaylistManager");
	}

	static Intent buildLoadIntent(final Context context, final String filename) {
		// Explicit component intent, so it starts only this service, and onHandleIntent handles it
		// as LOAD.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio83033_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or failed, when the file is stale, or on I/O
	 * errors. On the cancelled path the status stays LOADING. Example: maxAgeMillis
	 * 86400000 with a file saved 25 hours ago gives age 90000000, which is STALE. A negative age
	 * (timestamp in the future) is also STALE when a max age is set.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist lastSavedPlaylist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Sampled before the load starts, so the age is measured from when the request
				// began and not from when reading finished.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				final long age = currentTimeMillis - playlistLoader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				lastSavedPlaylist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return lastSavedPlaylist;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// Works from any component because it needs only a ContextWrapper. If nothing has been
		// stored yet, the result is UNKNOWN.
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	public static String getPrefsKeyPrefix() {
		return PREFS_KEY_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Both ACTION_SAVE and the save after expanding can arrive here with a null playlist or a
		// null filename; each of these ends as ERROR_SAVING with an error broadcast instead of a
		// save attempt.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Wraps the given playlist so that the loader's save logic writes it; this also replaces
		// playlistLoader, so a later cancel reaches this save.
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		try {
			playlistLoader.save(this, filename);
			// The SAVED broadcast carries only the filename; receivers get the playlist itself
			// from getCurrentPlaylist.
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first because broadcastError reads it. commit() writes synchronously,
	 * so readStatus in other components sees the new value before any following broadcast.
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
		status = playlistStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Needs setStatus to run first, because the broadcast reports the status field as
	 * EXTRA_STATUS; the filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading as well, so callers waiting for a playlist also wait while
		// an expansion replaces it.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here rather than in a field initializer, because the service has no usable
		// context until onCreate runs; every broadcast in this class goes through this instance.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is not marked cancelled, so shutting down the
		// service does not flag a save that is partly written.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
				playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Each branch sets its busy status first, so that isLoading and isSavingOrExpanding
			// report true to pollers for the whole job.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default of 86400000 ms (24 hours) applies;
				// buildLoadIntent passes 0 instead, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// The check runs after loadPlaylist returns, because a CANCEL can arrive in the
				// middle of a load; a cancelled load is reported as an error even if a playlist
				// came back.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// AudioService is told about the playlist before the broadcast goes out,
						// and currentPlaylist is set before sending, so receivers that call
						// getCurrentPlaylist see the new playlist.
						AudioService.onPlaylistLoaded(playlist);
						final Intent loadedBroadcastIntent = new Intent();
						loadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedBroadcastIntent);
					}
				} else {
					// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					final Intent loadedBroadcastIntent = new Intent();
					loadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
					loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadedBroadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// A missing extra yields resource id 0, which getStringArray below rejects, so
					// every one of the four array ids must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, because "".equals(null) is false; in that
					// case savePlaylist later rejects it and reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
						saveAfterExpanding = true;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the loaded playlist's id, name, owner
							// class and metadata, so receivers can match the EXPANDED broadcast to
							// the earlier LOADED one by id.
							playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
							playlistExpander.ownerClassName = playlist.ownerClassName;
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final PlaylistExpander expander = playlistExpander;
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								// The four arrays are passed in this order (files, titles,
								// descriptions, track types); expand is expected to line them up
								// entry by entry.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expand takes priority, and the result is
					// dropped even when the build produced a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						// EXPANDED is written before the broadcast and before any save; when
						// saveAfterExpanding is set, savePlaylist then moves the status on to
						// SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent loadedBroadcastIntent = new Intent();
							loadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(loadedBroadcastIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No loaded playlist to expand; the error broadcast carries neither a filename
					// nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well as inside savePlaylist; if currentPlaylist is null,
				// savePlaylist replaces it straight away with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier intent instead of waiting its turn behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// Asks the service to stop, which leads to onDestroy and its second round of cancel
			// checks.
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent receives it later and
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
