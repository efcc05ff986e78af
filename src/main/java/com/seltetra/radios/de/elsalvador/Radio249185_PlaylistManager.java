/*
 * An IntentService that loads, expands and saves a Playlist one intent at a time on its worker
 * thread, picking the job from the intent's action. Each step writes a PlaylistStatus to private
 * SharedPreferences through setStatus, and the static readStatus and is... helpers read it back
 * from outside the service. Results go out as local broadcasts, and the loaded or expanded
 * playlist is kept in the static currentPlaylist. Expand and save work on that shared playlist, so
 * a load or setCurrentPlaylist must come first. A cancel intent is caught in onStartCommand on the
 * main thread, so it can stop a job the worker thread is still running.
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

public class Radio249185_PlaylistManager extends IntentService {
	// A Service differs from an IntentService, since the latter self-stops after all the pending
	// Intents have been processed in its onHandleIntent method.

	private static final String PREFIX = "com.seltetra.radios.de.elsalvador.Radio249185.PlaylistManager.";
	/**
	 * Extras use a shorter prefix than actions and broadcasts, so senders must build extra keys
	 * from these constants and not from getActionPrefix.
	 */
	private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.";
	/**
	 * One preferences file holds only the STATUS key; setStatus writes it and readStatus reads it.
	 */
	private static final String PREFERENCES_NAME = "com.seltetra.radios.de.elsalvador.Radio249185.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance. notifyLoaded, notifyExpanded and
	 * setCurrentPlaylist write it, and the expand and save branches read it.
	 */
	private static Playlist currentPlaylist;
	public static String getActionPrefix() { return PREFIX; }
	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader    playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager  broadcastManager;
	/**
	 * An instance field, so a service instance created after a stop starts with it false.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Otherwise the stored name, written by
	 * setStatus, is mapped back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() { 
		return currentPlaylist; 
	}
	
	/**
	 * These checks read the persisted value rather than the status field, so code without a
	 * service instance still sees the last committed step.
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
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) { 
		currentPlaylist = playlist; 
	}

	/**
	 * Per-instance copy of the last status. broadcastError and notifyNotLoaded put it in their
	 * extras, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio249185_PlaylistManager() {
		super("Radio249185_PlaylistManager");
	}

	@Override // Service
	public void onCreate() {
		super.onCreate();
		// Must be set before any onHandleIntent runs, because every notify and broadcast method
		// sends through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override // Service
	public void onDestroy() {
		// A loader that savePlaylist is using is left running, so destroying the service does not
		// cancel a save. Only a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && 
					(playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && 
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override // Service
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so the flags are set
		// at once even while a long job occupies the worker thread. The cancel intent still goes
		// to super and later reaches the empty ACTION_CANCEL branch.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf(); 
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override // IntentService
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and ends with ERROR_LOADING plus an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// a cancellation could have occurred while loading playlist
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return; 
					}
					// A null result means loadPlaylist already set STALE, NOT_FOUND or
					// ERROR_LOADING. The not-loaded broadcast carries that status.
					if (playlist != null) {
						notifyLoaded(filename, playlist);
					}
					else {
						notifyNotLoaded(filename);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING); 
				broadcastError(filename, null);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each id defaults to 0. All four are passed to getStringArray below, so
					// callers must supply every array id.
					int  filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int  titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int  descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int  trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);     
					// Saving is requested only when the filename is not empty. A missing filename
					// is null, which passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) ? 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false; 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes id, title and the other metadata from the current
							// playlist, so only the tracks come from the resource arrays.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.creator = playlist.creator;
								playlistExpander.info = playlist.info;
								playlistExpander.annotation = playlist.annotation;
								playlistExpander.image = playlist.image;
								playlistExpander.ownerClassName = playlist.ownerClassName;
								// The four arrays are handed over as parallel lists, one entry per
								// track. build() turns the expander's result into a new Playlist.
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// onStartCommand may have cancelled the expander during expand, which is
					// checked only here after it returns.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
			    		// This gets the expanded playlist, which only becomes current in
			    		// notifyExpanded.
			    		AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) notifyExpanded(expandedPlaylist);
						// Saving runs after the expanded broadcast, so status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. If there is none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when loading is cancelled, fails, is stale, finds no file or hits an
	 * IOException; each of these except cancel sets its own status. Only a fresh file
	 * sets FRESH.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before load, so the time spent reading the file does not count
				// toward its age.
				final long currentCalendarMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// nothing to return if loading was cancelled or failed
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				final long fileCalendarMillis = playlistLoader.timestamp;
				final long ageMillisecs = currentCalendarMillis - fileCalendarMillis;
				// Example with maxAge 86400000: a file stamped one hour before the load has age
				// 3600000, so it is FRESH; one stamped two days earlier is STALE. A timestamp
				// later than now gives a negative age, which is STALE unless maxAge is 0 or less,
				// since that accepts any age.
				if (maxAgeMillisecs <= 0 || 
						(ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
					final Playlist playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					return playlist;
				}
				else {
					// file is older than the specified maximum age
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) { 
				setStatus(PlaylistStatus.NOT_FOUND); 
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so cancel and onDestroy now see this saving loader instead of
			// any earlier load loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist); 
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename); 
				setStatus(PlaylistStatus.SAVED); 
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}    
			catch (IOException e) { 
				e.printStackTrace();
			}
		}
		// Reached when the playlist or filename is missing or save throws IOException. The error
		// broadcast carries the filename, which may be null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call from elsewhere sees the new value at
	 * once. broadcastError and notifyNotLoaded read the field, so set it before calling them.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void notifyNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is set by loadPlaylist before this runs, so receivers can tell STALE, NOT_FOUND
		// and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void notifyLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			// AudioService receives the playlist before it becomes current and before the
			// broadcast goes out.
			AudioService.onPlaylistLoaded(playlist);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sendBroadcast, so a receiver that calls getCurrentPlaylist gets this
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void notifyExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Load and save errors pass the filename, and expand errors pass the playlist id. A null
	 * argument leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);    
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Only ACTION_LOAD has an intent builder below; the other actions can be sent only from this
	 * class.
	 */
	private static final String ACTION_LOAD   = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME      = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String BROADCAST_PLAYLIST_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = PREFIX + "broadcast.PLAYLIST_EXPANDED"; 
	private static final String BROADCAST_PLAYLIST_SAVED      = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR               = PREFIX + "broadcast.ERROR";

	/**
	 * Max age 0 turns off the staleness check, so any file that loads without error counts as
	 * FRESH.
	 */
	static Intent createLoadIntent(final Context context, final String filename) { 
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio249185_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
		return intent; 
	}

} // class Radio249185_PlaylistManager
