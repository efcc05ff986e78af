/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one request at a time,
 * and reports each outcome through local broadcasts whose actions start with the action prefix.
 * LOAD reads a file with an optional age limit. EXPAND builds a new playlist from four
 * string-array resources and the playlist already held. SAVE writes the held playlist to a file.
 * The current playlist lives in a static field shared with other classes, so EXPAND and SAVE
 * depend on an earlier successful LOAD or setLoadedPlaylist. Every status change is stored both in
 * a volatile field and in private SharedPreferences, which the static helpers read so any
 * component can poll progress.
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

public class Radio135464_PlaylistManager extends IntentService {

	/**
	 * Written by the worker thread in loadPlaylist and savePlaylist and read by the main thread in
	 * onStartCommand and onDestroy, hence volatile; it holds whichever load or save ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker; nothing here clears it,
	 * so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast read it, so the status must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives a single service run and can be read or replaced by other classes
	 * through getLoadedPlaylist and setLoadedPlaylist; EXPAND and SAVE work on whatever it holds.
	 */
	private static Playlist loadedPlaylist;

	public Radio135464_PlaylistManager() {
		super("Radio135464_PlaylistManager");
	}

	/**
	 * Returns null when the load is cancelled, failed, missing, unreadable or too old. Cancel
	 * leaves the status as it was; the other cases set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before reading, so the age compares the file's timestamp
				// with when this request began.
				long loadStartTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				// Example: with the 24-hour limit of 86,400,000 ms, a timestamp 25 hours before
				// the start gives an age of 90,000,000 and the playlist is rejected as STALE; a
				// timestamp later than the start gives a negative age, also STALE.
				long age = loadStartTime - loader.timestamp;
				// A limit of 0 or less, as createLoadIntent sends, skips the age check entirely.
				if (maxAgeMilliSecs > 0)
					if (age < 0 || age > maxAgeMilliSecs) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
				result = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Reads the same preferences file and key that setStatus writes; valueOf throws
		// IllegalArgumentException if the stored text is not a PlaylistStatus name.
		SharedPreferences prefs = context.getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio135464.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	public static String getActionPrefix() {
		return "com.seltetra.radios.de.elsalvador.Radio135464.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio135464_PlaylistManager.class);
		result.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; without this extra
		// onHandleIntent would apply a 24-hour limit.
		result.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio135464_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	private void savePlaylist(Playlist thePlaylist, String targetFilename) {
		boolean error = false;
		String filename = targetFilename;
		// A null playlist or a null or empty filename skips saving and goes straight to
		// ERROR_SAVING with an error broadcast.
		if (thePlaylist == null || filename == null || "".equals(filename)) {
			error = true;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(thePlaylist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent doneIntent = new Intent();
				doneIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				doneIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
				// SAVED is stored before this broadcast, so receivers that call readStatus see the
				// finished state.
				broadcaster.sendBroadcast(doneIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus value) {
		this.status = value;
		SharedPreferences prefs = getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio135464.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// on and the static readStatus helpers see it at once.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, which is why each caller sets the specific error or cancel
		// status first.
		errorIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An active load or save is marked cancelled when the service is torn down, except while
		// the stored status is SAVING.
		if (this.status != PlaylistStatus.SAVING && loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String targetFilename;
		Playlist playlistToSave;
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				targetFilename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
				// The 24-hour default (3,600,000 ms × 24) applies only when the intent lacks the
				// extra.
				long maxAge = intent.getLongExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 3600000 * 24);
				Playlist playlist;
				if (targetFilename != null && !"".equals(targetFilename)) {
					playlist = loadPlaylist(targetFilename, maxAge);
					// && binds tighter than ||, so this is true if a CANCEL arrived, the loader
					// was cancelled, or an earlier expander was cancelled; any of these outranks a
					// loaded result.
					if (this.cancelled || loader != null && loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(targetFilename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							AudioService.onPlaylistLoaded(playlist);
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so
							// receivers calling getLoadedPlaylist get the new one.
							loadedPlaylist = playlist;
							loadedIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", targetFilename);
							loadedIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					}
					else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", targetFilename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
				else {
					// A null or empty filename ends the load here without touching any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(targetFilename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist in the static field, so a successful LOAD or
				// a call to setLoadedPlaylist must come first.
				Playlist sourcePlaylist = Radio135464_PlaylistManager.getLoadedPlaylist();
				if (sourcePlaylist != null) {
					String sourcePlaylistId = sourcePlaylist.id;
					Playlist expandedPlaylist = null;
					// Each of the four ids must name a string-array resource; a missing extra
					// yields 0, for which getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int extrasResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					targetFilename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
					// Only an empty filename blocks saving here; a missing one passes, and
					// savePlaylist then reports ERROR_SAVING.
					boolean doSave =
							(!"".equals(targetFilename) && intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A CANCEL that arrived before expansion starts ends the request without
					// reading any resources.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						expandedPlaylist = null;
						return;
					}
					else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] extras = res.getStringArray(extrasResId);
								// Repeat, shuffle and owner settings are copied so the expanded
								// playlist keeps the source's playback settings.
								this.expander.repeatMode = sourcePlaylist.repeatMode;
								this.expander.shuffleMode = sourcePlaylist.shuffleMode;
								this.expander.ownerClassName = sourcePlaylist.ownerClassName;
								expandedPlaylist = this.expander.expand(files, titles, descriptions, extras).build();
							}
						}
					}
					// Checked before the result, so a cancel during expansion is reported even if
					// expand still returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Gets the expanded playlist, which replaces loadedPlaylist below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// Saving comes after the EXPANDED broadcast; savePlaylist then moves the
						// status to SAVING and on to SAVED or ERROR_SAVING.
						if (doSave) {
							savePlaylist(expandedPlaylist, targetFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else {
					// No playlist is held, so neither a filename nor an id can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; a null there ends in ERROR_SAVING.
				playlistToSave = Radio135464_PlaylistManager.getLoadedPlaylist();
				targetFilename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, targetFilename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before IntentService queues it, so a
		// CANCEL reaches a job still running on the worker thread instead of waiting behind it.
		if (intent != null) {
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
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
		// The CANCEL intent is still passed on here, and its handling in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
