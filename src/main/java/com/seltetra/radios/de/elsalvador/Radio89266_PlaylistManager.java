/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records its progress through setStatus,
 * which updates the volatile field and also persists the value so the static readStatus helpers
 * can query it without a service instance. The static currentPlaylist links the actions: a
 * successful load or expand stores the result there, and expand and save read from it. So a load,
 * or a call to setCurrentPlaylist, must come before either of them. Cancel requests are handled on
 * the main thread in onStartCommand, which flips flags that the worker checks after each step.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio89266_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file that holds the single "STATUS" key written by setStatus;
	 * getPrefix also builds on it.
	 */
	private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager";

	private static final String ACTION_LOAD_PLAYLIST = "com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_ERROR = "com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
	
	
	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * broadcastError copies this value into EXTRA_STATUS, so every error path calls setStatus
	 * first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Reused for both loading and saving; onDestroy and onStartCommand cancel it by writing its
	 * state field directly.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	
	public Radio89266_PlaylistManager() {
		super("Radio89266_PlaylistManager");
	}

	
	/**
	 * Returns a playlist only when the load neither fails nor is cancelled and the file is young
	 * enough; every other path returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		long then = 0;
		long age = 0;
		long now = 0;
		Playlist val = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				
				// The clock is read before load, so age is measured from the start of the load.
				// Example: a 90,000,000 ms old timestamp with maxAgeMillis 86,400,000 gives STALE.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// On cancel the status stays LOADING; the caller checks the cancel flags itself.
				// On failure it becomes ERROR_LOADING.
				if (loader.isCancelled() == false && loader.hasFailed() == false) {
					then = loader.timestamp;
					age = now - then;
					// A maxAgeMillis of 0 or less turns the age check off. A negative age, meaning
					// a timestamp in the future, also counts as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						val = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed() == true) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) { 
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) { 
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return val;
	}
	
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus val = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		
		prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				val = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return val;
	}
	
	
	/**
	 * Passes a max age of 0, so loads started from this intent skip the staleness check. Without
	 * the extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio89266_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These read the persisted status, so they answer correctly even when called from a component
	 * that holds no reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so onHandleIntent and its helpers can rely on it
		// being set.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A save is left to finish. Only a loader that is running or pending is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}	
		}
		super.onDestroy();
	}

	/**
	 * IntentService delivers the queued intents here one after another on a single worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		String action = null;
		String filename = null;
		String playlistId = null;
		long maxAgeMillis = 0;
		Playlist playlist = null;
		Playlist original = null;
		Intent broadcast = null;
		Resources res = null;
		int filesResId = 0;
		int titlesResId = 0;
		int descriptionsResId = 0;
		int trackTypesResId = 0;
		String[] files = null;
		String[] titles = null;
		String[] descriptions = null;
		String[] trackTypes = null;
		boolean autoSave = false;
		
		if (intent != null) {
			
			action = intent.getAction();
			
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86,400,000 ms is one day.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked before the null test, because a cancelled load also returns null.
					// Without this order, a cancel would be reported as a plain not-loaded result.
					if (cancelled == true || (loader != null && loader.isCancelled() == true) || (expander != null && expander.isCancelled() == true)) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// Here status still holds the reason set by loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING, and receivers read it from EXTRA_STATUS.
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
					else {
						if (playlist != null) {
							// currentPlaylist is assigned before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the new playlist. The
							// status stays FRESH from loadPlaylist.
							AudioService.onPlaylistLoaded(playlist);
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the shared playlist, not from anything carried by
				// the intent.
				original = currentPlaylist;
				
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					
					playlistId = original.id;
					// A missing extra gives resource id 0, so callers must supply all four array
					// ids for getStringArray to succeed.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, because "".equals(null) is false.
					// savePlaylist then rejects it with ERROR_SAVING.
					autoSave = ("".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// This catches a cancel that arrived before expansion began; the return skips
					// the rest of the handler.
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else if (original != null) {
						res = this.getResources();
						if (res != null) {
							// The expander keeps the original id and copies its metadata, so the
							// expanded playlist replaces the original under the same id.
							expander = new Playlist.PlaylistExpander(original.id, original.name);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								
								expander.description = original.description;
								expander.source = original.source;
								expander.category = original.category;
								expander.image = original.image;
								expander.ownerClassName = original.ownerClassName;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}	
						}
					}
					
					// Tested before the null check for the same reason as on the load path: a
					// cancelled expansion must be reported as cancelled, not as a failure.
					if (expander != null && expander.isCancelled() == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// When autoSave is set, the status moves on from EXPANDED to SAVING and
						// then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED); 
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (autoSave == true) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The field is updated first, and commit writes the file synchronously, so readStatus sees the
	 * new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		SharedPreferences prefs = null;
		SharedPreferences.Editor editor = null;
		
		this.status = status;
		prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when they are non-null, so receivers must
	 * check for them before reading.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Putting the playlist in the loader field while status is SAVING is what lets onDestroy
	 * recognise a save and leave it running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent broadcast = null;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader left over from an earlier load, so a later cancel reaches
			// this saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				
				try {
					
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);

					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcast.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcast);
					
					
				}
				catch (IOException ex) { 
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels any running loader or
				// expander a second time.
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
