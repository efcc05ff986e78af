/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picks the work by intent action, and reports each outcome through local broadcasts. Progress is
 * kept in the volatile status field and also in a private preferences file named FILES, so static
 * helpers such as readStatus and isExpanding can query it without a service instance. A loaded or
 * expanded playlist goes to AudioService and into the static currentPlaylist, which expand and
 * save then read, so a playlist must be loaded or set first. Cancel requests are caught in
 * onStartCommand on the main thread and flag the running loader and expander.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import com.seltetra.radios.de.elsalvador.Playlist.PlaylistExpander;
import com.seltetra.radios.de.elsalvador.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio197022_PlaylistManager extends IntentService {
	/**
	 * Serves both as the prefix of the action and broadcast names and as the name of the
	 * preferences file that holds the status.
	 */
	private static final String FILES    = "com.seltetra.radios.de.elsalvador.Radio197022.PlaylistManager.";
	static  final String ACTION_BASE     = FILES + "action.";

	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	private static final String ACTION_LOAD   = ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_SAVE   = ACTION_BASE + "SAVE";

	private static final String EXTRA_BASE   = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";
	static final String EXTRA_FILENAME      = EXTRA_BASE + "FILENAME";
	static final String EXTRA_PLAYLIST_ID   = EXTRA_BASE + "PLAYLIST_ID";
	static final String EXTRA_STATUS        = EXTRA_BASE + "STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

	/**
	 * 86,400,000 ms is 24 hours; it applies only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	private static final String PREFERENCE_STATUS = "STATUS";
	
	static final String BROADCAST_BASE = FILES + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	
	private static final String EXTRA_FILES_RES_ID             = EXTRA_BASE + "FILES_RES_ID"; 
	private static final String EXTRA_TITLES_RES_ID            = EXTRA_BASE + "TITLES_RES_ID"; 
	private static final String EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_BASE + "DESCRIPTIONS_RES_ID"; 
	private static final String EXTRA_TRACK_TYPES_RES_ID       = EXTRA_BASE + "TRACK_TYPES_RES_ID"; 
	static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_BASE + "SAVE_AFTER_EXPANDING"; 

	/**
	 * The volatile fields are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus  status;
	private volatile boolean         cancelRequested;
	private volatile PlaylistLoader  storage;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives each service instance and is shared by later intents and by callers
	 * of setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio197022_PlaylistManager() {
		super(Radio197022_PlaylistManager.class.getSimpleName());
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, final String sFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio197022_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, sFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any stored copy is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or the file is missing, with status
	 * set to match in every case but cancellation. Example: maxAgeMillis 86,400,000 and a stored
	 * timestamp 100,000,000 ms before now gives an age above the limit, so STALE.
	 */
	private Playlist loadPlaylist(final String sFilename, final long maxAgeMillis) {
		storage = new PlaylistLoader();
		Playlist playlist = null;
		
		if (storage != null) {
			try {
				long timestamp;

				final long now = System.currentTimeMillis();
				storage.load(this, sFilename);
			
				// Cancellation leaves the status as it is; onHandleIntent sets CANCELLED_LOADING
				// after this returns.
				if (storage.isCancelled()) return playlist;
			
				if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
			
				// now is taken before the load, so the time spent loading is not counted in the
				// age. A negative age, a stored time after now, also counts as stale.
				timestamp = now - storage.timestamp; 

				if (maxAgeMillis > 0 && (timestamp < 0 || timestamp > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
		    
				playlist = storage.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(FILES,
				MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains(PREFERENCE_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return FILES;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name ends in ERROR_SAVING and an error broadcast.
	 * Success sets SAVED and broadcasts PLAYLIST_SAVED with the file name. An IOException also
	 * ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, final String sFilename) {
		if (playlist == null || sFilename == null || "".equals(sFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(sFilename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, sFilename);
				setStatus(PlaylistStatus.SAVED);
				{
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, sFilename);
					broadcaster.sendBroadcast(intent);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(sFilename, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(FILES, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, newStatus.name());
				// commit writes synchronously, so a readStatus right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * The status must be set before this is called, because its name goes into EXTRA_STATUS. The
	 * file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String sFilename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (sFilename != null)
			intent.putExtra(EXTRA_FILENAME, sFilename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the stored status, so they show the last status written, even after the service
	 * has stopped.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance; onCreate runs before any onHandleIntent
		// call.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled unless a save is under way. The expander is cancelled
		// only if it is running or pending.
		if (status != PlaylistStatus.SAVING && storage!= null &&
				  (storage.isRunning() || storage.isPending()))
					storage.state = PlaylistLoader.LoadState.CANCELLED;
		
		if (expander != null &&
				  (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String sFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the one-day default applies. createLoadIntent always sends 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (sFilename == null || "".equals(sFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sFilename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(sFilename, maxAgeMillis);
					// Checked after the load returns. A cancel flag set by onStartCommand, or a
					// cancelled loader or expander, gives CANCELLED_LOADING and an error
					// broadcast, and no playlist is published.
					if (cancelRequested || (storage != null && storage.isCancelled()) ||
						 (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sFilename, null);
						return;
					}
					// Here status is STALE, NOT_FOUND or ERROR_LOADING, and it is sent along so
					// receivers can tell which.
					if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, sFilename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					else {
						{
							// AudioService gets the playlist before currentPlaylist is replaced
							// and the broadcast goes out.
							AudioService.onPlaylistLoaded(playlist);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, sFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist from the last load or setCurrentPlaylist; with none, it
				// reports ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// The IDs default to 0 when absent; each must name a string-array resource for
				// getStringArray below to succeed.
				final int filesResID  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String sFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns off saving even when the flag is set. A null name with
				// the flag set still reaches savePlaylist, which then reports ERROR_SAVING.
				final boolean bSave = "".equals(sFilename) ? false :
					            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				}
				else	
				if (playlist != null) {
					final Resources res = getResources();
					if (res == null)
						playlist = null;
					else {
						// Kept in a field so onStartCommand and onDestroy can cancel it
						// mid-expansion. The owner class name is copied from the source playlist.
						expander = new PlaylistExpander(playlist.id, playlist.name);
						expander.ownerClassName = playlist.ownerClassName;
						if (expander != null) {
							final String[] files  = res.getStringArray(filesResID);
							final String[] titles = res.getStringArray(titlesResID);
							final String[] descriptions = res.getStringArray(descriptionsResID);
							final String[] trackTypes = res.getStringArray(trackTypesResID);
							final Playlist expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							playlist = expandedPlaylist;
						}
						else
							playlist = null;
					}
				}

				// A cancelled expander wins over any result it built; the error carries the id of
				// the playlist before expansion.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist. currentPlaylist is replaced only a few lines
					// below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before sending, so receivers that read
							// it get the expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					// Saving runs after the EXPANDED broadcast and moves status on to SAVING, then
					// SAVED or ERROR_SAVING.
					if (bSave)
						savePlaylist(playlist, sFilename); 
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; savePlaylist handles a null
				// playlist or file name.
				Playlist playlist = currentPlaylist;
				final String sFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist,sFilename); 
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (storage != null) storage.state = PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
