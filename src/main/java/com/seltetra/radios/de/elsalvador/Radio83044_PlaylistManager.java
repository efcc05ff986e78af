/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, reporting each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in shared preferences, so other components can poll progress through the
 * static readStatus helpers. A load stores its result in the static currentPlaylist. Expand and
 * save then read from that field, so a load or setCurrentPlaylist must come first. Cancel requests
 * are handled on the main thread in onStartCommand and set flags that the worker checks after each
 * long step.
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

public class Radio83044_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance. It is written by a successful load or
	 * expand and by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	public static String getActionPrefix() { return "com.seltetra.radios.de.elsalvador.Radio83044.PlaylistManager."; }
	
	static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }

	public Radio83044_PlaylistManager() {
		super("Radio83044_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a stored playlist is accepted
	 * however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio83044_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns a playlist only when the load finished, was neither cancelled nor failed, and passed
	 * the age check; every other path returns null with the reason left in status. Example: with
	 * the 24h default (86,400,000 ms), a file stamped 90,000,000 ms before the call gives an age
	 * above the limit, so the result is STALE and null. A cancelled loader sets no status here;
	 * the caller detects the cancellation itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file is not
				// counted in the age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTime - loader.timestamp;
					// A negative age means the file's timestamp is later than the current time.
					// That is treated as stale as well.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. In this class the value is written only
	 * by setStatus using name(), so valueOf gets a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * The field feeds EXTRA_STATUS in broadcasts. commit() writes synchronously, so a readStatus
	 * call made right after this one sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with earlier work. The intent is still passed to super and
	 * later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (ACTION_CANCEL.equals(action)) {
					cancelled = true;
					if (loader != null) {
						loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
					}
					if (expander != null) {
						expander.cancel();
					}
					// Destroying an IntentService stops its worker looper, so requests still
					// queued behind the current one are dropped.
					this.stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running so that an in-progress write is not cut off.
		// savePlaylist stores its saving loader in the loader field.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the max age defaults to one day; createLoadIntent
				// always passes 0.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is detected three ways: the cancel flag, the loader's state, or
					// the expander's state.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Notify listeners that the playlist has been loaded.
							if (playlist != null) {
								AudioService.onPlaylistLoaded(playlist);
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// calling getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(loadedIntent);
							}
						} else {
							// Notify listeners that the playlist could not be loaded.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status carries the reason set by loadPlaylist, such as STALE or
							// NOT_FOUND.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local snapshot is taken so that a setCurrentPlaylist call during expansion
				// cannot change the source.
				Playlist source = currentPlaylist;
				if (source != null) {
					Playlist playlist = null;
					String currentPlaylistID = source.id;
					// All four resource IDs must be supplied. Resources.getStringArray throws
					// NotFoundException for an ID such as 0 that does not name an array.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,  0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = false;
					// A null filename still reads the flag here, but savePlaylist then rejects it
					// and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander takes the source's id and title, and the lines below
							// copy the rest of its metadata. The expanded playlist therefore keeps
							// the source's identity, and currentPlaylistID still matches it in
							// error broadcasts.
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResID);
								String[] titles = r.getStringArray(titlesResID);
								String[] descriptions = r.getStringArray(descriptionsResID);
								String[] trackTypes = r.getStringArray(trackTypesResID);

								expander.description = source.description;
								expander.imageUrl = source.imageUrl;
								expander.author = source.author;
								expander.ownerClassName = source.ownerClassName;

								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The expander can be cancelled from onStartCommand or onDestroy while
					// expand() runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistID);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// Notify the AudioService.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								// Notify listeners that the playlist has been expanded.
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(expandedIntent);
							}
							
							if (saveAfterExpanding) {
								// The status then moves on from EXPANDED to SAVING and finally to
								// SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistID);
						}
					}
				} else {
					// With no current playlist there is no id or filename to report, so the error
					// broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null currentPlaylist or an empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Success returns early after the SAVED broadcast. Invalid arguments and IOException both fall
	 * through to the error status and broadcast at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced so that onDestroy sees this saving loader and, with
			// status SAVING, leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Notify listeners that the playlist has been saved.
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/* This broadcast is for error conditions where we can't actually load, expand or save a playlist. */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field is sent, so callers must set the error status before calling
		// this. The filename and id extras are added only when they are non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
