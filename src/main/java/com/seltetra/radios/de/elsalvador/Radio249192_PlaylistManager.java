/*
 * An IntentService that loads, expands and saves playlists on its worker thread, choosing the work
 * by intent action (the prefix plus LOAD, EXPAND, SAVE or CANCEL). Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can poll progress
 * through readStatus and the is... helpers. Results go out as local broadcasts, and successful
 * loads and expansions also replace the static currentPlaylist. EXPAND and SAVE read
 * currentPlaylist as their input, so a load or setCurrentPlaylist must come first. Cancellation
 * arrives through onStartCommand, which flags the running loader or expander, and onHandleIntent
 * checks those flags once the work returns.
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

public class Radio249192_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance and is shared with the static accessors
	 * below.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager mgr;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand, and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;
	
	public Radio249192_PlaylistManager() {
		super("Radio249192_PlaylistManager");
	}
	
	/**
	 * The prefix ends in a dot, which setStatus and readStatus strip to form the preferences file
	 * name.
	 */
	public static String getActionPrefix() {
		return "com.seltetra.radios.de.elsalvador.Radio249192.PlaylistManager.";
	}

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, which only applies when
	 * maxAge is greater than 0.
	 */
	static Intent createLoadIntent(Context context, String playlistName) {
		String action = getActionPrefix() + "action.LOAD";
		Intent intent  = new Intent(action, null, context, Radio249192_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", playlistName);
		// Always load
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call from elsewhere sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, (getActionPrefix().length() - 1)), MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {				
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored string that is not an enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(getActionPrefix().substring(0, (getActionPrefix().length() - 1)), MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio249192_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = readStatus(wrapper);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = readStatus(wrapper);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mgr = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone; otherwise a loader that is still
		// loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			// Load Playlist
			// A null playlist is returned if there is an error
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Load playlist
				final String fileName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
				// Without the extra, the max age defaults to 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				// A null or empty name sets ERROR_LOADING, and the ERROR broadcast then carries no
				// FILENAME extra because broadcastError skips null values.
				if ((fileName != null) && !("".equals(fileName))) playlist = loadPlaylist(fileName, maxAge);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Checked after loading returns, so a cancel reports CANCELLED_LOADING even when a
				// playlist was read. The expander test can match an expander left by an earlier
				// EXPAND in this instance.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// On the null path the status is whatever loadPlaylist left: STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING after a cancelled load.
				if (playlist != null) broadcastPlaylistLoaded(playlist, fileName);
				else broadcastErrorLoadingPlaylist(fileName);
				return;
			}
	
			// Expand Playlist
			// A null playlist is returned if there is an error expanding the playlist
			if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand Playlist
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					String originalPlaylistId = originalPlaylist.id;
					// An absent resource id stays 0, and getStringArray throws
					// Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
					// Saving is requested only when the extra is true and the name is not empty; a
					// null name passes this test but savePlaylist rejects it.
					final boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)); 
					Playlist playlist = null;					
					if (cancelled) {
						// Broadcast CANCELLATION error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						// Expand playlist
						Resources resources = getResources();
						if (resources != null) {
							// The expander receives the original id and title, and the remaining
							// metadata is copied onto it before expand and build.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] typesArray = resources.getStringArray(typesResId);
								expander.creator = originalPlaylist.creator;
								expander.image = originalPlaylist.image;
								expander.annotation = originalPlaylist.annotation;
								expander.info = originalPlaylist.info;
								expander.ownerClassName = originalPlaylist.ownerClassName;
								playlist = expander.expand(filesArray, titlesArray, descriptionsArray, typesArray).build();
							}
						}
					}
					// Catches a cancel made through onStartCommand while expand was running.
					if ((expander != null) && expander.isCancelled()) {
						// Broadcast CANCELLATION error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;	
					}
					
					// Broadcast result	
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService learns of the result before the broadcast, and
						// broadcastPlaylistExpanded then makes it currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						// Save the expanded playlist if requested
						if (saveAfterExpanding) savePlaylist(playlist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastErrorExpandingPlaylist(originalPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}
	
			// Save Playlist
			if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist leads savePlaylist to ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
				return;
			}
			// CANCEL does its work in onStartCommand; reaching this point only lets the queued
			// intent finish.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				return;			
			}
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL acts while
		// an earlier intent is still being handled. super still queues the CANCEL intent
		// afterwards.
		if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String playlistName, long maxAge) {
		Playlist playlist = null;
		PlaylistStatus loadingErrorStatus = PlaylistStatus.ERROR_LOADING;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		
		try {
			// The time is taken before loading, so the time spent loading also counts toward the
			// age.
			long dateMillis = System.currentTimeMillis();
			loader.load(this, playlistName);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long ageMillis = dateMillis - loader.timestamp;
				// With maxAge 86400000 and a timestamp 90000000 ms old, ageMillis exceeds maxAge
				// and the result is STALE with no playlist. A timestamp in the future gives a
				// negative age, which is also STALE.
				if ((maxAge > 0) && ((ageMillis < 0) || (ageMillis > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// A cancelled load returns null and leaves the status at LOADING.
			return playlist;
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			loadingErrorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			loadingErrorStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(loadingErrorStatus);
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String playlistName) {
		PlaylistStatus savingErrorStatus = PlaylistStatus.ERROR_SAVING;
		
		if ((playlist == null) || (playlistName == null) || "".equals(playlistName)) {
			setStatus(savingErrorStatus);
			broadcastErrorSavingPlaylist(playlistName);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so onStartCommand and onDestroy now act on this save loader.
		// onDestroy skips it because the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, playlistName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(playlistName);
			return;
		} catch (IOException e) {
			e.printStackTrace();
	   }
		setStatus(savingErrorStatus);
		broadcastErrorSavingPlaylist(playlistName);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String playlistName) {
		// AudioService is told first. currentPlaylist is set before the broadcast is sent, so
		// receivers that call getCurrentPlaylist get this playlist.
		AudioService.onPlaylistLoaded(playlist);
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", playlistName);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		mgr.sendBroadcast(intent);
	}
	
	private void broadcastErrorLoadingPlaylist(String playlistName) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist set, letting receivers tell NOT_FOUND, STALE and
		// ERROR_LOADING apart.
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", playlistName);
		mgr.sendBroadcast(intent);
	}
	
	private void broadcastErrorSavingPlaylist(String playlistName) {
		broadcastError(playlistName, null);
	}
	
	private void broadcastPlaylistSaved(String playlistName) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", playlistName);
		mgr.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		mgr.sendBroadcast(intent);
	}
	
	private void broadcastErrorExpandingPlaylist(String originalPlaylistId) {
		broadcastError(null, originalPlaylistId);
	}
	
	// Broadcast an error while loading, expanding or saving a playlist
	private void broadcastError(String playlistName, String originalPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
		if (playlistName != null) intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", playlistName);
		if (originalPlaylistId != null) intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", originalPlaylistId);
		mgr.sendBroadcast(intent);
	}
}
