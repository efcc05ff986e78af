/*
 * Runs playlist jobs (load, expand, save, cancel) as an IntentService, handling queued intents one
 * at a time on a worker thread and reporting each outcome as a local broadcast. Every step records
 * a PlaylistStatus both in the volatile status field and in private SharedPreferences, so other
 * components can poll it through readStatus, isLoading, isExpanding and isSaving. A load reads a
 * file through PlaylistLoader and checks its age, then hands the result to AudioService and stores
 * it in the static currentPlaylist. Expand and save both work on that static playlist, so a load
 * or setCurrentPlaylist must come first. Cancel intents are acted on in onStartCommand on the main
 * thread, which sets flags that the worker thread reads.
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

public class Radio83066_PlaylistManager extends IntentService {


	/**
	 * The action and broadcast strings are built from this prefix, and getActionPrefix returns it
	 * to callers.
	 */
	private static final String ACTION_PREFIX =
			"com.seltetra.radios.de.elsalvador.Radio83066.PlaylistManager.";


	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";

	/**
	 * The status is kept in this preferences file under PREF_STATUS as an enum name, and
	 * readStatus turns it back into an enum with valueOf.
	 */
	private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio83066.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * A max age of 0 turns the staleness check off. When this extra is missing, onHandleIntent
	 * uses 86400000 ms (24 × 60 × 60 × 1000, one day).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * This field holds the same value as the last status written to preferences. broadcastError
	 * and the NOT_LOADED broadcast report it as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * onStartCommand sets this on the main thread and the worker thread reads it, which is why it
	 * is volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * The same field holds the loader for a load or for a save. onStartCommand and onDestroy mark
	 * it CANCELLED from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * This is static, so it outlives any one service instance. EXPAND and SAVE take their input
	 * from it, and a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	public Radio83066_PlaylistManager() {
		super("Radio83066_PlaylistManager");
	}

	@SuppressWarnings("unused")
	static Intent createLoadIntent(final Context context, final String playlistFileName) {
		Intent intent = new Intent(Radio83066_PlaylistManager.ACTION_LOAD, null, context,
				Radio83066_PlaylistManager.class);
		intent.putExtra(Radio83066_PlaylistManager.EXTRA_FILENAME, playlistFileName);
		intent.putExtra(Radio83066_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the load succeeds and the file is fresh enough. Otherwise it
	 * returns null, and the status it wrote says why: STALE, NOT_FOUND or ERROR_LOADING, or
	 * LOADING left unchanged on cancel.
	 */
	private Playlist loadPlaylist(final String fileName,
			final long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before load, so the time spent loading does not count toward
				// the age.
				long nowTime = System.currentTimeMillis();
				this.loader.load(this, fileName);
				// Returns null. A cancel writes no status, so it stays LOADING; a failure writes
				// ERROR_LOADING. onHandleIntent then reports isDone as cancelled and isFailed as not
				// loaded.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					if (this.loader.hasFailed()) {
						this.writeStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long age = nowTime - this.loader.timestamp;
				// Example: with maxAge 86400000 and a timestamp 90000000 ms old, age is above
				// maxAge and the status becomes STALE. A negative age, meaning a timestamp in the
				// future, is also STALE.
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					this.writeStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.loader.createPlaylist(this);
				this.writeStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				this.writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
				contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains(PREF_STATUS)) {
			// The stored string must be a PlaylistStatus name, or valueOf throws
			// IllegalArgumentException. With no key stored, the result is UNKNOWN.
			status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Radio83066_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A null playlist, or a null or empty file name, ends as ERROR_SAVING with an error
		// broadcast, and nothing is written.
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			this.writeStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
			return;
		}
		this.writeStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.save(this, fileName);
			// SAVED is written before the broadcast, so a receiver that reads the status sees the
			// final value.
			this.writeStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			this.broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			this.writeStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
	}

	/**
	 * The field is set first, so broadcastError reports the new status. commit writes
	 * synchronously, so readStatus sees the value once this returns.
	 */
	private void writeStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Each error broadcast carries the current status name. The file name and playlist id are
		// added only when they are non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while the status is SAVING. The expander is cancelled
		// only while it is running or pending.
		if ((this.status != PlaylistStatus.SAVING) &&
				(this.loader != null) && (this.loader.isLoading() || this.loader.isSaving())) {
			// Tells the running loader to stop
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written first, so isLoading is true during the whole load, including
				// the file-name check.
				this.writeStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if ((fileName == null) || ("".equals(fileName))) {
					this.writeStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
					return;
				}
				Playlist playlist = this.loadPlaylist(fileName, maxAge);
				// Cancellation is checked before the result, so a cancel wins even when a playlist
				// came back.
				if (this.cancelled ||
						((this.loader != null) && this.loader.isCancelled()) ||
						((this.expander != null) && this.expander.isCancelled())) {
					this.writeStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						// AudioService gets the playlist before currentPlaylist is replaced and
						// the LOADED broadcast with its id goes out.
						AudioService.onPlaylistLoaded(playlist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						this.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The NOT_LOADED broadcast carries the status loadPlaylist wrote, such as
					// STALE or NOT_FOUND, so receivers can tell the cases apart.
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.writeStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// The four array ids default to 0 when missing, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so all four must
					// be supplied.
					int fileNamesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off. A null name passes this check, and
					// savePlaylist then ends it as ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (this.expander != null) {
									String[] fileNames = resources.getStringArray(fileNamesArrayId);
									String[] titles = resources.getStringArray(titlesArrayId);
									String[] descriptions = resources.getStringArray(descriptionsArrayId);
									String[] trackTypes = resources.getStringArray(trackTypesArrayId);
									this.expander.description = playlist.description;
									this.expander.ownerClassName = playlist.ownerClassName;
									expandedPlaylist =
											this.expander.expand(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled expander takes priority over any playlist it built.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						this.writeStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, which currentPlaylist also
						// becomes.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							this.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast and writes SAVING, then SAVED
						// or ERROR_SAVING, over EXPANDED.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist writes the status again: ERROR_SAVING at once for bad input,
				// otherwise SAVING followed by its result.
				this.writeStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
