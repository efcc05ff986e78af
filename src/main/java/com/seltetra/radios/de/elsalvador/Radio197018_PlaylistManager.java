/*
 * Runs playlist work on the service's worker thread, one intent at a time, and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a file through
 * Playlist.PlaylistLoader and checks its age, EXPAND builds a fuller playlist from the current one
 * plus string-array resources through Playlist.PlaylistExpander, and SAVE writes the current
 * playlist to a file. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences. The static currentPlaylist is read and replaced across these steps. A CANCEL
 * intent is caught in onStartCommand, which sets flags that the worker checks after each long
 * step.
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

/**
 * Intents run one at a time on a worker thread. Status is also written to SharedPreferences, so
 * the static readStatus queries can read it without a service instance.
 */
public class Radio197018_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by the static helpers. LOAD and EXPAND replace it on success,
	 * and EXPAND and SAVE read it as their source.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing resets it, so a CANCEL affects every later intent this instance handles.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Held in a field so onStartCommand and onDestroy can mark the active loader cancelled while
	 * the worker thread is still using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Mirrors the last value passed to setStatus. broadcastError copies it into its STATUS extra,
	 * and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager = null;
	
	public Radio197018_PlaylistManager() {
		super("Radio197018_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service. The max age of 0 makes loadPlaylist skip
	 * the age check; without this extra, onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.action.LOAD", null, packageContext,
				Radio197018_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, stale data, or an IO error. A cancelled read returns
	 * without changing status; a failed read sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return playlist;

		PlaylistStatus newStatus = null;

		try {
			// The time is taken before the read, so age is measured from the moment loading began.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);

			if (playlistLoader.isCancelled())
				return playlist;
			if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			long age = now - playlistLoader.timestamp;

			// Stale only when a positive limit is set and the stored timestamp is either in the
			// future or older than the limit. Example: with a limit of 86,400,000 ms (one day), an
			// age of 90,000,000 gives STALE and an age of -5 gives STALE. A limit of 0 never does.
			if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = playlistLoader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			return playlist;
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			newStatus = PlaylistStatus.NOT_FOUND;
		} 
		catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}

		setStatus(newStatus);
		return playlist;
	}

	/**
	 * Reads the persisted status, so callers can query it without a service instance. It returns
	 * UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the stored
	 * text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Matches the start of the action and broadcast names, but not the extra keys, which lack the
	 * Radio197018 segment.
	 */
	public static String getActionPrefix() {
		return "com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
	 * Otherwise a success sends PLAYLIST_SAVED with the filename, and an IOException gives
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is recorded before the loader is created, so onDestroy leaves this write running
		// rather than cancelling it.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcast);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit is synchronous, so readStatus sees the new value before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(
				"com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString("STATUS", s.name());
		editor.commit();
	}

	/**
	 * The STATUS extra comes from the status field, so every caller runs setStatus first. The
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers use the persisted value, so they report the last status written, even when no
	 * intent is being handled.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish. A load is cancelled by changing the loader's
		// state, which the loader can observe through isCancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isLoading())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			} else if ((playlistLoader != null) && (playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending())) {
			playlistExpander.cancel();
		} else if ((playlistExpander != null) && (playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();

		if ("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is written before the filename is checked, so readers briefly see LOADING
			// even for an intent that is rejected right away.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
			// One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It applies only when the
			// extra is absent.
			final long dayMillis = 24L * 60L * 60L * 1000L;
			long maxAgeMillis = intent.getLongExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS",
					dayMillis);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// This is checked before the null result, because a cancelled load also returns null
			// and must be reported as CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
			if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled()))
					|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			if (playlist != null) {
				// AudioService receives the playlist before currentPlaylist is replaced and before
				// listeners are told.
				AudioService.onPlaylistLoaded(playlist);
				Intent broadcast = new Intent();
				broadcast.setAction("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
				broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if ("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The source is read into a local once, so the id, the metadata and the expansion all
			// come from the same playlist.
			Playlist sourcePlaylist = currentPlaylist;
			String playlistId = null;
			Playlist playlist = null;
			if (sourcePlaylist != null) {
				playlistId = sourcePlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// A missing resource-id extra leaves 0, and Resources.getStringArray throws
			// Resources.NotFoundException for an id with no resource.
			int filesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);

			int titlesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);

			int descriptionsResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

			int trackTypesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
			boolean save = intent.getBooleanExtra(
					"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			// A save runs only when the flag is true and the filename is not empty. A null
			// filename still passes here and is rejected by savePlaylist with ERROR_SAVING.
			if (("".equals(filename)) || (!save))
				save = false;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (sourcePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);

						String[] titles = resources.getStringArray(titlesResId);

						String[] descriptions = resources.getStringArray(descriptionsResId);

						String[] trackTypesString = resources.getStringArray(trackTypesResId);

						// Metadata that the expander's constructor does not take is copied field
						// by field, so the built playlist keeps the source's description, source,
						// author and owner.
						playlistExpander.description = sourcePlaylist.description;

						playlistExpander.source = sourcePlaylist.source;

						playlistExpander.author = sourcePlaylist.author;
						playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;


						playlist = playlistExpander.expand(files, titles, descriptions,
								trackTypesString).build();
					}
				}
			}
			// This comes before the null check, so a cancelled expansion is reported as
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is passed the expanded playlist.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast
							.setAction("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the source, so a later SAVE intent writes the
					// expanded version.
					currentPlaylist = playlist;
					broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);

				}
				// The save runs within the same intent, after the EXPANDED broadcast, so the
				// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				if (save)
					savePlaylist(playlist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if ("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE writes whatever currentPlaylist holds. If it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent
					.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else
			if ("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.action.CANCEL".equals(action)) ;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect even while the worker is busy with an earlier intent. The CANCEL intent is still
		// passed on to super and queued, and onHandleIntent takes no action for it.
		if ((intent != null)
				&& ("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats its own cancellation checks
			// on the loader and expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
