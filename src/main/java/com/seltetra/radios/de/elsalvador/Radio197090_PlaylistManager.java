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
 * Service for loading and saving playlists persistently. Also expands the
 * current playlist on request.
 * 
 * <p>
 * This service reports status to interested clients via
 * {@link LocalBroadcastManager}. Broadcasted intents will have one or more of
 * the following extras (see constant definitions for uniqueness):
 * </p>
 * <ul>
 * <li><code>STATUS</code> (contained in <code>ERROR</code> and
 * <code>PLAYLIST_NOT_LOADED</code> broadcasts)
 * <ul>
 * <li>Broadcast Action(s): <code>ERROR</code>,
 * <code>PLAYLIST_NOT_LOADED</code></li>
 * </ul>
 * </li>
 * <li><code>FILENAME</code> (contained in some <code>ERROR</code> broadcasts and
 * <code>PLAYLIST_LOADED</code> broadcasts)
 * <ul>
 * <li>Broadcast Action(s): <code>ERROR</code>, <code>PLAYLIST_LOADED</code></li>
 * </ul>
 * </li>
 * <li><code>PLAYLIST_ID</code> (contained in all <code>PLAYLIST_LOADED</code>
 * and <code>PLAYLIST_EXPANDED</code> broadcasts and some <code>ERROR</code>
 * broadcasts)
 * <ul>
 * <li>Broadcast Action(s): <code>ERROR</code>, <code>PLAYLIST_LOADED</code>,
 * <code>PLAYLIST_EXPANDED</code></li>
 * </ul>
 * </li>
 * </ul>
 */

public class Radio197090_PlaylistManager extends IntentService {
	/** The base name of action contained in all ACTION Intents. */
	private final static String ACTION_BASE_NAME = ".PlaylistManager.";
	/**
	 * Intent Action: Loads the {@link Playlist} associated with the
	 * <code>FILENAME</code> extra.
	 */
	public final static String ACTION_LOAD_PLAYLIST = "com.seltetra.radios.de.elsalvador.Radio197090"
			+ ACTION_BASE_NAME + "action.LOAD";
	/**
	 * Intent Action: Expands the {@link Playlist} associated with the
	 * currently-loaded Playlist.
	 */
	public final static String ACTION_EXPAND_PLAYLIST = "com.seltetra.radios.de.elsalvador.Radio197090"
			+ ACTION_BASE_NAME + "action.EXPAND";
	/**
	 * Intent Action: Saves the current playlist using the filename specified in
	 * the <code>FILENAME</code> extra.
	 */
	public final static String ACTION_SAVE_PLAYLIST = "com.seltetra.radios.de.elsalvador.Radio197090"
			+ ACTION_BASE_NAME + "action.SAVE";
	/**
	 * Intent Action: Cancels any current operations (load, save, or expand)
	 * being performed by the manager service.
	 */
	public final static String ACTION_CANCEL = "com.seltetra.radios.de.elsalvador.Radio197090"
			+ ACTION_BASE_NAME + "action.CANCEL";
	/** The base name of broadcast action contained in all BROADCAST Intents. */
	private final static String BROADCAST_BASE_NAME = ".PlaylistManager.broadcast.";
	/**
	 * Local Broadcast Intent: an error of some sort has occurred. Broadcast
	 * intents with this action will always include the <code>STATUS</code>
	 * extra which will indicate the specific nature of the error. Depending
	 * on the nature of the error, <code>FILENAME</code>, and
	 * <code>PLAYLIST_ID</code> extras may also be present
	 */
	public final static String BROADCAST_ERROR = "com.seltetra.radios.de.elsalvador.Radio197090"
			+ BROADCAST_BASE_NAME + "ERROR";
	/**
	 * Local Broadcast Intent: the {@link Playlist} associated with a current
	 * operation has been loaded. This intent will always contain a
	 * <code>PLAYLIST_ID</code> extra, and, when coming from a load operation,
	 * a <code>FILENAME</code> extra.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = "com.seltetra.radios.de.elsalvador.Radio197090"
			+ BROADCAST_BASE_NAME + "PLAYLIST_LOADED";
	/**
	 * Local Broadcast Intent: the {@link Playlist} associated with a current
	 * operation could not be or was not loaded. This intent will always
	 * contain a <code>STATUS</code> extra and a <code>FILENAME</code> extra.
	 */
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.seltetra.radios.de.elsalvador.Radio197090"
			+ BROADCAST_BASE_NAME + "PLAYLIST_NOT_LOADED";
	/**
	 * Local Broadcast Intent: the {@link Playlist} associated with a current
	 * operation has been saved. This intent will always contain a
	 * <code>FILENAME</code> extra.
	 */
	public final static String BROADCAST_PLAYLIST_SAVED = "com.seltetra.radios.de.elsalvador.Radio197090"
			+ BROADCAST_BASE_NAME + "PLAYLIST_SAVED";
	/**
	 * Local Broadcast Intent: the current Playlist has been expanded. This
	 * intent will always contain a <code>PLAYLIST_ID</code> extra.
	 */
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.seltetra.radios.de.elsalvador.Radio197090"
			+ BROADCAST_BASE_NAME + "PLAYLIST_EXPANDED";
	/** Prefix for all custom extra names contained in BROADCAST Intents. */
	private final static String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador"
			+ ACTION_BASE_NAME + "extra.";
	/**
	 * String extra: the name of the status of this manager when an error is
	 * sent.
	 */
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * String extra: the filename of the playlist passed to various actions as
	 * a parameter.
	 */
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * String extra: the unique identifier of the playlist resulting from a load
	 * operation, or the playlist resulting from an action requesting a specific
	 * playlist id. See {@link Playlist#id}
	 */
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Long extra: the number of milliseconds old the playlist can be for
	 * loading to proceed. Zero means any age is accepted.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	/**
	 * Boolean extra: indicates whether a playlist expansion should "save" the
	 * playlist after completing.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	/**
	 * Integer extra: the resource ID of the string array of files used when
	 * expanding.
	 */
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	/**
	 * Integer extra: the resource ID of the string array of titles used when
	 * expanding.
	 */
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	/**
	 * Integer extra: the resource ID of the string array of descriptions used
	 * when expanding.
	 */
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	/**
	 * Integer extra: the resource ID of the string array of track types used
	 * when expanding.
	 */
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	/** Name of private preference used to store this service's state. */
	private final static String PREFERENCE_NAME = "com.seltetra.radios.de.elsalvador.Radio197090.PlaylistManager";
	/** Key for single preference indicating current service status. */
	private final static String PREFERENCE_KEY_STATUS = "STATUS";

	/** Last status reported by this service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Broadcast manager responsible for communicating status back to the
	 * client.
	 */
	private LocalBroadcastManager broadcastManager;
	/** Loader used for the current load or save, if any. */
	private volatile Playlist.PlaylistLoader loader;
	/** Playlist currently being expanded, if any. */
	private volatile Playlist.PlaylistExpander expander;
	/** Indicates whether this service has been cancelled. */
	private volatile boolean cancelled;
	/**
	 * The current playlist, kept statically so that other components can
	 * access it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates a new Intent to execute the {@link #ACTION_LOAD_PLAYLIST} intent
	 * action using the <code>filename</code> supplied.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		// Explicit component intent, so it is delivered only to this service.
		Intent intent = new Intent(Radio197090_PlaylistManager.ACTION_LOAD_PLAYLIST,
				null, ctx, Radio197090_PlaylistManager.class);
		intent.putExtra(Radio197090_PlaylistManager.EXTRA_FILENAME, filename);

		// zero indicates that we don't care what the age of the playlist is, we
		// just want to load it...
		intent.putExtra(Radio197090_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist associated with the given <code>filename</code> and
	 * returns it. If there was an error in loading, this method returns
	 * <code>null</code>.
	 * 
	 * @param filename
	 *            filename of the playlist file to load
	 * @param maxAge
	 *            maximum age (in milliseconds) that the playlist can be in
	 *            order for the load to take place. If there's no need to
	 *            compare age, a value of 0 should be used.
	 * @return playlist associated with the loaded file, or null if there was an
	 *         error
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before the load, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed load returns null. A failed load stores ERROR_LOADING; a
				// cancelled one leaves the status for the caller to set.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}

				// return null if the playlist is too old to be loaded
				long age = (now - loader.timestamp);
				// A maxAge of 0 skips the age check entirely. Otherwise a timestamp in the future
				// (negative age) also counts as stale. Example: maxAge 86400000 and a timestamp
				// 90000000 ms before now gives age 90000000 > maxAge, so STALE is stored and null
				// is returned.
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				result = loader.createPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException ex) {
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/** Creates a new {@link Radio197090_PlaylistManager} instance. */
	public Radio197090_PlaylistManager() {
		super("Radio197090_PlaylistManager");
	}

	/**
	 * Returns the last-known status of the playlist manager. Returns
	 * {@link PlaylistStatus#UNKNOWN} if the status cannot be determined.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This is the same file setStatus writes to.
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(PREFERENCE_KEY_STATUS)) {
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(prefs.getString(
					PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/** Returns the prefix shared by the actions of this service. */
	public static String getActionPrefix() {
		return "com.seltetra.radios.de.elsalvador.Radio197090" + ACTION_BASE_NAME;
	}

	/** Sets the current playlist. */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio197090_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/** Saves the Playlist to the persistent store identified by the filename. */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is rejected before any write is attempted. A
		// null filename is left out of the error broadcast.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy will not cancel the loader created below.
		setStatus(PlaylistStatus.SAVING);

		// initialize the loader
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Radio197090_PlaylistManager.EXTRA_FILENAME, filename);
				// PLAYLIST_SAVED is sent only after save() returns without an IOException.
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/** Stores the given status in the shared preferences for this service. */
	private void setStatus(PlaylistStatus value) {
		// The field is set first because broadcastError reads it for the STATUS extra. commit()
		// writes synchronously, so readStatus sees the new value as soon as this returns.
		status = value;
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Creates an Intent for broadcasting error conditions along with the most
	 * recently saved {@link #status} of this service and then sends it using
	 * {@link #broadcastManager}.
	 * 
	 * @param filename
	 *            (optional) Filename to send back in the intent
	 * @param playlistId
	 *            (optional) Playlist ID to send back in the intent
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS is always present. FILENAME and PLAYLIST_ID are added only when they are
		// non-null.
		broadcast.putExtra(Radio197090_PlaylistManager.EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcast.putExtra(Radio197090_PlaylistManager.EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcast.putExtra(Radio197090_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	/** Returns the current playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether the service was in the process of expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (Radio197090_PlaylistManager.readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the service was in the process of loading or expanding a
	 * playlist.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = Radio197090_PlaylistManager.readStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the service was in the process of saving a playlist or
	 * expanding the current one.
	 */
	static boolean isBusy(ContextWrapper ctx) {
		PlaylistStatus status = Radio197090_PlaylistManager.readStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets a reference to the local broadcast manager for service notifications
	 * back to clients.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels the current playlist load or expansion if one is in progress. A
	 * {@link Playlist.PlaylistLoader} task is not cancelled while the service
	 * is saving.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is never interrupted. Only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null)
					&& (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(Radio197090_PlaylistManager.EXTRA_FILENAME);
				// With no extra, the default maxAge is 86400000 ms (24 hours). createLoadIntent
				// always passes 0, which accepts any age.
				long maxAge = intent.getLongExtra(
						Radio197090_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS,
						86400000L);
				Playlist playlist = null;

				// The status is already LOADING here and is overwritten with ERROR_LOADING.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// load the playlist...
				playlist = loadPlaylist(filename, maxAge);

				// if cancelled, stop the chain and change the status
				// accordingly
				if (cancelled || ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						AudioService.onPlaylistLoaded(playlist);
						// notify clients we're done loading
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast, so receivers can read it
						// through getCurrentPlaylist.
						setCurrentPlaylist(playlist);
						broadcast.putExtra(Radio197090_PlaylistManager.EXTRA_FILENAME,
								filename);
						broadcast.putExtra(
								Radio197090_PlaylistManager.EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left behind: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(Radio197090_PlaylistManager.EXTRA_STATUS,
							status.name());
					broadcast.putExtra(Radio197090_PlaylistManager.EXTRA_FILENAME,
							filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist target = getCurrentPlaylist();

				if (target != null) {
					String playlistId = target.id;

					// Each resource id defaults to 0. Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					int filesResId = intent.getIntExtra(
							Radio197090_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							Radio197090_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent
							.getIntExtra(
									Radio197090_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesResId = intent.getIntExtra(
							Radio197090_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
							0);

					String expandedFilename = intent
							.getStringExtra(Radio197090_PlaylistManager.EXTRA_FILENAME);
					// Saving happens only when the flag is true and the filename is not empty. A
					// missing filename with the flag set reaches savePlaylist, which reports
					// ERROR_SAVING.
					boolean save = "".equals(expandedFilename) ? false
							: intent
									.getBooleanExtra(
											Radio197090_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
											false);
					Playlist playlist = null;

					// report the cancellation if we've been cancelled before
					// expanding
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, target.id);
						return;
					} else {
						// instantiate the expander utility
						Resources resources = target != null ? getResources() : null;

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(target.id,
									target.name);
							expander.ownerClassName = target.ownerClassName;

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// The new expander takes its options from the current playlist
								// before tracks are added.

								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// if cancelled, stop the chain and change the status
					// accordingly
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. The
						// current playlist is replaced with playlist only afterwards.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							// notify clients we're done expanding
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(
									Radio197090_PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so EXPANDED
						// does not remain the stored status.
						if (save) {
							// will handle its own broadcasting...
							savePlaylist(playlist, expandedFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist target = getCurrentPlaylist();
				String filename = intent
						.getStringExtra(Radio197090_PlaylistManager.EXTRA_FILENAME);

				// If there is no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(target, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles the cancel action: marks the {@link #cancelled} property
	 * <code>true</code>, stops any playlist operations underway and stops the
	 * service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. This lets a cancel
		// reach a load or expansion already running in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// The volatile field makes the flag visible to the worker thread. Nothing resets
				// it for the life of this instance.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					// cancel any expansion in progress
					expander.cancel();
				}

				// stop the manager
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
