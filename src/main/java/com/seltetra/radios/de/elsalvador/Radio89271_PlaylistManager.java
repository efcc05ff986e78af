/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome through local broadcasts and through a status name kept in private SharedPreferences,
 * which readStatus and the isX helpers read from any component. onHandleIntent dispatches on the
 * action: LOAD reads a file through a loader and checks its age, EXPAND builds a new playlist from
 * four string-array resources with an expander, and SAVE writes the current playlist. A successful
 * load or expand is kept in a static field and passed to AudioService. CANCEL is handled in
 * onStartCommand on the main thread, which sets a flag and cancels the active loader or expander
 * while the worker may still be busy.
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

public class Radio89271_PlaylistManager
extends IntentService
{
	/**
	 * Builds an explicit LOAD request for this service. Without the age extra, the handler would
	 * fall back to one day (86400000 ms).
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.action.LOAD", null, context, Radio89271_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);    // A max age of zero loads the playlist whatever its age
		return intent;
	}
	/**
	 * Mirrors the persisted status so broadcasts can read it cheaply. The volatile fields are read
	 * on the main thread by onDestroy and onStartCommand while onHandleIntent writes them on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a CANCEL intent it stays true for this service instance, since nothing in this
	 * class clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance. It is replaced by a successful load or
	 * expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio89271_PlaylistManager() {
		super("Radio89271_PlaylistManager");
	}

	/**
	 * Sends ERROR carrying the current status name. The filename and playlist id are added only
	 * when non-null, so receivers must cope with either being absent.
	 */
	private void broadcastError(final String pathname, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
		if (pathname != null) {
			intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", pathname);
		}
		if (playlistId != null) {
			intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns UNKNOWN when no STATUS key exists. A stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String name = PlaylistStatus.UNKNOWN.name();
		SharedPreferences preferences = context.getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", name));
		}
		return status;
	}
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
	 * expand.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * A running or pending expand is always cancelled on destroy, but a loader that is saving is
	 * left to finish.
	 */
	@Override
	public void onDestroy() {
		// Cancel loading unless the playlist is being saved
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.action.LOAD".equals(action)) {
				// Set before any work, so readStatus reports LOADING while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
				// A missing extra means one day. Zero disables the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				final Playlist playlist;
				// Validate filename
				if ((filename == null) || "".equals(filename)) {
					// Reached for a null or empty filename, before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load playlist
					playlist = loadPlaylist(filename, maxAgeMillis);
					// If cancelled while loading, ignore the result
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// This overrides whatever status loadPlaylist set, even FRESH, so a cancel
						// that arrives after a successful read still discards the result.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist leaves the status loadPlaylist set (STALE, NOT_FOUND,
						// ERROR_LOADING).
						if (playlist != null) {
							if (playlist != null) {
								// AudioService gets the playlist before currentPlaylist is updated
								// and before the broadcast goes out.
								AudioService.onPlaylistLoaded(playlist);
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Keep it as the current playlist
								Radio89271_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast that the playlist was not loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is whatever loadPlaylist left, e.g. STALE when the
							// file was too old or NOT_FOUND when it was missing.
							broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static current playlist. Without a prior load
				// or setCurrentPlaylist, it ends in ERROR_EXPANDING with no id in the broadcast.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Retrieve information from intent
					final String playlistId = playlist.id;
					// A missing id extra yields 0, which is not a valid resource id, so the
					// matching getStringArray call below would throw.
					final int filesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, but savePlaylist then rejects
					// it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Load arrays of strings from resources
					final Resources res;
					Playlist expandedPlaylist = null;
					// Checks the cancel flag before doing any resource work. The return skips
					// every later status change and broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// Load playlist
						res = getResources();
						if (res != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while expand is running.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypeStrings = res.getStringArray(trackTypesResId);
								// The id and title go through the constructor, and the remaining
								// metadata is copied so the expanded playlist keeps it.
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								expander.ownerClassName = playlist.ownerClassName;
								// Ask expander to expand the playlist
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
					// Cancellation is tested first, so a cancelled expand reports
					// CANCELLED_EXPANDING even if expand still returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. currentPlaylist is
						// replaced with it just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep it as the current playlist
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Save playlist if requested
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so the status moves on
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Reached when getResources returned null or the expander built no
						// playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. If it is null, savePlaylist sets
				// ERROR_SAVING and broadcasts an error.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME"));
			} else if ("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here.  Handled in onStartCommand().
			}
		}
	}
	// A cancel request stops any loading or expanding and stops this service.
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier intent is still being handled. The CANCEL intent still goes to
		// super and reaches onHandleIntent, which ignores it.
		if ((intent != null) && "com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;	// Stop loading
			}
			if (expander != null) {
				expander.cancel();											// Stop expanding
			}
			// Stopping the service also triggers onDestroy, which repeats the cancellation checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Returns null on cancel, failure, a stale file, a missing file or an IO error. Each case
	 * except a plain cancel sets its own status, and a plain cancel leaves LOADING. The new loader
	 * is stored in the field so a cancel can reach it during load.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the time spent loading does not add to the
				// file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Do nothing = load was interrupted
				if (loader.isCancelled() || loader.hasFailed()) {
					// Returns null; only a failure changes the status.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long age = now - loader.timestamp;
				// A playlist older than the allowed age is stale
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);    // Playlist is loaded, but not necessarily expanded
			} catch (final FileNotFoundException e) {
				// This catch must precede the IOException catch because FileNotFoundException is
				// its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * On success it broadcasts PLAYLIST_SAVED with the filename, and every failure broadcasts
	 * ERROR. Replacing the loader field means onDestroy's isSaving check sees this save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Save a playlist to disk
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Tell anyone who's interested when the playlist has been saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	// Write playlist status to SharedPreferences
	private void setStatus(final PlaylistStatus status) {
		// The field is updated first because broadcastError reads it rather than the stored
		// preference.
		this.status = status;
		SharedPreferences preferences  = getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus right after this call sees the new
				// value.
				editor.commit();
			}
		}
	}
	/**
	 * This prefix matches the action and broadcast names, but the extra keys use a shorter prefix
	 * without the Radio89271 part.
	 */
	public static String getPrefix() {
		return "com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.";
	}
}
