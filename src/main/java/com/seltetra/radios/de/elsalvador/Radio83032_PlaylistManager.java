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
 * IntentService that handles LOAD, EXPAND and SAVE one intent at a time on its worker thread.
 * CANCEL is acted on in onStartCommand so it can reach a load or expansion already in progress.
 * The status is written to shared preferences so the static is* queries can read it without a
 * service instance.
 */
public class Radio83032_PlaylistManager extends IntentService  {

	// Prefix of the actions handled and broadcast by this service
	private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio83032.PlaylistManager.";
	// Prefix of the intent extras
	private static final String PLAYLIST_MANAGER = "com.seltetra.radios.de.elsalvador.PlaylistManager.";
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Static so the playlist outlives a service instance. EXPAND and SAVE work on whatever LOAD,
	 * EXPAND or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist = null;

	// (Local) broadcast manager
	private LocalBroadcastManager broadcastManager;	
	
	// Current status, also persisted in the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Playlist loader/expander/saver	
	private volatile Playlist.PlaylistLoader playlistLoader;	
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Cancellation of action
	private volatile boolean cancelled;
	
	public Radio83032_PlaylistManager() {
		super("Radio83032_PlaylistManager");
	}


	/**
	 * Max age 0 makes loadPlaylist skip the age check, so the file loads however old it is.
	 * Intents without this extra default to one day instead.
	 */
	static Intent createLoadIntent(Context context, String fileName){

		// Create intent of type "com.seltetra.radios.de.elsalvador.Radio83032.PlaylistManager.action.LOAD"
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null,
				context, Radio83032_PlaylistManager.class);
		
		intent.putExtra(PLAYLIST_MANAGER + "extra.FILENAME", fileName);
		intent.putExtra(PLAYLIST_MANAGER + "extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	
	/**
	 * Attempts to load the playlist from file.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {

				// Taken before stage 1. With a max age of 86400000 and a timestamp 90000000 ms
				// old, age exceeds the limit and the result is STALE. A timestamp in the future
				// gives a negative age, which also counts as stale.
				long now = System.currentTimeMillis();
				// Need to do a two-stage load.
				// Stage 1: Load to get the attributes
				playlistLoader.load(this, fileName);
				
				// Cancelled before the first stage completed
				if (playlistLoader.isCancelled())
					return playlist;
				else if (playlistLoader.hasFailed()) {
					// First stage failed
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				

				// Calculate amount of time since playlist was downloaded
				long age = now - playlistLoader.timestamp;
				// Return null unless playlist is below max age (in milliseconds). 
				// Note:  if the maxAgeMillis == 0, the playlist will always be loaded.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				// Stage 2: Finish loading (given that the first stage completed and the attributes are below max age).
				playlist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				// Must stay ahead of the IOException catch, since FileNotFoundException is a
				// subclass and would otherwise never set NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}			
		// Null on every path except a completed stage 2. A cancelled stage 1 leaves the status at
		// LOADING.
		return playlist;
	}

	/**
	 * Reads what setStatus stored, using the same preference file name and key. Returns UNKNOWN if
	 * nothing was written. valueOf throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		
		String name = "com.seltetra.radios.de.elsalvador.Radio83032.PlaylistManager";
		SharedPreferences prefs = contextWrapper.getSharedPreferences(name, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return storedStatus;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio83032_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	
	/**
	 * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING and an error
	 * broadcast. Only a successful write returns early.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {

				playlistLoader.save(this, fileName);

				setStatus(PlaylistStatus.SAVED);
				
				Intent local = new Intent();
				local.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				local.addCategory(Intent.CATEGORY_DEFAULT);
				local.putExtra(PLAYLIST_MANAGER + "extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(local);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Tell listeners that the playlist wasn't saved
		broadcastError(fileName, null);
	}
	
	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Save status in shared preferences so that other components can read it
		String name = "com.seltetra.radios.de.elsalvador.Radio83032.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(name, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}

	}

	/**
	 * The broadcast carries the current status, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(String fileName, String playlistId) {

		Intent local = new Intent();
		local.setAction(ACTION_PREFIX + "broadcast.ERROR");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(PLAYLIST_MANAGER + "extra.STATUS", status.name());
		if (fileName != null)
			local.putExtra(PLAYLIST_MANAGER + "extra.FILENAME", fileName);
		if (playlistId != null)
			local.putExtra(PLAYLIST_MANAGER + "extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(local);		
	}
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = readStatus(contextWrapper);
		// If loading or expanding
		return (storedStatus == PlaylistStatus.LOADING || 
				storedStatus == PlaylistStatus.EXPANDING);
	}


	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = readStatus(contextWrapper);
		// If saving or expanding
		return (storedStatus == PlaylistStatus.SAVING ||
				storedStatus == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}


	@Override
	public void onDestroy() {

		// Stop the loader unless it is saving
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending())
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
		}

		// Stop the expander
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(PLAYLIST_MANAGER + "extra.FILENAME");
				// One day when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER + "extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					// Load the playlist from file
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

					// Checked before the null-playlist case so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled 
							|| (playlistLoader != null && playlistLoader.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())) {

						// Cancellation occured while loading/expanding
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);

					}
					else if (playlist != null) {
						if (playlist != null) {
							AudioService.onPlaylistLoaded(playlist);
							// Load complete.
							Intent local = new Intent();
							local.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							local.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							
							local.putExtra(PLAYLIST_MANAGER + "extra.FILENAME", fileName);
							local.putExtra(PLAYLIST_MANAGER + "extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(local);
						}
					}
					else {
						// Playlist could not be loaded
						Intent local = new Intent();
						local.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						local.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						local.putExtra(PLAYLIST_MANAGER + "extra.STATUS", status.name());
						local.putExtra(PLAYLIST_MANAGER + "extra.FILENAME", fileName);				
						broadcastManager.sendBroadcast(local);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} 
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a playlist already held. Without one the result is
				// ERROR_EXPANDING with no file name or id.
				Playlist expandPlaylist = currentPlaylist;
				if (expandPlaylist != null) {
					String playlistId = expandPlaylist.id;
					
					// All four array resource IDs have to be supplied. The default 0 is not a
					// valid resource, and getStringArray throws for it.
					int filesResID = intent.getIntExtra(PLAYLIST_MANAGER + "extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra(PLAYLIST_MANAGER + "extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra(PLAYLIST_MANAGER + "extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra(PLAYLIST_MANAGER + "extra.TRACK_TYPES_RES_ID", 0);
					
					String fileName = intent.getStringExtra(PLAYLIST_MANAGER + "extra.FILENAME") ;
					// An empty file name turns saving off. A null name still reaches savePlaylist,
					// which reports ERROR_SAVING.
					boolean save = "".equals(fileName) ? false : intent.getBooleanExtra(PLAYLIST_MANAGER + "extra.SAVE_AFTER_EXPANDING", false);
					
					// Expand the playlist from the string-array resources
					Playlist expandedPlaylist = null;
					if (cancelled) {
						// Cancellation occurred while loading or expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandPlaylist.id);						
						return;
					}
					else if (expandPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									expandPlaylist.id, expandPlaylist.name);
							playlistExpander.ownerClassName = expandPlaylist.ownerClassName;
				
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);

								// Carry values over from the current playlist
								
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancellation occured while loading/expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Hand the expanded playlist to AudioService
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent local = new Intent();
							local.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							local.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;
							
							local.putExtra(PLAYLIST_MANAGER + "extra.PLAYLIST_ID", expandedPlaylist.id);
							
							broadcastManager.sendBroadcast(local);
						}					
						
	
						if (save) {
							// Save the playlist locally
							savePlaylist(expandedPlaylist, fileName);						
						}
					} else {
						// Expansion was requested but not performed.					
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);						
					}
				} else {
					// Expansion was requested but not performed.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(PLAYLIST_MANAGER + "extra.FILENAME");
				
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(playlist, fileName);
			}
			else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Handle cancel immediately
		if (intent != null) {
			String action = intent.getAction(); 
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				
				// Volatile flag read by the worker thread. Nothing shown resets it, so later
				// intents handled by this instance also see it as cancelled.
				cancelled = true;
				
				// Stop playlist loading or expansion if required
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
							
				// Leads to onDestroy, which stops the loader and expander again.
				stopSelf();
			}
				
		}

		// The CANCEL intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
